/*
 * Full-screen canvas that draws the story screens: a scrolling intro, a game-over box, a scrolling
 * ending and a level victory message. Each show method loads its background image, sets one mode
 * flag and clears the others. startThread then runs a loop that repaints every 50 ms and advances
 * scrollY while scrolling is true. The loop ends once every flag is false. No show method resets
 * scrollY or tick.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryCanvas extends Canvas implements Runnable {
	protected Image screenImage;
	protected Image menuImage;
	protected boolean gameOver = false;
	protected boolean intro = false;
	protected boolean ending = false;
	protected boolean victory = false;
	protected boolean scrolling = true;
	protected int frame = 0;
	protected int tick;
	protected int scrollY;
	protected int width;
	protected int height;
	protected int levelId;
	protected int life;
	protected int weapon;
	protected int score;
	MainMidlet midlet;

	// 初始化界面宽度 高度 全屏模式等
	public StoryCanvas(MainMidlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.width = this.getWidth();
		this.height = this.getHeight();
	}

	// 启动刷新线程
	public final void startThread() {
		new Thread(this).start();
	}

	/**
	 * Clears the whole screen to black, then draws each screen whose flag is set. The show methods
	 * set only one flag at a time.
	 */
	protected final void paint(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.width, this.height);
		if (this.intro) {
			// Scrolling stops once the last line is 15 pixels above the top, when scrollY reaches
			// height + 215, 423 on a 208 pixel screen. A paint can come after scrollY has passed
			// that value, so any later one stops it too.
			if (this.height - this.scrollY + 200 <= -15) {
				this.scrolling = false;
			}

			if (this.scrolling) {
				graphics.drawImage(this.screenImage, 0, 0, 0);
				graphics.setColor(255, 255, 255);
				graphics.drawString("这是一场昆虫和鸟族争", 5, this.height - this.scrollY, 0);
				graphics.drawString("夺天空的战争，在数量", 5, this.height - this.scrollY + 20, 0);
				graphics.drawString("居于绝对优势的虫子面", 5, this.height - this.scrollY + 40, 0);
				graphics.drawString("前，鸟族一溃千里在最", 5, this.height - this.scrollY + 60, 0);
				graphics.drawString("后的关头，鸟族召唤出", 5, this.height - this.scrollY + 80, 0);
				graphics.drawString("了羽翼的守护神，向曾", 5, this.height - this.scrollY + 100, 0);
				graphics.drawString("经鸟族的圣地，如今虫", 5, this.height - this.scrollY + 120, 0);
				graphics.drawString("族盘踞的生命之树发起", 5, this.height - this.scrollY + 140, 0);
				graphics.drawString("冲击以期在生命之树的", 5, this.height - this.scrollY + 160, 0);
				graphics.drawString("精魂被完全榨干之前，", 5, this.height - this.scrollY + 180, 0);
				graphics.drawString("消灭虫族的首脑。", 5, this.height - this.scrollY + 200, 0);
				graphics.setColor(240, 100, 20);
				// The orange wedge bobs with frame, which run keeps between 1 and 5, so its top
				// moves from height - 15 to height - 11.
				graphics.fillArc(this.width - 20, this.height - 16 + this.frame, 20, 20, 60, 60);
			} else {
				// Drawn after the scroll ends or is skipped by a key press. width / 2 - 64 centres
				// an image 128 pixels wide.
				graphics.drawImage(this.menuImage, this.width / 2 - 64, 16, 0);
				graphics.setColor(255, 255, 255);
				graphics.drawString("象征着希望的守护神", 15, 155, 0);
				graphics.drawString("----诞生了", 70, 180, 0);
			}
		}

		if (this.gameOver) {
			// Scrolling stops once scrollY reaches height - 43, which is 165 on a 208 pixel
			// screen. Nothing drawn on this screen depends on scrollY.
			if (this.height - this.scrollY <= 43) {
				this.scrolling = false;
			}

			graphics.setColor(125, 25, 100);
			graphics.fillRect(0, 0, this.width, this.height);
			graphics.drawImage(this.screenImage, 0, 0, 0);
			graphics.setColor(254, 176, 48);
			graphics.fillRoundRect(this.width / 2 - 28, this.height / 2 - 15, 70, 30, 10, 10);
			graphics.setColor(0, 0, 0);
			graphics.drawString("游戏结束", this.width / 2 - 23, this.height / 2 - 10, 0);
		}

		if (this.ending) {
			graphics.drawImage(this.screenImage, 0, 0, 0);
			graphics.setColor(255, 255, 255);
			graphics.drawString("经过你英勇无畏的与敌人生死", 10, this.height - this.scrollY, 0);
			graphics.drawString("搏斗，终于在生命之树的精魂", 10, this.height - this.scrollY + 15, 0);
			graphics.drawString("被吸光之前消灭了敌人的首脑", 10, this.height - this.scrollY + 30, 0);
			// Leaves for the menu when the last line is 15 pixels above the top, from scrollY =
			// height + 45 on. Clearing the flags here also ends run().
			if (this.height - this.scrollY + 30 + 15 <= 0) {
				this.gameOver = this.ending = this.intro = false;
				System.gc();
				this.midlet.showMenu();
			}
		}

		if (this.victory) {
			graphics.drawImage(this.screenImage, this.width / 2 - 64, 24, 0);
			graphics.setColor(255, 255, 255);
			graphics.drawString("你成功的突破了敌人", 15, 155, 0);
			graphics.drawString("的防守", 15, 180, 0);
		}
	}

	/**
	 * Each pass requests a repaint and advances scrollY and tick only while scrolling is true.
	 * frame cycles through 1 to 5: at 5 it is reset to 0 and then incremented. The flags are
	 * checked at the top of each pass, so once they are cleared the thread stops, and the next
	 * screen needs a new startThread.
	 */
	public final void run() {
		while (this.intro || this.gameOver || this.ending || this.victory) {
			this.repaint();
			if (this.scrolling) {
				++this.tick;
				++this.scrollY;
			}

			if (this.frame == 5) {
				this.frame = 0;
			}

			++this.frame;

			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * 53 is Canvas.KEY_NUM5, and the two negative codes are handled the same way. Each branch
	 * clears every flag, so only one branch fires per press and run stops. In the intro, the first
	 * press only stops the scroll. A second press loads level 1 with 1, 1, 50 and 0, in the same
	 * argument order as the victory call.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
			if (this.intro) {
				if (this.scrolling) {
					this.scrolling = false;
				} else {
					this.victory = this.intro = this.gameOver = this.ending = false;
					this.midlet.loadLevel(1, 1, 50, 0);
				}
			}

			if (this.gameOver) {
				this.victory = this.intro = this.gameOver = this.ending = false;
				this.midlet.showMenu();
			}

			if (this.victory) {
				this.victory = this.intro = this.gameOver = this.ending = false;
				this.midlet.loadLevel(this.levelId, this.weapon, this.life, this.score);
			}
		}

	}

	public final void showGameOver() {
		try {
			this.screenImage = this.loadImage("story.bin", 18357);
		} catch (Exception e) {
		}

		this.gameOver = true;
		this.intro = this.ending = this.victory = false;
	}

	public final void showIntro() {
		try {
			this.screenImage = this.loadImage("story.bin", 9799);
			this.menuImage = this.loadImage("menu.bin", 14524);
		} catch (Exception e) {
		}

		this.scrolling = this.intro = true;
		this.gameOver = this.ending = this.victory = false;
	}

	public final void showEnding() {
		try {
			this.screenImage = this.loadImage("story.bin", 0);
		} catch (Exception e) {
		}

		this.ending = true;
		this.gameOver = this.intro = this.victory = false;
	}

	/**
	 * Stores the next level's values, which keyPressed passes to loadLevel when the player
	 * confirms.
	 */
	public final void showVictory(int levelId, int weapon, int life, int score) {
		try {
			this.screenImage = this.loadImage("menu.bin", 10534);
		} catch (Exception e) {
		}

		this.gameOver = this.intro = this.ending = false;
		this.victory = true;
		this.levelId = levelId;
		this.weapon = weapon;
		this.life = life;
		this.score = score;
	}

	// 加载游戏图片资源
	private Image loadImage(String where, int offset) {
		byte[] imageBytes;
		try {
			DataInputStream inputStream = new DataInputStream(
					this.getClass().getResourceAsStream("/" + where));
			inputStream.skipBytes(offset);
			int byte1 = (inputStream.read() & 255) << 24;
			int byte2 = byte1 | (inputStream.read() & 255) << 16;
			int byte3 = byte2 | (inputStream.read() & 255) << 8;
			int byte4 = byte3 | (inputStream.read() & 255);
			imageBytes = new byte[byte4];
			inputStream.readFully(imageBytes);
			inputStream.close();
			System.gc();
		} catch (Exception e) {
			System.gc();
			return null;
		}
		return Image.createImage(imageBytes, 0, imageBytes.length);
	}
}
