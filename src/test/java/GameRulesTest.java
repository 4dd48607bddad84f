/*
 * Checks GameScreen's rules one step at a time. Each test builds a game through Phone.stopped,
 * whose loop is already halted. It then sets sprite positions and flags by hand, calls one private
 * step such as updateStageA, checkHits or updateEnemyShots through Phone.call, and asserts on the
 * fields that step changed. wavein and tick are static on GameScreen, so their values carry over
 * from one game to the next in the same JVM.
 */
import game.AnimatedSprite;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GameScreen's rules, one step at a time on a game whose loop is stopped. */
public class GameRulesTest {
  private static MainMidlet midlet;

  /**
   * Booting once spares each test from waiting out a new splash; every game in this class is built
   * on this one MIDlet.
   */
  @BeforeClass
  public static void phone() throws Exception {
    midlet = Phone.booted();
  }

  @After
  public void stopGames() {
    Phone.stopGames();
  }

  @Test
  public void aimedShotsStepTowardThePlayerAndCostLifeOnContact() throws Exception {
    // player x, player y, enemy x, then the expected x and y step.
    int[][] cases = {
      {70, 140, 44, 1, 4}, {144, 40, 0, 5, 1}, {44, 140, 44, 0, 5}, {0, 0, 100, -4, -1},
      {94, 5, 44, 3, -2},
    };
    // Each case uses a fresh game with bird 0 of wave 0 alive at height 28. updateStageA then aims
    // one shot into slot 0 of the pool, and target and move hold its per-frame x and y step.
    for (int[] c : cases) {
      GameScreen game = Phone.stopped(midlet, 1);
      game.world.player.setPosition(c[0], c[1]);
      GameScreen.wavein[0] = true;
      game.world.birdAlive[0] = true;
      game.world.action[0].setPosition(c[2], 28);
      Phone.call(game, "updateStageA");
      assertTrue(game.pools.used[0]);
      assertEquals("x step for " + c[0] + "," + c[1], c[3], game.pools.target[0]);
      assertEquals("y step for " + c[0] + "," + c[1], c[4], game.pools.move[0]);
      // One updateEnemyShots moves the shot one step from its launch point, which is x at the
      // bird's x plus 4 and y at 46. In the first case that gives 44+4+1 = 49 and 46+4 = 50.
      Phone.call(game, "updateEnemyShots");
      assertEquals(c[2] + 4 + c[3], game.pools.key[0].getPosX());
      assertEquals(30 + 16 + c[4], game.pools.key[0].getPosY());
    }
    // Shot 0 sits on the player at (70,140) and shot 1 near the bottom edge at H-15. After one
    // update both slots are free, but life reads 45, so only one hit was counted.
    GameScreen game = Phone.stopped(midlet, 1);
    game.world.player.setPosition(70, 140);
    game.pools.used[0] = true;
    game.pools.key[0].setPosition(84, 150);
    game.pools.used[1] = true;
    game.pools.key[1].setPosition(10, game.H - 15);
    Phone.call(game, "updateEnemyShots");
    assertEquals(45, game.world.life);
    assertFalse(game.pools.used[0]);
    assertFalse(game.pools.used[1]);
  }

  @Test
  public void shotsDamageAndKillAndWaveTalliesResetAtFour() throws Exception {
    GameScreen game = Phone.stopped(midlet, 1);
    // Wave 0 has 4 birds. The first bullet leaves the bird at strength 3 with no score; the second
    // kills it for 10 points and raises destroyedA to 1.
    Phone.call(game, "spawnWave", 0, 4);
    assertTrue(GameScreen.wavein[0]);
    game.world.action[0].setPosition(40, 60);
    shoot(game, game.world.action[0]);
    assertEquals(3, game.world.enemy_strength[0]);
    assertFalse(game.pools.safe[0]);
    assertTrue(game.pools.smallBusy[0]);
    assertEquals(0, game.score);
    shoot(game, game.world.action[0]);
    assertEquals(10, game.score);
    assertFalse(game.world.birdAlive[0]);
    assertTrue(game.pools.bigBusy[0]);
    assertEquals(1, game.destroyedA);
    // Pushing the other three birds below H accounts for the whole wave: one destroyed, three out.
    // checkEscapes then closes wave 0 and zeroes both tallies.
    for (int i = 1; i < 4; i++) {
      game.world.action[i].setPosition(40, game.H + 1);
    }
    Phone.call(game, "checkEscapes");
    assertFalse(GameScreen.wavein[0]);
    assertEquals(0, game.destroyedA);
    assertEquals(0, game.escapedA);

    // Wave 4 brings shooter 0. One bullet takes its hp to 27. From 3, another bullet kills it,
    // clears enemySpawned[0] and adds 50, so score goes from 10 to 60.
    Phone.call(game, "spawnWave", 4, 4);
    AnimatedSprite shooter = game.world.alloweditem[0];
    shooter.setPosition(60, 40);
    shoot(game, shooter);
    assertEquals(27, game.world.shooterHp[0]);
    game.world.shooterHp[0] = 3;
    shoot(game, shooter);
    assertFalse(game.world.enemySpawned[0]);
    assertEquals(60, game.score);

    // The wave 7 shielded sprite keeps its shield after the first bullet. The second drops the
    // shield and adds 20, so score goes from 60 to 80.
    Phone.call(game, "spawnWave", 7, 4);
    game.world.bossEffectSprite.setPosition(100, 40);
    shoot(game, game.world.bossEffectSprite);
    assertTrue(game.world.shielded);
    shoot(game, game.world.bossEffectSprite);
    assertFalse(game.world.shielded);
    assertEquals(80, game.score);
  }

  /**
   * Puts player bullet 0 six pixels right of and four pixels below the target's corner, then sets
   * safe[0] so that checkHits(0) tests it. The hit assertions show that a hit clears safe[0].
   */
  private static void shoot(GameScreen game, AnimatedSprite target) throws Exception {
    game.pools.tile[0].setPosition(target.getPosX() + 6, target.getPosY() + 4);
    game.pools.safe[0] = true;
    Phone.call(game, "checkHits", 0);
  }

  @Test
  public void bodyContactAndRammingCostLife() throws Exception {
    GameScreen game = Phone.stopped(midlet, 1);
    AnimatedSprite player = game.world.player;
    player.setPosition(70, 140);
    Phone.call(game, "spawnWave", 1, 4);
    // The wave 1 enemy at (78,150) overlaps the player at (70,140). Ramming kills it for 10
    // points, counts it in destroyedB and costs life, down to 45.
    game.world.action[0].setPosition(78, 150);
    Phone.call(game, "checkPlayerHits");
    assertFalse(game.world.enemyAlive[0]);
    assertEquals(1, game.destroyedB);
    assertEquals(10, game.score);
    assertEquals(45, game.world.life);

    Phone.call(game, "spawnWave", 5, 4);
    // Shooter 1 of wave 5 at (70,130) touches the player from above. Life drops to 40 and the
    // shooter's hp to 20, the shooter stays spawned, and the player is pushed down to y 160.
    game.world.alloweditem[1].setPosition(70, 130);
    Phone.call(game, "checkPlayerHits");
    assertEquals(40, game.world.life);
    assertEquals(20, game.world.shooterHp[1]);
    assertEquals(160, player.getPosY());
    assertTrue(game.world.enemySpawned[1]);

    // The shooter is moved far off so it cannot hit again. Touching the shielded wave 7 sprite
    // then drops the shield, costs life down to 35 and adds 10, so score goes from 10 to 20.
    game.world.alloweditem[1].setPosition(-100, -100);
    Phone.call(game, "spawnWave", 7, 4);
    game.world.bossEffectSprite.setPosition(80, 170);
    Phone.call(game, "checkPlayerHits");
    assertFalse(game.world.shielded);
    assertEquals(35, game.world.life);
    assertEquals(20, game.score);
  }

  @Test
  public void eachWeaponChargesAtItsRateAndFiresItsOwnAttack() throws Exception {
    // weapon, charge frames, charged sprite x and y offset from the player, its width.
    int[][] weapons = {{1, 18, 12, 10, 9}, {2, 51, 8, 10, 16}, {3, 18, 8, 10, 18}, {4, 26, 0, -2, 32}};
    for (int[] w : weapons) {
      GameScreen game = Phone.stopped(midlet, 1);
      AnimatedSprite player = game.world.player;
      AnimatedSprite charged = game.world.chargeSprite;
      player.setPosition(70, 140);
      Phone.call(game, "selectWeapon", w[0]);
      assertEquals(w[0], game.world.weapon);
      assertEquals(w[4], charged.getWidth());
      game.charging = true;
      int frames = 0;
      // Each weapon charges in a fresh game. The loop counts updateCharge calls until shooting
      // turns on, so weapon 2 needs 51 frames and weapon 4 needs 26.
      while (!game.shooting) {
        Phone.call(game, "updateCharge");
        frames++;
      }
      assertEquals("weapon " + w[0], w[1], frames);
      // Once charged, the sprite sits at the player's (70,140) plus the table's offsets, so
      // weapons 1 to 3 start at y 150.
      assertEquals(70 + w[2], charged.getPosX());
      assertEquals(140 + w[3], charged.getPosY());
      // One updateChargedShot flies weapons 1 and 3 up to y 143 and weapon 2 to 142. Weapon 4
      // stays at 138, and winding tick back 10 below chargeStartTick ends its shot.
      Phone.call(game, "updateChargedShot");
      if (w[0] == 4) {
        assertEquals(138, charged.getPosY());
        GameScreen.tick = game.chargeStartTick - 10;
        Phone.call(game, "updateChargedShot");
        assertFalse(game.shooting);
      } else {
        assertEquals(w[0] == 2 ? 142 : 143, charged.getPosY());
      }
      if (w[0] == 2) {
        // A second step grows weapon 2's sprite to 24 high.
        Phone.call(game, "updateChargedShot");
        assertEquals(24, charged.getHeight());
      }
    }
    GameScreen game = Phone.stopped(midlet, 1);
    Phone.call(game, "spawnWave", 0, 4);
    game.shooting = true;
    // A charged shot held at (44,-22) hits wave 0's first bird through checkPlayerHits, for 10
    // points.
    game.world.chargeSprite.setPosition(44, -22);
    Phone.call(game, "checkPlayerHits");
    assertFalse(game.world.birdAlive[0]);
    assertEquals(10, game.score);

    // With weapon 4 and powerUnlocked[0] set, the charged sprite at (70,70) cancels enemy shot
    // way[0] at (80,80) and parks it at x -20. It also absorbs aimed shot key[0] at (75,75).
    Phone.call(game, "selectWeapon", 4);
    game.world.powerUnlocked[0] = true;
    game.pools.unlocked[0] = true;
    game.pools.way[0].setPosition(80, 80);
    game.world.chargeSprite.setPosition(70, 70);
    Phone.call(game, "updateEnemyShots");
    assertFalse(game.pools.unlocked[0]);
    assertEquals(-20, game.pools.way[0].getPosX());
    game.pools.used[0] = true;
    game.pools.key[0].setPosition(75, 75);
    Phone.call(game, "updateEnemyShots");
    assertFalse(game.pools.used[0]);
  }

  @Test
  public void stageTwoShootersBurstTheirOwnShotsAndLeaveAndRowsAimOnlyFromAFreeSlot()
      throws Exception {
    // wave, shooter.
    int[][] shooters = {{5, 1}, {6, 2}};
    for (int[] s : shooters) {
      GameScreen game = Phone.stopped(midlet, 2);
      Phone.call(game, "spawnWaveAlt", s[0], 4);
      // Waves 5 and 6 bring shooters 1 and 2. Up to 60 frames of updateStageB let each one finish
      // entering, and the bound stops the loop if a shooter never does.
      for (int frame = 0; frame < 60 && game.enemyEntering[s[1]]; frame++) {
        Phone.call(game, "updateStageB");
      }
      // Setting tick two before the shooter's bulletTimers entry makes the next frame put a shot
      // in way[0], which then moves 5 up on each updateEnemyShots.
      GameScreen.tick = game.world.bulletTimers[s[1]] - 2;
      Phone.call(game, "updateStageB");
      int y = game.pools.way[0].getPosY();
      Phone.call(game, "updateEnemyShots");
      assertEquals("shooter " + s[1], y - 5, game.pools.way[0].getPosY());
      // Lowering tick further lets checkEscapes, within 60 calls, take the shooter off the field.
      GameScreen.tick -= 2;
      for (int frame = 0; frame < 60 && game.world.enemySpawned[s[1]]; frame++) {
        Phone.call(game, "checkEscapes");
      }
      assertFalse("shooter " + s[1], game.world.enemySpawned[s[1]]);
    }
    // Only wave 1 runs here, with enemy 0 alive at (28,48), while aimed slot 0 already holds a
    // shot at (50,50). updateStageB must leave that busy shot where it is.
    GameScreen game = Phone.stopped(midlet, 2);
    Arrays.fill(GameScreen.wavein, false);
    GameScreen.wavein[1] = true;
    game.world.enemyAlive[0] = true;
    game.world.action[0].setPosition(28, 48);
    game.pools.used[0] = true;
    game.pools.key[0].setPosition(50, 50);
    Phone.call(game, "updateStageB");
    assertEquals(50, game.pools.key[0].getPosX());
  }

  @Test
  public void touchingAPickupSwitchesWeaponAndALostOneFreesTheNext() throws Exception {
    GameScreen game = Phone.stopped(midlet, 1);
    game.world.player.setPosition(70, 140);
    game.world.bonusPending = true;
    game.bonusActive = true;
    game.bonusType = 4;
    // A pending type 4 bonus at (78,130) over the player at (70,140) is taken on the next
    // updateFrame. The weapon becomes 4 with its 32-wide charge sprite, and both bonus flags
    // clear.
    game.world.effectSprite.setPosition(78, 130);
    Phone.call(game, "updateFrame");
    assertEquals(4, game.world.weapon);
    assertEquals(32, game.world.chargeSprite.getWidth());
    assertFalse(game.bonusActive);
    assertFalse(game.world.bonusPending);

    game.world.bonusPending = true;
    game.bonusActive = true;
    game.bonusType = 2;
    // A type 2 bonus at H-1, the bottom edge, is lost rather than taken. The weapon stays 4, yet
    // both flags still clear.
    game.world.effectSprite.setPosition(10, game.H - 1);
    Phone.call(game, "updateFrame");
    assertEquals(4, game.world.weapon);
    assertFalse(game.bonusActive);
    assertFalse(game.world.bonusPending);
  }

  @Test
  public void theBossLosesHealthToShotsAndItsDefeatEndsTheStage() throws Exception {
    GameScreen game = Phone.stopped(midlet, 3);
    AnimatedSprite boss = game.boss;
    game.bossFight = true;
    boss.setPosition(64, 40);
    // A bullet at (80,60) inside the boss at (64,40) takes bossHealth to 248 and frees the bullet.
    // A charged shot at the boss's x plus 10 then takes one more point, down to 247.
    game.pools.tile[0].setPosition(80, 60);
    game.pools.safe[0] = true;
    Phone.call(game, "updateBossFight");
    assertEquals(248, game.bossHealth);
    assertFalse(game.pools.safe[0]);
    game.shooting = true;
    game.world.chargeSprite.setPosition(boss.getPosX() + 10, 60);
    Phone.call(game, "updateBossFight");
    assertEquals(247, game.bossHealth);

    // At zero health the boss is defeated and the fight stops. Up to 60 further updateBossFight
    // calls play out the defeat until bossDefeated clears, leaving finaleCount at 9 and the ending
    // StoryCanvas shown.
    game.bossHealth = 0;
    Phone.call(game, "updateBossFight");
    assertTrue(game.bossDefeated);
    assertFalse(game.bossFight);
    for (int frame = 0; frame < 60 && game.bossDefeated; frame++) {
      Phone.call(game, "updateBossFight");
    }
    assertFalse(game.bossDefeated);
    assertEquals(9, game.finaleCount);
    assertTrue(Phone.shown(midlet, StoryCanvas.class).ending);
  }

  @Test
  public void theBestScoreIsKeptFromTheFirstGameOnAndOnlyABetterOneReplacesIt() throws Exception {
    // Deleting the store named source starts the test with no saved score; the exception thrown
    // when the store does not exist is ignored.
    try {
      RecordStore.deleteRecordStore("source");
    } catch (Exception none) {
    }
    GameScreen game = Phone.stopped(midlet, 1);
    // Each pair is a game's score and the best score expected after recordScore. 300 is kept, 200
    // does not replace it, 450 does, and the store holds exactly one record throughout.
    int[][] games = {{300, 300}, {200, 300}, {450, 450}};
    for (int[] g : games) {
      game.score = g[0];
      Phone.call(game, "recordScore");
      HighScoreStore store = new HighScoreStore();
      store.open();
      assertEquals(1, store.getRecordCount());
      assertEquals(g[1], store.loadScore());
      store.close();
    }
  }
}
