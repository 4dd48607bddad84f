/*
 * Loads sprite frames from packed binary resources and holds the player's animation and movement
 * state for the play area. Each image is read by loadImage at a byte offset into a resource file,
 * where a four-byte big-endian length comes before the encoded image bytes. The constructor fills
 * the frame arrays and wraps them in AnimatedSprite objects for the player, four enemies, three
 * bullet sprites and the effect sprites. Boss, shooter and item images are loaded later, on
 * demand. Each call to update advances the player's animation counter and steps the player using
 * the four direction flags and the weapon speed setting.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// 游戏世界 加载角色图片并处理玩家移动
public final class GameWorld {
	public int life;
	// 鸟类动画帧图片
	Image[] birdFlyFrames = new Image[3];
	Image[] birdDiveFrames = new Image[3];
	Image[] birdHitFrames = new Image[3];
	Image[] birdIdleFrames = new Image[3];
	// 敌人图片
	Image[] enemyFrames = new Image[2];
	Image bulletImage = null;
	Image[] enemyHitFrames = new Image[2];
	// 道具图片
	Image coinImage = null;
	Image heartImage = null;
	Image bombImage = null;
	Image gemImage = null;
	// 移动方向
	boolean moveRight = false;
	boolean moveLeft = false;
	boolean moveUp = false;
	boolean moveDown = false;
	// 移动速度档位 1或3每次移动3像素 2每次移动2像素 4每次移动4像素
	int weapon = 1;
	boolean[] birdAlive = { false, false, false, false };
	boolean[] enemyAlive = { false, false, false, false };
	boolean[] itemCollected = { false, false, false, false };
	boolean[] bulletFired = { false, false, false, false };
	boolean[] enemySpawned = { false, false, false };
	boolean[] powerUnlocked = { false, false, false, false };

	// 动画帧计数
	int frameCounter = 0;
	public int areaWidth;
	public int areaHeight;
	public int moveTick = 0;
	// 动画角色
	game.AnimatedSprite player;
	game.AnimatedSprite chargeSprite;
	boolean bonusPending = false;
	game.AnimatedSprite effectSprite;
	// 4 个敌人精灵
	game.AnimatedSprite[] action = new game.AnimatedSprite[4];
	int[] enemy_strength = { 6, 6, 6, 6 };
	game.AnimatedSprite[] alloweditem = new game.AnimatedSprite[3];
	int[] bulletTimers = { 0, 0, 0 };
	int[] shooterHp = { 26, 26, 26 };
	game.AnimatedSprite bossEffectSprite;
	int shieldedHp = 4;
	boolean shielded = false;

	int[] aimStepX = { 0, 0, 0, 0 };
	int[] aimStepY = { 0, 0, 0, 0 };
 
	// 构造函数 初始化图片 动画角色
	public GameWorld(int unusedFirst, int unusedSecond, int width, int height) {
		Image effectImage = null;
		this.areaWidth = width;
		this.areaHeight = height;
		try {
			// 从资源文件加载各类图片
			this.birdFlyFrames[0] = this.loadImage("bird.bin", 3158);
			this.birdFlyFrames[1] = this.loadImage("bird.bin", 2871);
			this.birdFlyFrames[2] = this.loadImage("bird.bin", 2581);
			this.birdDiveFrames[0] = this.loadImage("bird.bin", 2247);
			this.birdDiveFrames[1] = this.loadImage("bird.bin", 1891);
			this.birdDiveFrames[2] = this.loadImage("bird.bin", 1520);
			this.birdHitFrames[0] = this.loadImage("bird.bin", 1210);
			this.birdHitFrames[1] = this.loadImage("bird.bin", 884);
			this.birdHitFrames[2] = this.loadImage("bird.bin", 550);
			this.birdIdleFrames[0] = this.loadImage("bird.bin", 274);
			this.birdIdleFrames[1] = this.loadImage("bird.bin", 0);
			this.birdIdleFrames[2] = this.loadImage("bird.bin", 3430);
			// 敌人
			this.enemyFrames[0] = this.loadImage("enemy.bin", 1170);
			this.enemyFrames[1] = this.loadImage("enemy.bin", 933);
			this.bulletImage = this.loadImage("enemy.bin", 2107);
			// 道具
			this.coinImage = this.loadImage("item.bin", 913);
			this.heartImage = this.loadImage("item.bin", 158);
			this.bombImage = this.loadImage("item.bin", 711);
			this.gemImage = this.loadImage("item.bin", 3062);
			effectImage = this.loadImage("item.bin", 2440);
			this.enemyHitFrames[0] = this.loadImage("enemy.bin", 688);
			this.enemyHitFrames[1] = this.loadImage("enemy.bin", 445);
		} catch (Exception e) {
		}
		// 初始化动画精灵
		this.player = new game.AnimatedSprite(this.birdFlyFrames, 32, 32);
		this.effectSprite = new game.AnimatedSprite(effectImage, 16, 16);
		this.chargeSprite = new game.AnimatedSprite(this.coinImage, 9, 16);
		// One index counter is reused for both loops. The four enemy sprites share the same two
		// frame images, and each of the three bullet sprites takes the whole bullet image.
		byte index = 0;
		// 创建 4 个敌人
		while (index < 4) {
			this.action[index] = new game.AnimatedSprite(this.enemyFrames, 16, 16);
			++index;
		}
		// 受击精灵
		this.bossEffectSprite = new game.AnimatedSprite(this.enemyHitFrames, 16, 16);
		index = 0;
		// 子弹精灵
		while (index < 3) {
			this.alloweditem[index] = new game.AnimatedSprite(this.bulletImage, 32, 32);
			++index;
		}
	}

	// 角色动画和位置
	public final void update() {
		// frameCounter 为 2 时播放下一帧
		if (this.frameCounter == 2) {
			this.player.nextFrame();
		}
		// frameCounter 为 6 时播放下一帧并重新计数
		if (this.frameCounter == 6) {
			this.player.nextFrame();
			this.frameCounter = 0;
		}
		// moveTick 为 1 时按方向和速度移动玩家 不超出区域边界
		if (this.moveTick == 1) {
			// weapon 为 1 或 3 时每次移动 3 像素
			if (this.weapon == 1 || this.weapon == 3) {
				// 向右移动
				if (this.player.getPosX() < this.areaWidth - 32 && this.moveRight) {
					this.player.moveBy(3, 0);
				}
				// 向左移动
				if (this.player.getPosX() > 0 && this.moveLeft) {
					this.player.moveBy(-3, 0);
				}
				// 向上移动
				if (this.player.getPosY() > 0 && this.moveUp) {
					this.player.moveBy(0, -3);
				}
				// 向下移动
				if (this.player.getPosY() < this.areaHeight - 45 && this.moveDown) {
					this.player.moveBy(0, 3);
				}
			}
			// weapon 为 2 时每次移动 2 像素
			if (this.weapon == 2) {
				if (this.player.getPosX() < this.areaWidth - 32 && this.moveRight) {
					this.player.moveBy(2, 0);
				}
				if (this.player.getPosX() > 0 && this.moveLeft) {
					this.player.moveBy(-2, 0);
				}
				if (this.player.getPosY() > 0 && this.moveUp) {
					this.player.moveBy(0, -2);
				}
				if (this.player.getPosY() < this.areaHeight - 45 && this.moveDown) {
					this.player.moveBy(0, 2);
				}
			}
			// weapon 为 4 时每次移动 4 像素
			if (this.weapon == 4) {
				if (this.player.getPosX() < this.areaWidth - 32 && this.moveRight) {
					this.player.moveBy(4, 0);
				}
				if (this.player.getPosX() > 0 && this.moveLeft) {
					this.player.moveBy(-4, 0);
				}
				if (this.player.getPosY() > 0 && this.moveUp) {
					this.player.moveBy(0, -4);
				}
				if (this.player.getPosY() < this.areaHeight - 45 && this.moveDown) {
					this.player.moveBy(0, 4);
				}
			}
			// moveTick is reset and incremented in the same call, so after the first update it is
			// always 1 here and the player moves every update. A weapon other than 1 to 4 moves
			// nothing.
			this.moveTick = 0;
		}
		this.moveTick++;
		this.frameCounter++;
	}

	// 创建并返回一个 48 * 48 的精灵
	public final game.AnimatedSprite getBossSprite() {
		game.AnimatedSprite sprite = null;
		System.gc(); // 垃圾回收 清内存

		try {
			Image image = this.loadImage("enemy.bin", 0);
			// 帧大小为 48 * 48
			sprite = new game.AnimatedSprite(image, 48, 48);
		} catch (Exception e) {
		}

		return sprite;
	}

	// 创建并返回一个两帧的敌人精灵
	public final game.AnimatedSprite loadShooterSprite() {
		game.AnimatedSprite sprite = null;
		System.gc();

		try {
			Image[] frames = new Image[2];
			// 创建一个包含两个元素的动画帧图像数组
			frames[0] = this.loadImage("enemy.bin", 1765);
			frames[1] = this.loadImage("enemy.bin", 1419);
			// 帧大小为 32 * 32
			sprite = new game.AnimatedSprite(frames, 32, 32);
		} catch (Exception e) {
		}

		return sprite;
	}

	// 返回道具图像 不同的道具加载item.bin文件中的不同偏移地址处的数据
	public final Image getItemImage(int type) {
		Image image = null;

		if (type == 2) {
			try {
				image = this.loadImage("item.bin", 3782);
			} catch (Exception e) {
			}
		}

		if (type == 3) {
			try {
				image = this.loadImage("item.bin", 3578);
			} catch (Exception e) {
			}
		}

		if (type == 4) {
			try {
				image = this.loadImage("item.bin", 3357);
			} catch (Exception e) {
			}
		}

		return image;
	}

	// 从资源文件加载图片
	private Image loadImage(String name, int offset) {
		byte[] data;

		try {
			DataInputStream stream = new DataInputStream(
					this.getClass().getResourceAsStream("/" + name));
			stream.skipBytes(offset);
			// 读取图片长度 并创建字节数组
			// The & 255 turns each signed read into 0..255 before shifting.
			int length = (stream.read() & 255) << 24 | (stream.read() & 255) << 16
					| (stream.read() & 255) << 8 | stream.read() & 255;
			data = new byte[length];
			// 读取图像数据到 byte 数组
			stream.readFully(data);
			stream.close();
			System.gc();
		} catch (Exception e) {
			System.gc();
			return null;
		}
		// 使用字节数组创建图像并返回
		return Image.createImage(data, 0, data.length);
	}
}
