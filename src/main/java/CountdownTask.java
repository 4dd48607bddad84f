/*
 * Timer task that decrements the shared GameScreen.tick on each run while running is true.
 */
import java.util.TimerTask;

public final class CountdownTask extends TimerTask { //定时器，默认为true，开启定时函数
    public boolean running = true;

    public final void run() {
        if (running == true) {
            tick();
        }

    }

    private static void tick(){  
      GameScreen.tick--;  
   }  
   
}
