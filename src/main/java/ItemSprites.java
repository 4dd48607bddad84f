import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import game.AnimatedSprite;

/**
 * Holds the shot, burst, explosion and puff sprites and their in-flight state. All images are read
 * from item.bin at fixed offsets.
 */
public final class ItemSprites {
    
	 AnimatedSprite[] tile =new AnimatedSprite[12]; //动画游戏类
	 AnimatedSprite[] way =new AnimatedSprite[17]; //动画游戏类
	 AnimatedSprite[] key =new AnimatedSprite[4]; //动画游戏类
	 AnimatedSprite[] big =new AnimatedSprite[2]; //动画游戏类
	 AnimatedSprite[] small =new AnimatedSprite[2]; //动画游戏类
	 
	 Image gfx; //物品图片
	 Image[] bigImages=new Image[5]; //大图帧
	 Image[] smallImages=new Image[2]; //小图帧
     
         //爆炸与受击效果槽位是否占用
	 boolean[] bigBusy={false,false,false};
	 boolean[] smallBusy={false,false,false};
     
         //弹幕与瞄准弹是否在飞，默认均为false
	 boolean[] unlocked={false,false,false,false,false,false,false,false,false,false,
	                   false,false,false,false,false,false,false,false,false,false,
	                   false,false,false,false};
	 boolean[] used={false,false,false,false,false,false,false,false};
	 
	 int[] target={0,0,0,0,0,0,0,0};
	 int[] move={0,0,0,0,0,0,0,0}; //默认为零
	 
	 boolean[] safe={false,false,false,false,false,false,false,false,false,false,
	                   false,false,false,false,false,false,false,false};
	 /**
	  * Shot drift, indexed together with safe: 1 left, 2 straight, 3 right. Both hold 18 entries,
	  * and 2 is the default.
	  */
	 int[] type={2,2,2,2,2,2,2,2,2,2,
	             2,2,2,2,2,2,2,2};
	    
    /**
     * A failed read leaves the matching image null. The catch only covers exceptions thrown while
     * an image is decoded.
     */
    public ItemSprites(){ //道具初始化
        try {
	    gfx=readResource("item.bin",0); //物品初始化，读取道具资源,取得图像          
           readResource("item.bin",3196);
           
           bigImages[0]=readResource("item.bin",2824);//读取大图帧
           bigImages[1]=readResource("item.bin",2440);
           bigImages[2]=readResource("item.bin",2010);
           bigImages[3]=readResource("item.bin",1621);
           bigImages[4]=readResource("item.bin",1324);
           smallImages[0]=readResource("item.bin",1123); //一样
           smallImages[1]=readResource("item.bin",1123); //一样 
           
          }catch( Exception e ){
              System.out.println("can not find png");              
                }                 
                    // The sprites are built even if loading failed, in which case gfx is
                    // null.
                    for( int m=0; m<tile.length; m++ ){  //循环 12次
                        tile[m]=new AnimatedSprite(gfx, 8, 8);
                    }                   
                    for( int m=0; m<way.length; m++ ){ //循环 17次
                        way[m]=new AnimatedSprite(gfx, 8, 8); 
                    }
           //大图与小图动画初始化 
           for( int m=0; m<big.length; m++ ){ //循环 2次
                // Each index gets one big and one small sprite, and all of them share the same two
                // frame arrays.
                big[m]=new AnimatedSprite(bigImages, 32, 32);
           small[m]=new AnimatedSprite(smallImages, 16, 16); 
            }
           for( int m=0; m<key.length; m++ ){ //循环 4次
                key[m]=new AnimatedSprite(gfx, 8, 8);
           }           
    }
    
    /**
     * Same packed format as Assets.readResource: a 4-byte big-endian length at index,
     * followed by the image bytes.
     */
    private  Image readResource(String fileName,int index ) {  //加载图片资源
		 byte[] byteImage=null;
        int numBytes;
        int imgLen;  
        try
           {     
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/"+fileName));
            is.skipBytes(index);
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
