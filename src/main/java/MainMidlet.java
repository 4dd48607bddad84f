/*
 * Moves the MIDlet between screens: a splash sequence, the menu, story screens, and a loading
 * screen shown in front of GameScreen. Each show or load method first nulls the screen fields so
 * old canvases can be collected, then builds the next canvas and makes it current. The inner
 * canvases run their own threads and hand control back through showMenu, the shared display and
 * the loaded flag. The static soundOn and trialEnded flags are read by other screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {
   Display display =null ;
   static boolean soundOn=false;
   /**
    * Set when the level-2 victory is shown; from then on LoadingCanvas paints the trial-end text
    * instead of the loading progress.
    */
   static boolean trialEnded=false; 
   /**
    * LoadingCanvas polls this flag and switches to gameScreen once it becomes true.
    */
   public boolean loaded=false;
   GameScreen gameScreen=null;
   MenuCanvas menuCanvas=null; 
   StoryCanvas storyCanvas=null;
   LoadingCanvas loadingCanvas;
   
   
  public MainMidlet(){ //构造函数，显示闪屏动画
    display=Display.getDisplay(this);
    SplashCanvas splash=new SplashCanvas();
    display.setCurrent(splash);
    // The splash thread calls showMenu after its three frames, so nothing else here starts the
    // menu.
    splash.startThread();
  }
  
  protected void startApp() throws MIDletStateChangeException {
       final Display dpy = Display.getDisplay(this);
       Displayable current = dpy.getCurrent();
  }
  
  
  protected void pauseApp() {
     
       
  }

  protected void destroyApp(boolean unconditional)
      throws MIDletStateChangeException
  {   
    System.gc();
  }


 
  public  final void showMenu(){ //菜单画面  
    storyCanvas =null;
    gameScreen =null;  
    // showMenu is reached from the splash or the loading screen, where menuCanvas is already null,
    // so a new MenuCanvas and its thread are built.
    if (menuCanvas==null){menuCanvas=new MenuCanvas(this);}
    System.gc();
    display.setCurrent(menuCanvas);//显示菜单场景
  }
  public  final void startGame(){ //剧情画面  
    menuCanvas=null;
    gameScreen=null;
    storyCanvas=null;
    loadingCanvas=null;
    // storyCanvas was set to null just above, so each call builds a new StoryCanvas.
    if (storyCanvas==null){storyCanvas=new StoryCanvas(this);}
    display.setCurrent(storyCanvas);
    storyCanvas.showIntro();
    storyCanvas.startThread();
  }
  
  /**
   * Builds a new GameScreen and shows a LoadingCanvas that polls loaded. For any level except 2 it
   * runs gameScreen.startGame on a separate thread, so the loading screen keeps repainting in the
   * meantime.
   */
  public final void loadLevel(final int levelId, final int weapon, final int life, final int score){ //载入画面  
    menuCanvas=null;
    storyCanvas=null;
    gameScreen =null;  
    loadingCanvas =null;
 
    System.gc();
    
    if(gameScreen==null){gameScreen =new GameScreen(this);}
    System.gc();
    
    loadingCanvas=new LoadingCanvas(gameScreen);
    loadingCanvas.running=true;
    // Cleared before the loading thread starts, so a true left over from an earlier level cannot
    // switch screens at once.
    loaded=false;
    loadingCanvas.startLoading(); //载入画面启用线程
    display.setCurrent(loadingCanvas);
    
    // Level 2 never calls gameScreen.startGame. The loading screen stays up, and with trialEnded set
    // it shows the trial-end text and waits for key -7.
    if (levelId==2){return;} //第2关不启动游戏线程
    // The anonymous Runnable copies the arguments into fields and starts its own thread.
    // startThread can be called because it is invoked directly on the creation expression.
    new Runnable(){
     Thread t;
     final int levelArg=levelId;
     final int weaponArg=weapon;
     final int lifeArg=life;
     final int scoreArg=score;
     public final void startThread(){
         t=new Thread(this);
         t.start();
     }
     public final void run(){
       gameScreen.startGame(levelArg,weaponArg,lifeArg,scoreArg); //启动游戏，直接调用gameScreen里面的startGame(levelArg,weaponArg,lifeArg,scoreArg),传递通过关卡信息
     }  
    }.startThread();
     
  }
  

  
  public  final void showGameOver(){  //游戏结束画面
    gameScreen=null;
    menuCanvas=null;
    storyCanvas=null;
    loadingCanvas=null;
    if (storyCanvas==null){storyCanvas=new StoryCanvas(this);}
    storyCanvas.showGameOver();
    storyCanvas.startThread();  
    display.setCurrent(storyCanvas);
  }
  
  
  
  public  final void showEnding(){ //通关结局画面
    menuCanvas=null;
    gameScreen=null;
    storyCanvas=null;
    loadingCanvas=null;
    if (storyCanvas==null){storyCanvas=new StoryCanvas(this);}
    storyCanvas.showEnding(); 
    storyCanvas.startThread();  
    display.setCurrent(storyCanvas);
  }
  
   public final void showVictory(int levelId, int weapon, int life, int score){  //关卡加载，传递通关提示信息
    menuCanvas=null;
    gameScreen=null;
    storyCanvas=null;
    loadingCanvas=null;
       System.out.println("现在的关卡是"+levelId);
       if (levelId==2){trialEnded=true;}
       
       if (storyCanvas==null){storyCanvas=new StoryCanvas(this);}
       
       storyCanvas.showVictory(levelId, weapon, life, score);  
       storyCanvas.startThread();  
       display.setCurrent(storyCanvas);
 
  } 
   

 /**
  * Shows three logo images, each centred on white for about 1.5 s, then calls showMenu.
  */
 final  class SplashCanvas extends Canvas implements Runnable{ //闪屏场景
    protected Image movingImage,villageImage,spriteImage,currentImage ; //游戏标志图片
    protected boolean running; //是否继续
    Thread thread; //线程
    protected int frame;//图片显示顺序控制变量    
    public  SplashCanvas(){
        setFullScreenMode(true);
        try{
          movingImage = Image.createImage("/yidong.png"); 
          villageImage= Image.createImage("/fangcun.png"); 
          spriteImage=Image.createImage("/sp.png"); 
        }catch(Exception e){}
          frame=0;
          currentImage=Image.createImage(movingImage);//依次显示yidong.png,fangcun.png,sp.png
          running=true;
    }
    public final void startThread(){
            thread=new Thread(this);
            thread.start();
        }
      
      protected final void paint(Graphics g) {  
             g.setColor(0xffffff);
             g.fillRect(0,0,getWidth(), getHeight());
              g.drawImage(currentImage, (getWidth()-currentImage.getWidth())/2, (getHeight()-currentImage.getHeight())/2, g.TOP | g.LEFT);
          }
      
      
      public final void run(){
          while(running){
              repaint();
              if (frame==1)
              currentImage = Image.createImage(villageImage);  //显示游戏标志
              if (frame==2)
              currentImage = Image.createImage(spriteImage);  //显示游戏标志
              try{Thread.sleep(1500);}catch(Exception e){} 
              frame++;
              // Example: the first pass sets frame to 1 and the second swaps in the second logo,
              // then the third pass swaps in the third logo. When frame reaches 3 the loop stops
              // and the menu opens.
              if (frame==3){ //写明帧数，仅显示指定的帧数后停止标志显示
                running=false;
                MainMidlet.this.showMenu();  
              }           
          }
      }
 };
 
/**
 * Shows an animated loading text, repainted about every 50 ms, and switches the display to
 * nextCanvas as soon as MainMidlet.loaded becomes true. The screen size is fixed at 176x208 rather
 * than read from the canvas.
 */
final class LoadingCanvas extends Canvas implements Runnable{ //定义loadingCanvas
    Thread loadThread; //线程
    String loadingText; //显示内容载入文字
    int dotCount; //点数
    int screenWidth=176;
    int screenHeight=208;
    boolean running=true;//是否需要启用
    
    Canvas nextCanvas;
    
   public LoadingCanvas(Canvas canvas){
     setFullScreenMode(true);
     nextCanvas=canvas;
     loadThread =new Thread(this);   
   }
   public final void startLoading(){
     loadThread.start();
     dotCount=0;
     loadingText="载入中";//显示文字
   }
   
    protected final void paint(Graphics g) { 
            g.setColor(0,0,0);
            // Each paint appends " .", and on the fourth paint the text matches the reset string
            // and goes back to 载入中. The drawn text therefore cycles through one, two and three
            // dots, then none.
            loadingText=loadingText+" .";//显示文字末尾加点
            dotCount=0;
            if (loadingText.equals("载入中 . . . .")){loadingText="载入中";} 
      
    if (trialEnded==false){
      g.setColor(0,0,0);
      g.fillRect(0,0,screenWidth, screenHeight);
      g.setColor(250,210,210);
      g.drawString(loadingText,5,screenHeight-25,0); 
      dotCount++;
    
    }else {
      g.setColor(0,0,0);
      g.fillRect(0,0,screenWidth, screenHeight);
      g.setColor(250,210,210);
      g.drawString("试玩版结束", screenWidth/2, 80, Graphics.TOP | Graphics.HCENTER);
      g.drawString("请下载正式版进行游戏", screenWidth/2, 110, Graphics.TOP | Graphics.HCENTER);
      g.drawString("返回",screenWidth-4, 180, Graphics.RIGHT | Graphics.TOP);
   
    }
   }
   
    public final void keyPressed(int keyCode) {
     if (trialEnded){
      // Key -7 is the only way out of the trial-end screen; it stops the polling loop and returns
      // to the menu.
      if (keyCode==-7){
        running=false;
        MainMidlet.this.showMenu();
      }
     }
  }
  
    public final void run(){
       while(running){
        repaint();
           try{Thread.sleep(50);}catch(Exception e){}
           // This thread stays alive until the flag is seen, or until key -7 leaves the trial end.
           // If loaded never becomes true, the loading screen stays.
           if (MainMidlet.this.loaded){
              MainMidlet.this.display.setCurrent(nextCanvas);
              running=false;
            }
       } 
    }
};

}
