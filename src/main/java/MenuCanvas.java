/*
 * Full-screen menu driven by one repaint thread and a chain of flags that keyPressed sets. It
 * first asks whether to play music. The answer starts a slide-in, then a blinking prompt, and the
 * next key starts a circle wipe that opens the five-item menu. Choosing an item starts the game,
 * shows help, the high score or the about page, or exits, and the back keys return from those
 * pages to the menu. paint checks every layer each frame, so the flags that are set decide what
 * appears.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable{ 
    MidiPlayer sound;
    /**
     * Cleared when the game starts, which ends the refresh thread.
     */
    public boolean running =true; //运行
    protected boolean soundPrompt=true,  //声音提示，默认开启
                                  choiceMade=false, //是否已选择音效
                                  blinkOn=false, //提示文字是否显示
                                  blinking=false,  //提示文字是否闪烁
                                  menuActive=false,  //默认菜单不激活
                                  showHelp=false, //游戏帮助   
                                  transitionActive=false, //圆圈过渡效果
                                  showHighScore=false,  //是否显示最高分，默认关闭
                                  showAbout=false; //关于我们画面

    protected int  highScore=0,   //最高分
                      selectedItem,//当前菜单选项
                      slideY=-54,//滑动位置
                      circleSize=0, //过渡圆圈大小
                      circleRadius;//收缩时的圆圈大小

   protected Image background;//背景 	
   protected String prompt="按任意键开始";
   protected String[]menuItems={"开始游戏","游戏帮助","历史高分","关于我们","退出游戏"};
   protected MainMidlet midlet;
   Thread thread;
   protected int screenWidth, screenHeight;
	
   public MenuCanvas(MainMidlet mdlt){
       setFullScreenMode(true);//设置全屏模式
       midlet=mdlt;
       thread= new Thread(this);//创建线程
       thread.start();//启动线程
       screenWidth=this.getWidth();  //取屏幕宽和高
       // The 22-pixel padding only affects the sound prompt's black fill and the positions of the
       // sound-prompt and high-score text.
       screenHeight=this.getHeight()+22;
       selectedItem=0;//默认起始菜单选项为选中状态
       
       sound = new MidiPlayer();
 
       try{        
          background = readResource("menu.bin", 0);//导入背景，从游戏包读取场景图片
      
       }catch(Exception e){background = null;}     
   }
  protected final void paint(Graphics g) {        
      g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE));//设置字体
     
     // The background lies under every other layer, and each later draw call paints over it in
     // this order.
     g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);//画背景 
     
     drawSoundPrompt(g);  //画音效提示   
      if(choiceMade){//已选择音效后滑动
         // slideIn runs inside paint, so it advances once per repaint, and its 1-second sleep
         // holds up that paint.
         slideIn();//滑动进入           
      } 
      if(blinkOn){//显示提示文字
         drawPrompt(g);         
      }   
       if(menuActive){//打开内容选择菜单项
         drawMenuPanel(g);//画出菜单
      }  
      
       if(transitionActive){
            drawCircleWipe(g); 
                  
      }        
      drawHelp(g); //画出游戏帮助    
      drawHighScore(g);//画出最高分
       drawAbout(g);    
  } 
  
  /**
   * The loop repaints about every 50 ms. While blinking it also toggles blinkOn and waits an extra
   * 500 ms, so the prompt flashes with a period of about 1.1 s.
   */
  public final void run(){ //菜单刷新线程
      while(running){
          if(blinking){
                blinkOn=!blinkOn;
               try{Thread.sleep(500);}catch(Exception e){}//等待500ms
          }
         try{Thread.sleep(50);}catch(Exception e){}
         repaint();         
      }	 	
  } 

  private void drawPrompt(Graphics g){//画出提示文字
      g.setColor(0,0,0);
      g.drawString(prompt, screenWidth/2-48, 129,0);
  }
  
  /**
   * Adds 2 to slideY on each paint until it passes 10, which takes 33 paints from -54 and ends at
   * 12; the next call turns on the blinking prompt. blinkOn stays false until then because run
   * only toggles it while blinking.
   */
  private void slideIn(){//模拟进入新页函数
     if(!blinking){ 
      if (slideY<=10&&blinkOn==false) { 
        slideY+=2;
      } else{
              blinkOn=true;
              blinking=true;
             try{Thread.sleep(1000);}catch(Exception e){}               
      } 
     }
  }  
   
  
  private void drawMenuPanel( Graphics g ){   //菜单面板 
    switch (selectedItem){
        case 0:  drawMenuItems(g,0);break;
        case 1:  drawMenuItems(g,1);break;
        case 2:  drawMenuItems(g,2);break;
        case 3:  drawMenuItems(g,3);break;
        case 4:  drawMenuItems(g,4); break;
        case 5:  drawMenuItems(g,5); break;
        }
  } 
  
    /**
     * Draws the rounded panel and five rows 21 pixels apart. Row n gets a grey bar and white text,
     * and the other rows use dark grey. Example: n=2 puts the bar at y=69+42=111.
     */
    private void drawMenuItems(Graphics g,int n){  //具体方法 
    g.setColor(78,219,254);
    g.fillRoundRect(screenWidth/2-40,65,85,110,20,20);
    g.setColor(128,128,128);
    g.drawRoundRect(screenWidth/2-40,65,84,109,20,20); 
    for (int i=0;i<5;++i){
      if (i==n){
        g.setColor(192,192,192);
        g.fillRoundRect(screenWidth/2-40,69+(i*21),85,20,20,20);
        g.setColor(255,255,255); 
      }else{g.setColor(100,100,100);}   
          g.drawString(menuItems[i],screenWidth/2-28,70+(i*21),0);
    }
  }
  
  /**
   * Grows a black disc by 20 per paint while it is under 410. After 21 paints it reaches 420, and
   * that same paint starts shrinking it and turns the menu on. 22 shrink steps take circleRadius
   * to -20, which is below -10 and ends the wipe.
   */
  private void drawCircleWipe(Graphics g){  //游戏画面圈    
        if (circleSize<410)     {              //圆圈扩大到410
            circleSize+=20;                     //圈每次都加过20
            g.setColor(0,0,0); 
            g.fillArc((screenWidth-circleSize)/2,(getHeight()-circleSize)/2,circleSize,circleSize, 90, 360);
            circleRadius=circleSize;       
        }  
        if (circleSize>410){   
            g.setColor(0,0,0);             //黑颜色        
            g.fillArc((screenWidth-circleRadius)/2,(getHeight()-circleRadius)/2,circleRadius,circleRadius, 90, 360);
            circleRadius-=20; 
            menuActive=true;
          } 
      if (circleRadius<-10){transitionActive=false;} 
  }
 
 
 /**
  * One press runs through every block below in order, so the flags set by an earlier block can
  * change what a later block does with the same key.
  */
 protected final void keyPressed(int keyCode) {  
 
       if (keyCode==-7){  //软键盘的取消键
        // The back key leaves the help, high-score or about page and reopens the menu.
        if (showHelp==true){showHelp=false;menuActive=true;}
        if (showHighScore==true){showHighScore=false;menuActive=true;}
        if (showAbout==true){showAbout=false;menuActive=true;}    
       
       }
       
       
       // Key -6 acts on the highlighted item in the same way as the confirm keys handled further
       // down.
       if(keyCode==-6 && menuActive==true){
       switch (selectedItem){
       case 0: 
           sound.stop();//停止音乐
           running =false;
           midlet.startGame(); //开始和对应的线程 
              break; 
       case 1: showHelp=true;menuActive=false;    
         
         
         
              break;
       // Opens the store, adds record 1 holding 0 if the store is empty, reads the score and
       // closes the store, so the first visit shows 0.
       case 2: HighScoreStore highScore;
               highScore=new HighScoreStore();
               highScore.open();
               int records=highScore.getRecordCount();
               if (records<=0){highScore.initRecord();}
               this.highScore=highScore.loadScore();
               highScore.close();
               showHighScore=true;
               menuActive=false;
              break;
        case 3: showAbout=true;menuActive=false;
           break;
        // Music is stopped only if it was turned on, before the MIDlet asks to be destroyed.
        case 4: if(MainMidlet.soundOn==true){
               sound.stop();}
               midlet.notifyDestroyed();//退出程序
              break;
      }//end case      
    } 

      // In MIDP, 49 and 50 are the codes for the keys 1 and 2. Either answer clears the prompt and
      // starts the slide-in; 1 also sets soundOn and starts the music.
      if (soundPrompt==true){
       if(keyCode==49){
         MainMidlet.soundOn=true;
         soundPrompt=false;
         choiceMade=true;
             try{sound.play(1, -1);}catch(Exception e){}
       }
       if(keyCode==50){
         MainMidlet.soundOn=false;
         soundPrompt=false;
         choiceMade=true;         
       }
      }
      // Once the prompt blinks, any key stops it and starts the circle wipe; drawCircleWipe
      // enables the menu itself later.
      if(blinking==true){  //动画
         blinking=false; 
         choiceMade=false;
         blinkOn=false;
         transitionActive=true;      
      } 
      
    // 56 and 50 are the codes for the keys 8 and 2. The selection wraps, so down from 4 goes to 0
    // and up from 0 goes to 4.
    if ((keyCode==56||keyCode==getKeyCode(Canvas.DOWN))&&menuActive==true){
      if(selectedItem<4){selectedItem++;}else{selectedItem=0;} 
    }
    if ((keyCode==50||keyCode==getKeyCode(Canvas.UP))&&menuActive==true){ 
      if(selectedItem>0){selectedItem--;}else{selectedItem=4;}
    }
    
    
    
    
    // 53 is the code for the key 5. With the menu up these keys run the highlighted item;
    // otherwise they close an open help, high-score or about page.
    if (keyCode==53||keyCode==-5||keyCode==22){ 
      if (menuActive==true){
      switch (selectedItem){
      
        case 0:  sound.stop();//停止音乐
                 running =false;
                 midlet.startGame(); //开始和对应的线程 
                 break; 
        case 1:  showHelp=true;menuActive=false;break;
        case 2:  HighScoreStore highScore;
                 highScore=new HighScoreStore();
                 highScore.open();
                 int records=highScore.getRecordCount();
                 if (records<=0){highScore.initRecord();}
                 this.highScore=highScore.loadScore();
                 highScore.close();
                 showHighScore=true;
                 menuActive=false;
                 break;
        case 3:  showAbout=true;menuActive=false;
                 break;
        case 4:  if(MainMidlet.soundOn==true){
                  sound.stop();}
                  midlet.notifyDestroyed();break;
      }//end case      
     } else{
     if (showHelp==true){showHelp=false;menuActive=true;}
     if (showHighScore==true){showHighScore=false;menuActive=true;}
     if (showAbout==true){showAbout=false;menuActive=true;} 
     }  
   }
   
  }
	
 private void drawHelp(Graphics g){
   if (showHelp==true){
      g.setColor(105,154,219);//蓝色
      g.fillRect(0,0,getWidth(),getHeight());
      g.setColor(124,20,78);//紫色    
      g.drawString("选择菜单时:", 5, 0, 0);
      g.drawString("8 2 4 6或↑ ↓ ← →", 10, 18, 0);
      g.drawString("控制选项移动，", 10, 36, 0);
      g.drawString("5或左软键为确定", 10, 54, 0);
      g.drawString("游戏进行时:", 5, 72, 0);
      g.drawString("8 2 4 6或↑ ↓ ← → ", 10, 90, 0);
      g.drawString("控制方向，", 10, 108, 0);
      g.drawString("长按5为畜力攻击", 10, 126, 0);          
      g.drawString("#为自动攻击开关",10, 144,0); 
      g.drawString("左软键弹出菜单",10, 162,0);    
     
   }//end if
 }  
    
    
 private void drawHighScore(Graphics g){  
   if (showHighScore==true){
      g.setColor(105,154,219);//蓝色
      g.fillRect(0,0,getWidth(),getHeight());
      g.setColor(0,0,0);
      
      g.drawString("您的历史最高分是：",screenWidth/2-75,screenHeight/2-25,0);
      g.drawString(""+highScore,screenWidth/2-20,screenHeight/2,0);
  } 
 }   

 /**
  * Covers the whole padded screen in black, so only the sound question shows until it is answered.
  */
 private void drawSoundPrompt(Graphics g){
  if (soundPrompt==true){
     g.setColor(0,0,0); //填充设为黑色
        g.fillRect(0,0,screenWidth, screenHeight);
       g.setColor(250,210,210); //浅粉色
       g.drawString("是否开启音效",screenWidth/2-48,screenHeight/2-8,0);
       g.drawString("1.确定",screenWidth/2-32,screenHeight/2+12,0);
       g.drawString("2.取消",screenWidth/2-32,screenHeight/2+32,0);    
  } 
 }   
       
  /**
   * Same packed format as Assets.readResource: a 4-byte big-endian length at index, followed
   * by the image bytes.
   */
  private Image readResource(String fileName,int index ) {     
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
            // A length read with its high bit set is negative, so the allocation throws and the
            // method returns null.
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
 
   /**
    * The text rows start at y=108, because the empty strings drawn above them put nothing on
    * screen.
    */
   private void drawAbout(Graphics g){  
   if (showAbout==true){
      g.setColor(105,154,219);//蓝色
      g.fillRect(0,0,getWidth(),getHeight());
      g.setColor(124,20,78);//紫色
      g.drawString("",0, 0, 0);
      g.drawString("",0, 18, 0);
      g.drawString("",0, 36, 0);
      g.drawString("", 0, 54, 0);
      g.drawString("", 0, 72, 0);
      g.drawString("", 0, 90, 0);     
      g.drawString("开发：示例工作室",0, 108, 0);
      g.drawString("邮箱：info@studio.example",0, 126, 0); 
      g.drawString("电话：000-00000000",0, 144, 0);
     
  }
 }    


}
