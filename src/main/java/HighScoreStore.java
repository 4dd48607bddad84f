/*
 * Keeps a single high score as one 4-byte int in record 1 of a record store. Callers must call
 * open first. If getRecordCount is zero they call initRecord so that record 1 exists, then load or
 * save, and call close last. Every method swallows its exceptions, so failures show up only as
 * zero results.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class HighScoreStore {  
  RecordStore rs; 
  public final void open(){
       try{     
            rs=RecordStore.openRecordStore("source", true);//"source"为存文件名
      }catch(Exception rex){       
      }    
   }  
   
  public final void saveScore(int highScore){ //保存分数
      try{
         ByteArrayOutputStream baos=new ByteArrayOutputStream();
         DataOutputStream dos=new DataOutputStream(baos);
         dos.writeInt(highScore);//把highScore值写入，接收高分   
         dos.flush();
         byte[]b=baos.toByteArray();
         // setRecord overwrites record 1 and fails silently if initRecord never added it.
         rs.setRecord(1, b, 0, b.length); //写入第1条记录
    }catch(Exception rex){ 
    }       
 }    
 
  public final int loadScore(){  //读分数 
   int score=0;
   try{  
        byte[]b=rs.getRecord(1);
        ByteArrayInputStream bais=new ByteArrayInputStream(b);//输入
        DataInputStream dis=new DataInputStream(bais);
        score=dis.readInt();// score接收highScore值读出 
     } catch(Exception rex){
     }  
     // This stays 0 when the store is closed, record 1 is missing or the read fails.
     return score;
 }  
 
  public final void initRecord(){  //初始化数据记录 
    int recID=0;
      try{  
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(0);                         
            dos.flush();//写入0
            byte[]b=baos.toByteArray();
            // On a freshly created store this first record gets ID 1, the ID that loadScore and
            // saveScore use.
            recID=rs.addRecord(b, 0, b.length); //增加记录
    } catch(Exception rex){ 
     }
         System.out.println("this recprd is no"+recID);
     }
 
  public final int getRecordCount(){//返回记录数目
      int num=0;
      try{              
           num=rs.getNumRecords(); 
        }catch(Exception rex){
     }
       return num;
   }
 
  public final void close(){ //关闭储存地
      try{             
         rs.closeRecordStore();
        } catch(Exception rex){
      }
    }
}
