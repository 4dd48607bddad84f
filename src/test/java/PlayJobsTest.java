/*
 * Plays the game end to end on the emulated phone with its real threads: the intro story, the
 * three stages, a weapon pickup, the pause menu, game over, the trial end after stage one, the
 * boss and the music. Tests move the script along by writing GameScreen.tick and scriptIndex, then
 * wait with Phone.until, which fails after 20 seconds. After each test, every GameScreen reached
 * through Phone.shown is stopped so that no loop runs on into the next test.
 */
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The story, the three stages, pickups, pause, game over, the trial end, music. */
public class PlayJobsTest {
  @After
  public void stopGames() {
    Phone.stopGames();
  }

  @Test
  public void newGameScrollsTheIntroThenLoadsStageOne() throws Exception {
    MenuCanvas menu = Phone.menu(50);
    // With sound off, 53 on item 0 starts a new game: the menu stops running and the intro story
    // scrolls.
    menu.keyPressed(53);
    assertFalse(menu.running);
    StoryCanvas story = Phone.shown(menu.midlet, StoryCanvas.class);
    assertTrue(story.intro);
    Phone.until(() -> story.scrollY > 3);
    // The first 53 only stops the scroll. The second sets the game screen as the loading canvas's
    // next canvas, and stage 1 starts with the player entering up to H-80.
    story.keyPressed(53);
    assertFalse(story.scrolling);
    assertTrue(story.intro);
    story.keyPressed(53);
    assertSame(menu.midlet.gameScreen, menu.midlet.loadingCanvas.nextCanvas);
    GameScreen game = Phone.shown(menu.midlet, GameScreen.class);
    assertEquals(1, game.stage);
    Phone.until(() -> !game.playerEntering);
    assertEquals(game.H - 80, game.world.player.getPosY());

    // A story scrolled past its height plus 216 stops scrolling on its next paint.
    StoryCanvas late = new StoryCanvas(menu.midlet);
    late.showIntro();
    late.scrollY = late.height + 216;
    late.paint(Image.createImage(late.width, late.height).getGraphics());
    assertFalse(late.scrolling);
  }

  @Test
  public void stageOnePlaysMovesFiresChargesAndScores() throws Exception {
    GameScreen game = Phone.play(Phone.booted(), 1);
    Phone.until(() -> game.shotCount > 0);
    // Key 35 turns attackReady off, and a second press turns it back on.
    game.keyPressed(35);
    assertFalse(game.attackReady);
    game.keyPressed(35);
    assertTrue(game.attackReady);

    // Holding 52 walks left until x goes below 0, and 200 ms later it is still -2, where movement
    // stops. Holding 54 then walks back right.
    game.keyPressed(52);
    Phone.until(() -> game.world.player.getPosX() < 0);
    Thread.sleep(200);
    assertEquals(-2, game.world.player.getPosX());
    game.keyReleased(52);
    game.keyPressed(54);
    Phone.until(() -> game.world.player.getPosX() >= 31);
    game.keyReleased(54);

    // The game's own script brings wave 0, the shield and the first points.
    Phone.until(() -> GameScreen.wavein[0]);
    Phone.until(() -> game.world.shielded);
    Phone.until(() -> game.score > 0);

    // Holding 53 charges until the shot fires, and releasing the key drops chargeLevel to 0.
    game.keyPressed(53);
    assertTrue(game.charging);
    Phone.until(() -> game.shooting);
    game.keyReleased(53);
    assertEquals(0, game.chargeLevel);

    // The background offset and the backdrop flyer both move without input. The painted screen
    // shows topShape at (5,5) and a fixed color near the bottom.
    int offset = game.backgroundOffset;
    int flyerY = game.assets.backdropSprite.getPosY();
    Phone.until(() -> game.backgroundOffset != offset
        && game.assets.backdropSprite.getPosY() != flyerY);
    Image screen = Image.createImage(game.W, game.H);
    game.paint(screen.getGraphics());
    assertEquals(Phone.pixel(game.topShape, 5, 5), Phone.pixel(screen, 5, 5));
    assertEquals(0xFF6496, Phone.pixel(screen, 118, game.H - 8) & 0xFFFFFF);
  }

  @Test
  public void shootingDownABonusWaveDropsAPickupThatSwitchesWeapon() throws Exception {
    GameScreen game = Phone.play(Phone.booted(), 1);
    // High life keeps the player alive, and scriptIndex 2 with tick 171 jumps the script to the
    // bonus wave. After the player moves right, the type 3 pickup is taken: weapon 3 with its
    // 18-wide charge sprite, and the pickup parked at x -100.
    game.world.life = 1000;
    game.scriptIndex = 2;
    GameScreen.tick = 171;
    game.keyPressed(54);
    Phone.until(() -> game.world.player.getPosX() >= 112);
    game.keyReleased(54);
    Phone.until(() -> GameScreen.wavein[1]);
    assertEquals(3, game.bonusType);
    Phone.until(() -> game.bonusActive);
    Phone.until(() -> game.world.weapon == 3 && !game.bonusActive);
    assertEquals(18, game.world.chargeSprite.getWidth());
    assertEquals(-100, game.world.effectSprite.getPosX());
  }

  @Test
  public void pauseMenuMovesResumesShowsHelpAndLeaves() throws Exception {
    MainMidlet m = Phone.booted();
    GameScreen game = Phone.play(m, 1);
    // -6 pauses, so the game goes inactive and the countdown stops. From entry 0, 56 moves down
    // and 50 moves up, wrapping from 0 to 4, and -7 resumes play.
    game.keyPressed(-6);
    assertTrue(game.pauseMenu);
    assertFalse(game.active);
    assertFalse(GameScreen.countdownTask.running);
    game.keyPressed(56);
    assertEquals(1, game.menuIndex);
    game.keyPressed(50);
    game.keyPressed(50);
    assertEquals(4, game.menuIndex);
    game.keyPressed(-7);
    assertTrue(game.active);
    assertFalse(game.pauseMenu);

    game.keyPressed(-6);
    game.keyPressed(56);
    // The help must reach the phone's display: after the key, at most two paints were already
    // asked for, so a third shows that the game itself keeps drawing it.
    NoUiDisplayComponent phone =
        (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
    AtomicInteger frames = new AtomicInteger();
    phone.addDisplayRepaintListener(image -> frames.incrementAndGet());
    // -5 on entry 1 opens help in place of the pause menu, and the display's bottom-right pixel
    // then shows the help's color.
    game.keyPressed(-5);
    assertTrue(game.menuShown);
    assertFalse(game.pauseMenu);
    int asked = frames.get();
    Phone.until(() -> frames.get() > asked + 2);
    assertEquals(0x699ADB, Phone.pixel(phone.getDisplayImage(), game.W - 1, game.H - 1) & 0xFFFFFF);
    // 53 closes help and play resumes, which shows as more than one new shot.
    game.keyPressed(53);
    int shots = game.shotCount;
    Phone.until(() -> game.shotCount > shots + 1);

    // Two ups from entry 0 reach entry 3, and -6 confirms it: the game stops and the menu shows.
    game.keyPressed(-6);
    game.keyPressed(50);
    game.keyPressed(50);
    game.keyPressed(-6);
    assertFalse(game.running);
    Phone.shown(m, MenuCanvas.class);

    // In a new game, entry 4 confirmed with 53 exits the MIDlet.
    GameScreen again = Phone.play(m, 1);
    again.keyPressed(-6);
    again.keyPressed(50);
    again.keyPressed(53);
    assertNotSame(m, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void gameOverKeepsTheFirstScoreAndShowsItUnderHighScore() throws Exception {
    MainMidlet m = Phone.booted();
    GameScreen game = Phone.play(m, 1);
    // Life 0 ends the game with score 120. The game-over story leads back to the menu, whose high
    // score entry then reads 120.
    game.score = 120;
    game.world.life = 0;
    StoryCanvas over = Phone.shown(m, StoryCanvas.class);
    assertTrue(over.gameOver);
    assertFalse(game.running);
    over.keyPressed(53);
    MenuCanvas menu = Phone.shown(m, MenuCanvas.class);
    menu.keyPressed(50);
    Phone.until(() -> menu.blinking);
    menu.keyPressed(48);
    Phone.until(() -> menu.menuActive);
    menu.keyPressed(56);
    menu.keyPressed(56);
    menu.keyPressed(53);
    assertEquals(120, menu.highScore);
  }

  @Test
  public void stageOneClearShowsVictoryThenTheTrialEnd() throws Exception {
    MainMidlet m = Phone.booted();
    GameScreen game = Phone.play(m, 1);
    // Tick 51 brings stage one to its clear. The player has flown above -32, the victory story
    // shows, and the trial is marked ended.
    GameScreen.tick = 51;
    Phone.until(() -> game.stageClear);
    assertFalse(game.attackReady);
    StoryCanvas victory = Phone.shown(m, StoryCanvas.class);
    assertTrue(victory.victory);
    assertTrue(game.world.player.getPosY() < -32);
    assertTrue(MainMidlet.trialEnded);
    // Leaving victory opens the loading canvas, which 300 ms later still has not initialized the
    // game. -7 goes back to the menu at its sound prompt.
    victory.keyPressed(53);
    MainMidlet.LoadingCanvas loading = Phone.shown(m, MainMidlet.LoadingCanvas.class);
    Thread.sleep(300);
    assertSame(loading, m.display.getCurrent());
    assertFalse(m.gameScreen.initialized);
    loading.keyPressed(-7);
    MenuCanvas menu = Phone.shown(m, MenuCanvas.class);
    assertTrue(menu.soundPrompt);
    // Letting the load thread finish and then setting loaded must not take the display away from
    // the menu.
    loading.loadThread.join(1000);
    m.loaded = true;
    Thread.sleep(200);
    assertSame(menu, m.display.getCurrent());
  }

  @Test
  public void stageTwoRunsItsScriptAndClearsIntoStageThree() throws Exception {
    MainMidlet m = Phone.booted();
    // Stage 2 is built and shown directly rather than through loadLevel. scriptIndex 3 with tick
    // 167 jumps the script from wave 2 to wave 4, and shooter 0 ends its entry at x 20.
    GameScreen game = new GameScreen(m);
    game.startGame(2, 1, 50, 0);
    m.display.setCurrent(game);
    Phone.shown(m, GameScreen.class);
    Phone.until(() -> GameScreen.wavein[2]);
    game.scriptIndex = 3;
    GameScreen.tick = 167;
    Phone.until(() -> GameScreen.wavein[4]);
    Phone.until(() -> !game.enemyEntering[0]);
    assertEquals(20, game.world.alloweditem[0].getPosX());
    Phone.until(() -> game.world.powerUnlocked[0]);
    // Tick 66 ends stage 2, and 53 on the victory story starts stage 3.
    GameScreen.tick = 66;
    StoryCanvas victory = Phone.shown(m, StoryCanvas.class);
    assertTrue(victory.victory);
    assertEquals(3, victory.levelId);
    victory.keyPressed(53);
    GameScreen three = Phone.shown(m, GameScreen.class);
    assertEquals(3, three.stage);
  }

  @Test
  public void stageThreeBossFightsLosesHealthAndItsDefeatEndsTheGame() throws Exception {
    MainMidlet m = Phone.booted();
    GameScreen game = Phone.play(m, 3);
    // The boss fight starts after shooter 1 has spawned and the shield is up. The boss comes no
    // higher than H/2-72, fires volleys and drops below 250 health.
    game.world.life = 1000;
    Phone.until(() -> game.world.enemySpawned[1]);
    Phone.until(() -> game.world.shielded);
    Phone.until(() -> game.bossFight);
    assertTrue(game.boss.getPosY() >= game.H / 2 - 72);
    Phone.until(() -> game.volleyActive);
    Phone.until(() -> game.bossHealth < 250);
    Phone.until(() -> game.bossFireActive);
    // With the score set and the boss left at 1 health, the test waits for the ending and then
    // finds 987654 in the store.
    game.score = 987654;
    game.bossHealth = 1;
    StoryCanvas ending = Phone.shown(m, StoryCanvas.class);
    assertTrue(ending.ending);
    HighScoreStore store = new HighScoreStore();
    store.open();
    assertEquals(987654, store.loadScore());
    store.close();
    // Scrolling the ending past its height plus 46 returns to the menu.
    ending.scrollY = ending.height + 46;
    Phone.shown(m, MenuCanvas.class);
  }

  @Test
  public void musicLoopsInPlayAndThePauseMenuSwitchesIt() throws Exception {
    MainMidlet m = Phone.booted();
    // soundOn is set before play so that the game starts its tune. Pause entry 2 confirmed with 53
    // turns the sound off and resumes play, and the same entry confirmed with -6 turns it back on.
    MainMidlet.soundOn = true;
    GameScreen game = Phone.play(m, 1);
    assertEquals(Player.STARTED, game.sound.player.getState());
    game.keyPressed(-6);
    game.keyPressed(56);
    game.keyPressed(56);
    game.keyPressed(53);
    assertFalse(MainMidlet.soundOn);
    assertEquals(Player.CLOSED, game.sound.player.getState());
    assertTrue(game.active);
    game.keyPressed(-6);
    game.keyPressed(56);
    game.keyPressed(56);
    game.keyPressed(-6);
    assertTrue(MainMidlet.soundOn);
    assertEquals(Player.STARTED, game.sound.player.getState());
  }
}
