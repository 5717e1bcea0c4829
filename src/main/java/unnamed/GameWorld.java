/*
 * Holds the state of one play screen and runs it frame by frame. The constructor builds the tile
 * sets, sprite sheet, player and a pool of sprites. The TileSet and SpriteSheet constructors read
 * in sequence from the shared resource stream, so their order decides which data each one gets.
 * startLevel then loads the map, level data and enemies for the chosen level. Each frame the host
 * calls update, which moves the player, advances or culls pooled sprites and scrolls the map, and
 * then paintGame, which draws everything. A pausable millisecond timer feeds the level-4 score.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld {

	public static int tileSize = 16;

	public int level;
	private Image[] images;

	public int phase = 0;

	public TileSet backgroundTiles;
	public TileSet spriteTiles;
	public TileSet hudTiles;
	public TileMap tileMap;
	public SpriteSheet spriteSheet;

	public Level levelData;
	public Enemies enemies;

	public GameCanvas2 host;
	public Actor player;

	public int lives = 0;
	public int points = 0;
	public int elapsed = 0;
	public int weaponLevel = 0;
	public int[] colors = new int[] { 0x00FF00, 0x006600, 0xFFFF00, 0xFF6600, 0xFF0000, 0x660000, 0xFF0000, 0x660000 };

	public boolean newRecord = false;

	public int selected = -1;

	public String text = "摔死啦 被发现啦被击毙 被炸身亡触雷身亡";

	public int startAngle = 0;

	/**
	 * Adds this level's timer reading to elapsed. Only level 4 computes finalScore; the saved
	 * value is overwritten only when the new score beats it, and the save data is then written
	 * out.
	 */
	public void completeLevel() {
		host.levelDoneSound.playOnce();
		elapsed += elapsedTime();
		// calc finish points
		if (level == 4) {
			// elapsed is in milliseconds, so 250000 ms gives 20000 - 2500 = 17500 before points
			// are added.
			finalScore = 20000 - (elapsed / 100);
			finalScore += points;
			int bestScore = host.saveData.readValue(1074069505, level);
			newRecord = false;
			if (finalScore > bestScore) {
				host.saveData.writeValue(finalScore, 1074069505, level);
				newRecord = true;
			}
			host.saveData.save();
		}

		lives++;
		host.setNextState(5);
	}

	public int finalScore = 0;

	public int baseY = 0;

	private int animTicks;
	private int animFrame;
	private boolean showHelp = false;

	private void allocateSprites() {
		spriteX = new int[maxSprites];
		spriteY = new int[maxSprites];
		spriteType = new byte[maxSprites];
		spriteDx = new short[maxSprites];
		spriteDy = new short[maxSprites];
		// One bit per slot: 128 slots need 16 bytes, and one extra byte is allocated.
		spriteActive = new byte[1 + (maxSprites / 8)];
		spriteAux = new byte[maxSprites];
	}

	/**
	 * resetLevel may start the timer for level 4, but startTimer followed by pauseTimer always
	 * leaves the clock frozen at zero until resumeTimer runs.
	 */
	public void startLevel(int l) {
		level = l;
		resetLevel();
		startTimer();
		pauseTimer();
	}

	private void resetLevel() {
		startAngle = 0;

		if (level == 4) {
			startAngle = 180;
			startTimer();
		}

		selected = -1;
		phase = 0;

		// The old level objects are dropped and collected before the new ones are built, so both
		// sets are never held at once.
		tileMap = null;
		levelData = null;
		enemies = null;
		System.gc();

		// Each level uses a pair of resource indexes, the map at 2(level-1) and the level data at
		// the next index; level 3 reads 4 and 5.
		tileMap = new TileMap(backgroundTiles, 0 + ((level - 1) << 1));
		levelData = new Level(this, 1 + ((level - 1) << 1));
		enemies = new Enemies(this);

		// Level 3 gives 30, and level 4 gives 60.
		baseY = (level >> 1) * 30;
		int item;
		int index;
		// Item (1,0) locates the goal cell and item (0,0) the player start. Cell coordinates are
		// in tiles; the shift by 4 converts them to 16-pixel map coordinates.
		item = levelData.findItem(1, 0);
		index = levelData.findByCellId(item);
		goalX = levelData.cellX[index];
		goalY = levelData.cellY[index];

		targetEnemy = levelData.sectionOne[0];
		item = levelData.findItem(0, 0);
		index = levelData.findByCellId(item);
		player.posX = levelData.cellX[index] << 4;
		player.posY = levelData.cellY[index] << 4;
		player.setDirection(0);
		// Puts the start cell 4 tiles in from the top-left of the view, then lifts the map 32
		// pixels.
		tileMap.scrollTo(levelData.cellX[index] - 4, levelData.cellY[index] - 4);
		tileMap.pixelOffsetY = -32;
	}

	public int goalX = 0;
	public int goalY = 0;
	public int targetEnemy = 0;

	public void restart() {
		lives = 2;
		points = 0;
	}

	public void paintGame(Graphics g) {
		int colorHUD; // hud text color
		int colorMenu = 0xFFFF88; // help line and soft key color
		tileMap.draw(g);
		drawSprites(g);
		enemies.render(g);
		player.draw(g);

		// draw top and bottom HUD bars
		colorHUD = 0xFFFFFF;
		// Black bars cover the top and bottom 16 pixel rows, drawn after the world so they hide
		// it.
		g.setColor(0x000000);
		g.fillRect(0, (GameCanvas.screenHeight - 16), GameCanvas.screenWidth, 16);
		g.fillRect(0, 0, GameCanvas.screenWidth, 16);

		hudTiles.drawTile(g, 4, 0, 0, 2);

		g.setColor(colorHUD);
		// A negative lives count is shown as 0.
		if (lives > 0) {
			g.drawString("" + lives, 22, 4, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString("0", 22, 4, Graphics.TOP | Graphics.LEFT);
		}

		g.drawString("分数:" + points, GameCanvas.screenWidth - 6, 4, Graphics.TOP | Graphics.RIGHT);

		// draw scrolling help lines or soft key labels
		if (showHelp) {
			// The help line advances once every 17 frames and wraps at helpText.lineCount.
			animTicks++;
			if (animTicks > 16) {
				animTicks = 0;
				animFrame += 1;
				animFrame = animFrame % host.helpText.lineCount;
			}
			g.setColor(colorMenu);
			host.helpText.drawLine(g, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - (16 - 2)),
					Graphics.TOP | Graphics.HCENTER, animFrame);
		} else {
			host.drawLeftSoftKey(g, "菜单", colorMenu);
			host.drawRightSoftKey(g, "帮助", colorMenu);
		}
	}

	public void handleCommand(int keyAction) {

		switch (keyAction) {
			case Canvas.KEY_STAR:
				completeLevel();
				level = 4;
				break;
			case Canvas.KEY_POUND:
				completeLevel();
				break;
			case -6:
				pauseTimer();
				host.setNextState(20);
				break;
			case -7:
				showHelp = !showHelp;
				animFrame = 0;
				animTicks = 0;
				break;
		}
	}

	public void update() {
		// update game logic
		player.update(host.getHeldKey());
		player.checkFooting();
		moveSprites();
		followPlayer();
	}

	/**
	 * Even levels scroll down 4 px while the player is in states 2 to 4 above screen y 96. On
	 * those levels, reaching the bottom bar sets state 11. Odd levels ease the player's screen y
	 * toward 96. Horizontally, dx1 is the goal's screen x. At 0 the player is clamped on screen. A
	 * negative value scrolls back to 0. A positive value pulls the player toward x 28, unless
	 * direction is 2.
	 */
	private void followPlayer() {
		// scroll the tile map to follow the player
		int dx2;
		int dx1 = tileMap.tileToScreenX(goalX);
		int dx = tileMap.pixelToScreenX(player.posX);
		int dy = tileMap.pixelToScreenY(player.posY);

		boolean evenLevel = ((level & 1) == 0);

		if (evenLevel) {
			switch (player.state) {
				case 2:
				case 3:
				case 4:
					if (dy < 96) {
						tileMap.scrollVertical(4);
					}
					break;
				default:
			}

			int py = tileMap.pixelToScreenY(player.posY);
			if ((py >= (GameCanvas.screenHeight - 16)) && (player.state != 11)) {
				player.setState(11, 0);
			}
		} else {
			// Within 4 px it snaps exactly, so dy 98 scrolls by -2; dy 120 steps by -4.
			if (Math.abs(dy - 96) < 4) {
				tileMap.scrollVertical(96 - dy);
			} else if (dy < 96) {
				tileMap.scrollVertical(4);
			} else {
				tileMap.scrollVertical(-4);
			}

		}

		if (dx1 == 0) {
			if (dx > GameCanvas.screenWidth) {
				player.posX -= dx - GameCanvas.screenWidth;
			}
			if (dx < 0) {
				player.posX -= dx;
			}
		} else if (dx1 < 0) {
			tileMap.scrollHorizontal(-dx1);

		} else {
			if ((dx) > 100) {
				tileMap.scrollHorizontal(-2);
			} else if (dx < (0)) {
				player.posX -= dx;
			}
			dx2 = tileMap.pixelToScreenX(player.posX);
			if (player.direction == 2) {
				return;
			}
			// A player right of x 28 is scrolled back, at most 10 px per frame.
			if (Math.abs((dx2 - 28)) < 10) {
				if ((28 - dx2) < 0) {
					tileMap.scrollHorizontal((28 - dx2));
				}
			} else if (dx2 > 28) {
				tileMap.scrollHorizontal(-10);
			}
		}
	}

	/** Start time used in elapsed time calculations. */
	public long timerStart;

	private long pauseTime;
	private boolean paused = false;

	public void startTimer() {
		timerStart = System.currentTimeMillis();
		pauseTime = timerStart;
		paused = false;
	}

	public void pauseTimer() {
		if (paused) {
			return;
		}
		pauseTime = System.currentTimeMillis();
		paused = true;
	}

	public void resumeTimer() {
		if (paused) {
			// timerStart moves forward by the paused span. Started at 1000, paused at 4000 and
			// resumed at 9000, it becomes 6000, so elapsedTime reads 3000.
			timerStart = System.currentTimeMillis() - (pauseTime - timerStart);
			paused = false;
		}
	}

	public long elapsedTime() {
		if (paused) {
			return pauseTime - timerStart;
		} else {
			return System.currentTimeMillis() - timerStart;
		}
	}

	public static int maxSprites = 128;
	public int[] spriteX;
	public int[] spriteY;
	public byte[] spriteType;
	public short[] spriteDx;
	public short[] spriteDy;
	public byte[] spriteActive;
	public byte[] spriteAux;

	public static void clearBits(byte[] bits) {
		int total = bits.length;
		for (int i = 0; i < total; i++) {
			bits[i] = 0;
		}
	}

	public static void fillBits(byte[] bits) {
		int total = bits.length;
		for (int i = 0; i < total; i++) {
			bits[i] |= 255;
		}
	}

	public static boolean isBitClear(byte[] bits, int index) {
		// Bit i lives in byte i>>3 at position i&7, so index 10 tests mask 4 of byte 1.
		return ((bits[index >> 3] & (1 << (index & 7))) == 0);
	}

	public static void clearBit(byte[] bits, int index) {
		bits[index >> 3] &= ~(1 << (index & 7));
	}

	public static void setBit(byte[] bits, int index) {
		bits[index >> 3] |= (1 << (index & 7));
	}

	private void drawSprites(Graphics g) {

		int offsetX = tileMap.pixelToScreenX(0);
		int offsetY = tileMap.pixelToScreenY(0);

		int total = 0;

		for (int i = 0; i < maxSprites; i++) {
			if (spriteType[i] > 0) {
				total++;
				int x;
				int y;
				// Positions are fixed point with 10 fractional bits; shifting gives map pixels,
				// which are then offset to screen space.
				x = offsetX + (spriteX[i] >> 10);
				y = offsetY + (spriteY[i] >> 10);

				// Types 1 to 4 select images 0 to 3. A non-positive dx draws with host.mirrored.
				host.directGraphics.drawImage(images[spriteType[i] - 1], x, y, Graphics.VCENTER | Graphics.HCENTER,
						(spriteDx[i] > 0 ? 0 : host.mirrored));

			}
		}
	}

	private void moveSprites() {
		// sprites leaving the screen are removed
		int offsetX = tileMap.pixelToScreenX(0);
		int offsetY = tileMap.pixelToScreenY(0);
		int pos;
		byte savedType;

		for (int i = 0; i < maxSprites; i++) {
			if (spriteType[i] > 0) {
				savedType = spriteType[i];
				// The type is cleared first and restored only if the sprite is still on screen, so
				// leaving the view frees the slot.
				spriteType[i] = 0;
				pos = offsetX + (spriteX[i] >> 10);
				// x may lie up to 16 px outside the width; otherwise pos becomes -17 so the height
				// test below fails.
				pos = pos >= -16 && pos <= GameCanvas.screenWidth + 16 ? offsetY + (spriteY[i] >> 10) : -17;
				if (pos >= 0 && pos <= GameCanvas.screenHeight) {
					spriteX[i] += spriteDx[i];
					spriteY[i] += spriteDy[i];

					spriteType[i] = savedType;
				}
			}
		}
	}

	/**
	 * Returns the first free slot, or -1 when all 128 are taken. x and y are pixels stored as
	 * fixed point; dx and dy are added unshifted each frame, so 1024 means one pixel per frame.
	 */
	public int spawnSprite(int x, int y, int dx, int dy, int type, boolean active) {
		// find first available slot, or -1 for none available
		int index;
		index = 0;
		for (int i = 0; i < maxSprites; i++) {
			if (spriteType[i] <= 0) {
				index = i;
				break;
			}
			index = -1;
		}
		if (index == -1) {
			return -1;
		}

		spriteX[index] = x << 10;
		spriteY[index] = y << 10;
		spriteDx[index] = (short) dx;
		spriteDy[index] = (short) dy;
		spriteType[index] = (byte) type;

		if (active) {
			setBit(spriteActive, index);
		} else {
			clearBit(spriteActive, index);
		}

		return index;
	}

	/**
	 * Edges are inclusive, so a point exactly at mX+mW still counts as inside.
	 */
	public static boolean overlaps(int pX, int pY, int mX, int mY, int mW, int mH) {
		if (pX < mX) {
			return false;
		}
		if (pY < mY) {
			return false;
		}
		if (pX > mX + mW) {
			return false;
		}
		if (pY > mY + mH) {
			return false;
		}

		return true;

	}

	public GameWorld(GameCanvas2 host) {
		this.host = host;

		Enemies.loadTables();

		spriteTiles = new TileSet();
		spriteTiles.setTransparent(spriteTiles.transparent);

		spriteSheet = new SpriteSheet(spriteTiles);

		player = new Actor(this);
		backgroundTiles = new TileSet();

		hudTiles = new TileSet();
		hudTiles.setTransparent(hudTiles.transparent);

		TileMap.loadBlob();
		allocateSprites();

		images = new Image[4];
		for (int i = 0; i < images.length; i++) {
			images[i] = GameCanvas2.loadImage("/s" + i + ".png");
		}

	}
}
