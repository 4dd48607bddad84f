/*
 * Tests the pieces GameScreen builds on, each on its own: GameWorld's player steps and frame
 * timing, AnimatedSprite's collision and frame wrap, Assets reading images out of the packed .bin
 * files, and CountdownTask lowering the static tick. The phone is booted once before all tests.
 */
import game.AnimatedSprite;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The parts the game rests on: player movement, sprites, the packed images and the countdown. */
public class PartsTest {
  @BeforeClass
  public static void phone() throws Exception {
    Phone.booted();
  }

  @Test
  public void playerMovesAtItsWeaponsSpeedAndStopsAtTheEdges() {
    // weapon, pixels a step.
    int[][] speeds = {{1, 3}, {2, 2}, {3, 3}, {4, 4}, {5, 0}};
    // Moving right and down, the first update leaves x at 80 and each of the next two adds the
    // weapon's step. Weapon 4 ends at (88,108), and weapon 5 does not move.
    for (int[] s : speeds) {
      GameWorld world = new GameWorld(0, 0, 176, 220);
      world.weapon = s[0];
      world.player.setPosition(80, 100);
      world.moveRight = true;
      world.moveDown = true;
      world.update();
      assertEquals(80, world.player.getPosX());
      world.update();
      world.update();
      assertEquals("weapon " + s[0], 80 + 2 * s[1], world.player.getPosX());
      assertEquals(100 + 2 * s[1], world.player.getPosY());
    }
    GameWorld world = new GameWorld(0, 0, 176, 220);
    world.update();
    // At (144,175) the player does not move right or down. From (1,0) going left and up, it ends
    // at x -2 with y still 0 after two updates.
    world.player.setPosition(144, 175);
    world.moveRight = true;
    world.moveDown = true;
    world.update();
    assertEquals(144, world.player.getPosX());
    assertEquals(175, world.player.getPosY());
    world.moveRight = world.moveDown = false;
    world.moveLeft = world.moveUp = true;
    world.player.setPosition(1, 0);
    world.update();
    world.update();
    assertEquals(-2, world.player.getPosX());
    assertEquals(0, world.player.getPosY());
  }

  @Test
  public void playerFramesAdvanceTwiceEverySixUpdatesAndWrap() {
    GameWorld world = new GameWorld(0, 0, 176, 220);
    // The table gives the frame after each of nine updates: it changes on the 3rd and 7th and
    // wraps from 2 to 0 on the 9th.
    int[] frameAfter = {0, 0, 1, 1, 1, 1, 2, 2, 0};
    for (int expected : frameAfter) {
      world.update();
      assertEquals(expected, world.player.getFrameIndex());
    }
  }

  @Test
  public void spritesCollideWithInsetsOverlapOnTouchAndWrapFrames() {
    // The image arrays hold nulls because only sizes matter. With the insets sprite's bounds
    // (2,3,5,4), the 10x10 sprite collides at y 16 and x 15 but not at y 17, x 16 or x -13.
    // overlaps counts plain touching: (0,17) and the corner at (20,20) overlap the 20x20 sprite,
    // and (21,0) does not.
    AnimatedSprite mover = new AnimatedSprite(new Image[3], 20, 20);
    AnimatedSprite other = new AnimatedSprite(new Image[1], 10, 10);
    AnimatedSprite insets = new AnimatedSprite(new Image[1], 0, 0);
    insets.setBounds(2, 3, 5, 4);
    other.setPosition(0, 16);
    assertTrue(mover.collidesWith(other, insets));
    other.setPosition(0, 17);
    assertFalse(mover.collidesWith(other, insets));
    assertTrue(mover.overlaps(other));
    other.setPosition(15, 0);
    assertTrue(mover.collidesWith(other, insets));
    other.setPosition(16, 0);
    assertFalse(mover.collidesWith(other, insets));
    other.setPosition(-13, 0);
    assertFalse(mover.collidesWith(other, insets));
    other.setPosition(20, 20);
    assertTrue(mover.overlaps(other));
    other.setPosition(21, 0);
    assertFalse(mover.overlaps(other));
    // Three frames wrap from 2 to 0. After a single 8x8 frame is swapped in and painted once,
    // nextFrame stays at 0.
    mover.nextFrame();
    mover.nextFrame();
    assertEquals(2, mover.getFrameIndex());
    mover.nextFrame();
    assertEquals(0, mover.getFrameIndex());
    mover.nextFrame();
    mover.nextFrame();
    mover.setFrames(Image.createImage(8, 8), 8, 8);
    mover.paint(Image.createImage(8, 8).getGraphics());
    mover.nextFrame();
    assertEquals(0, mover.getFrameIndex());
  }

  @Test
  public void packedImagesAreReadAtTheirOffsetAndAMissingFileGivesNull() throws Exception {
    // item.bin holds a 64x32 image at offset 4000 and one 8 wide at 3196, and level 1 takes the
    // 176x104 map. A missing file gives null, and level 4 matches no level, so mapImage stays
    // null.
    Assets assets = new Assets(1);
    Image flyer = assets.readResource("item.bin", 4000);
    assertEquals(64, flyer.getWidth());
    assertEquals(32, flyer.getHeight());
    Image shot = assets.readResource("item.bin", 3196);
    assertEquals(8, shot.getWidth());
    assertEquals(176, assets.mapImage.getWidth());
    assertEquals(104, assets.mapImage.getHeight());
    assertNull(assets.readResource("missing.bin", 0));
    assertNull(new Assets(4).mapImage);

    // A resource stream that skips and reads one byte a call, as jar streams may stop short.
    ClassLoader trickle = new ClassLoader(PartsTest.class.getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // This loader defines only these three classes, from their own class bytes, so their
        // getClass().getResourceAsStream calls come to it. Every other class, Image included,
        // still comes from the parent.
        if (!Arrays.asList("Assets", "GameWorld", "ItemSprites").contains(name)) {
          return super.loadClass(name, resolve);
        }
        Class<?> loaded = findLoadedClass(name);
        if (loaded != null) {
          return loaded;
        }
        try {
          byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
          return defineClass(name, code, 0, code.length);
        } catch (Exception e) {
          throw new ClassNotFoundException(name, e);
        }
      }

      @Override
      public InputStream getResourceAsStream(String name) {
        // Each read returns at most one byte and each skip moves at most one. Reading the packed
        // images this way still works only if the code loops until it has every byte it asked for.
        return new FilterInputStream(getParent().getResourceAsStream(name)) {
          @Override
          public int read(byte[] b, int off, int len) throws IOException {
            return super.read(b, off, Math.min(len, 1));
          }

          @Override
          public long skip(long n) throws IOException {
            return super.skip(Math.min(n, 1));
          }
        };
      }
    };
    // These objects belong to classes this loader defined, not to the test's own Assets or
    // GameWorld, so they are held as Object and their fields are read by name. Image is shared
    // with the parent, so the cast works.
    Object map = trickle.loadClass("Assets").getConstructor(int.class).newInstance(1);
    assertEquals(176, ((Image) field(map, "mapImage")).getWidth());
    Object world = trickle.loadClass("GameWorld")
        .getConstructor(int.class, int.class, int.class, int.class).newInstance(0, 0, 176, 220);
    assertEquals(32, ((Image[]) field(world, "birdFlyFrames"))[2].getWidth());
    Object pools = trickle.loadClass("ItemSprites").getConstructor().newInstance();
    assertEquals(8, ((Image) field(pools, "gfx")).getWidth());
  }

  private static Object field(Object owner, String name) throws Exception {
    // getDeclaredField finds only fields declared on the object's own class, and setAccessible
    // lets the test read them when they are private.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  @Test
  public void countdownTicksOnlyWhileRunning() {
    // run lowers the static GameScreen.tick by one while running is true, from 100 to 99, and
    // changes nothing once running is false.
    CountdownTask countdown = new CountdownTask();
    GameScreen.tick = 100;
    countdown.run();
    assertEquals(99, GameScreen.tick);
    countdown.running = false;
    countdown.run();
    assertEquals(99, GameScreen.tick);
  }
}
