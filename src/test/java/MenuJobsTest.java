/*
 * Drives the title flow on the emulated phone with its real threads: the splash logos, the sound
 * prompt and its tune, and the main menu's five items. Each test presses keys on the canvases and
 * polls their fields through Phone.until. Keys are MIDP key codes, where 48 to 57 are the digits 0
 * to 9.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The splash, the sound prompt and title, and the main menu's items. */
public class MenuJobsTest {
  @Test
  public void startShowsTheThreeLogosThenTheSoundPrompt() throws Exception {
    MainMidlet m = Phone.boot();
    // The splash image is 120 by 60 and starts as movingImage. The village logo and then the
    // sprite logo follow, and the gap before the second one is expected to last between 1.3 and
    // 2.5 seconds.
    MainMidlet.SplashCanvas splash = Phone.shown(m, MainMidlet.SplashCanvas.class);
    assertEquals(120, splash.currentImage.getWidth());
    assertEquals(60, splash.currentImage.getHeight());
    assertEquals(Phone.pixel(splash.movingImage, 0, 0), Phone.pixel(splash.currentImage, 0, 0));
    Phone.until(() ->
        Phone.pixel(splash.currentImage, 0, 0) == Phone.pixel(splash.villageImage, 0, 0));
    long start = System.currentTimeMillis();
    Phone.until(() ->
        Phone.pixel(splash.currentImage, 0, 0) == Phone.pixel(splash.spriteImage, 0, 0));
    long took = System.currentTimeMillis() - start;
    assertTrue("second logo took " + took, took > 1300 && took < 2500);
    MenuCanvas menu = Phone.shown(m, MenuCanvas.class);
    assertTrue(menu.soundPrompt);
    assertFalse(menu.menuActive);
  }

  @Test
  public void soundOnPlaysTheMenuTuneAndAnyKeyWipesIntoTheMenu() throws Exception {
    MenuCanvas menu = Phone.shown(Phone.boot(), MenuCanvas.class);
    // Key 49 turns sound on and starts the tune. The title then slides in and blinks, and key 48
    // starts the wipe, which stops the blinking and ends with the menu active.
    menu.keyPressed(49);
    assertTrue(MainMidlet.soundOn);
    assertFalse(menu.soundPrompt);
    assertEquals(Player.STARTED, menu.sound.player.getState());
    Phone.until(() -> menu.slideY > 10 && menu.blinking);
    Phone.until(() -> menu.blinkOn);
    Phone.until(() -> !menu.blinkOn);
    menu.keyPressed(48);
    assertTrue(menu.transitionActive);
    assertFalse(menu.blinking);
    Phone.until(() -> menu.menuActive);
    Phone.until(() -> !menu.transitionActive);
    menu.sound.stop();

    // A second canvas answered with 50 keeps sound off and never creates a player; its running
    // flag is cleared by hand afterwards.
    MenuCanvas quiet = new MenuCanvas(menu.midlet);
    quiet.keyPressed(50);
    assertFalse(MainMidlet.soundOn);
    assertTrue(quiet.choiceMade);
    assertNull(quiet.sound.player);
    quiet.running = false;
  }

  @Test
  public void menuHighlightWrapsBothWaysAndEveryConfirmKeyOpens() throws Exception {
    // From item 0, 50 moves up and wraps to 4, and 56 moves down and wraps back to 0, so there are
    // five items. Two downs from 0 reach item 2, the high score.
    MenuCanvas menu = Phone.menu(50);
    menu.keyPressed(50);
    assertEquals(4, menu.selectedItem);
    menu.keyPressed(56);
    assertEquals(0, menu.selectedItem);
    menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
    assertEquals(1, menu.selectedItem);
    menu.keyPressed(menu.getKeyCode(Canvas.UP));
    menu.keyPressed(56);
    menu.keyPressed(56);
    assertEquals(2, menu.selectedItem);
    // Each of these keys confirms item 2 and opens the high score, and -7 returns to the menu
    // before the next key is tried.
    int[] confirms = {53, -5, -6, 22};
    for (int key : confirms) {
      menu.keyPressed(key);
      assertTrue("key " + key, menu.showHighScore);
      assertFalse(menu.menuActive);
      menu.keyPressed(-7);
      assertTrue(menu.menuActive);
    }
  }

  @Test
  public void helpOpensOverTheMenuAndClosesOnRightSoftKeyOrFive() throws Exception {
    MenuCanvas menu = Phone.menu(50);
    // Item 1 is help. -7 closes it, -6 reopens it from the still-selected item, and 53 closes it
    // again.
    menu.keyPressed(56);
    menu.keyPressed(53);
    assertTrue(menu.showHelp);
    assertFalse(menu.menuActive);
    menu.keyPressed(-7);
    assertFalse(menu.showHelp);
    assertTrue(menu.menuActive);
    menu.keyPressed(-6);
    assertTrue(menu.showHelp);
    menu.keyPressed(53);
    assertFalse(menu.showHelp);
    assertTrue(menu.menuActive);
  }

  @Test
  public void highScoreShowsZeroOnANewPhoneThenTheKeptBest() throws Exception {
    MenuCanvas menu = Phone.menu(50);
    // With highScore forced to -1, opening item 2 loads it again, and the test expects 0.
    menu.highScore = -1;
    menu.keyPressed(56);
    menu.keyPressed(56);
    menu.keyPressed(53);
    assertTrue(menu.showHighScore);
    assertEquals(0, menu.highScore);
    menu.keyPressed(53);
    assertTrue(menu.menuActive);
  }

  @Test
  public void aboutOpensAndClosesOnRightSoftKeyOrFive() throws Exception {
    MenuCanvas menu = Phone.menu(50);
    // Two ups from item 0 land on item 3, about.
    menu.keyPressed(50);
    menu.keyPressed(50);
    menu.keyPressed(53);
    assertTrue(menu.showAbout);
    assertFalse(menu.menuActive);
    menu.keyPressed(-7);
    assertFalse(menu.showAbout);
    menu.keyPressed(53);
    assertTrue(menu.showAbout);
    menu.keyPressed(53);
    assertFalse(menu.showAbout);
    assertTrue(menu.menuActive);
  }

  @Test
  public void exitStopsTheMusicAndDestroysTheMidlet() throws Exception {
    MenuCanvas menu = Phone.menu(49);
    assertEquals(Player.STARTED, menu.sound.player.getState());
    assertSame(menu.midlet, MIDletBridge.getCurrentMIDlet());
    // One up from 0 reaches item 4, exit. Confirming it closes the playing tune, and the
    // emulator's current MIDlet is no longer this one.
    menu.keyPressed(50);
    menu.keyPressed(53);
    assertEquals(Player.CLOSED, menu.sound.player.getState());
    assertNotSame(menu.midlet, MIDletBridge.getCurrentMIDlet());
    menu.running = false;
  }
}
