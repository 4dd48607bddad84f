import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: starts MainMidlet on MicroEmulator's headless phone in this JVM, the way
 * org.microemu.app.Headless does, and waits for what the running game shows.
 */
final class Phone {
  private static final List<GameScreen> games = new ArrayList<GameScreen>();

  /** A new phone running a new MainMidlet, at its splash. */
  static MainMidlet boot() throws Exception {
    MainMidlet.soundOn = false;
    MainMidlet.trialEnded = false;
    Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"});
    return (MainMidlet) MIDletBridge.getCurrentMIDlet();
  }

  /** Boots and waits out the splash: the menu at its sound prompt. */
  static MainMidlet booted() throws Exception {
    MainMidlet m = boot();
    shown(m, MenuCanvas.class);
    return m;
  }

  /** Boots, answers the sound prompt with soundKey, and any key opens the main menu. */
  static MenuCanvas menu(int soundKey) throws Exception {
    MenuCanvas menu = shown(boot(), MenuCanvas.class);
    menu.keyPressed(soundKey);
    until(() -> menu.blinking);
    menu.keyPressed(48);
    until(() -> menu.menuActive);
    return menu;
  }

  /** Starts a stage as StoryCanvas and the victory screen do, and waits for play. */
  static GameScreen play(MainMidlet m, int level) throws Exception {
    m.loadLevel(level, 1, 50, 0);
    GameScreen game = shown(m, GameScreen.class);
    until(() -> !game.playerEntering);
    return game;
  }

  /** A game built and started behind the trial check, as loadLevel does, with its loop stopped. */
  static GameScreen stopped(MainMidlet m, int stage) throws Exception {
    GameScreen game = new GameScreen(m);
    game.startGame(stage, 1, 50, 0);
    stop(game);
    game.gameThread.join();
    game.playerEntering = false;
    return game;
  }

  static <T> T shown(MainMidlet m, Class<T> type) {
    until(() -> type.isInstance(m.display.getCurrent()));
    Displayable d = m.display.getCurrent();
    if (d instanceof GameScreen) {
      games.add((GameScreen) d);
    }
    return type.cast(d);
  }

  static void until(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  /** Calls one of the game's private steps. */
  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method method : target.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static void stop(GameScreen game) {
    game.running = false;
    game.active = false;
    game.pauseMenu = false;
    GameScreen.timer.cancel();
    if (game.sound != null) {
      game.sound.stop();
    }
  }

  /** Ends every game the tests waited for, so none runs on into the next test. */
  static void stopGames() {
    for (GameScreen game : games) {
      stop(game);
    }
    games.clear();
  }
}
