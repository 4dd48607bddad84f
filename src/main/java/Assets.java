/*
 * Loads one level's map image and the shared item image from packed binary resources, then wraps
 * the item image in a sprite sheet of 64x32 frames. The constructor picks the map offset from the
 * level type. readResource seeks to an offset, reads a 4-byte big-endian length and decodes that
 * many bytes as an image. Any read failure makes readResource return null instead of throwing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Assets {  
    boolean backdropPlaced = false;  //是否已经初始化
    Image mapImage, itemImage; //定义地图和物品图片 
    game.AnimatedSprite backdropSprite;
 
    public Assets(int levelType){ //按照关卡导入资源
        if (levelType==1){
            try{
            mapImage=readResource("map.bin",4965);
            itemImage=readResource("item.bin",4000);
           }catch(Exception e) { System.out.println("can not find png");
                }
         }
       
        if(levelType==2){ 
           try{
            mapImage=readResource("map.bin",0);
            itemImage=readResource("item.bin",4000);
            }catch(Exception e) { System.out.println("can not find png"); 
               }
        }
      
      
      if(levelType==3){
              try{
             mapImage=readResource("map.bin",9550);
             itemImage=readResource("item.bin",4000);
            }catch(Exception e) { System.out.println("can not find png"); 
            }          
      } 

        

       // This runs for every level type, so for a type other than 1, 2 or 3 itemImage is still
       // null here.
       backdropSprite=new game.AnimatedSprite(itemImage, 64, 32);
      
  } 
       
   public final Image readResource(String fileName,int index) {     
        byte[] byteImage=null;
        int numBytes;
        int imgLen;
        try
           {     
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/"+fileName));
            is.skipBytes(index);
            // Example: the bytes 00 00 01 2C build imgLen = 0x12C = 300, and exactly 300 bytes are
            // read next.
            numBytes = is.read() & 0xFF;    imgLen = (numBytes << 24);
            numBytes = is.read() & 0xFF;    imgLen= imgLen | (numBytes << 16);
            numBytes = is.read() & 0xFF;    imgLen= imgLen | (numBytes << 8);
            numBytes = is.read() & 0xFF;    imgLen= imgLen | numBytes; 
            byteImage = new byte[imgLen];
            is.readFully(byteImage);           
            is.close();is=null;
            System.gc();       
        }catch(Exception e){
            System.gc(); 
            return null;            
        }
         return   Image.createImage(byteImage, 0, byteImage.length);   
    } 
   
}
