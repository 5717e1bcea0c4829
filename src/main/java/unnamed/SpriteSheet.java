package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteSheet {

	private TileSet tileSet;

	public byte[] frameWidths;
	public byte[] frameHeights;

	public SpriteSheet(TileSet tileSet) {
		this.tileSet = tileSet;

		// sprite data is read from the current resource stream
		DataInputStream spritesIn = GameCanvas2.resourceStream;
		try {
			spriteCount = spritesIn.readShort();
			// spriteCount << 5 is 32 bytes per sprite, enough for 8 parts of 4 bytes.
			spriteData = new byte[spriteCount << 5]; // 32 bytes per sprite
			frameWidths = new byte[spriteCount];
			frameHeights = new byte[spriteCount];

			spritesIn.readFully(spriteData);
			spritesIn.readFully(frameWidths);
			spritesIn.readFully(frameHeights);
		} catch (Exception ex) {
		}
	}

	/** Up to 8 parts per sprite, 4 bytes each: tile, x, y, rotation and flip flags. */
	private byte[] spriteData;

	public void drawSprite(Graphics g, int x, int y, int mode, int spriteIndex) {
		int pixelOffset = 0;
		if (mode == DirectGraphics.FLIP_HORIZONTAL) {
			pixelOffset = frameWidths[spriteIndex];
		}

		int spriteCount = 8;

		int byteIn = spriteIndex << 5;
		for (int i = 0; i < spriteCount; i++) {
			// a negative x offset ends the part list
			if (spriteData[byteIn + 1] < 0) {
				break;
			}
			byte byteOut = spriteData[byteIn + 3];
			// Low nibble counts quarter turns, for example 3 gives 270 degrees; the high nibble is
			// shifted up into the DirectGraphics flip flag bits.
			int flag = (byteOut & 0xF) * 90;
			flag = ((byteOut & 240) << 8) + flag;
			int dx = spriteData[byteIn + 1];
			int dy = spriteData[byteIn + 2];
			if (mode == DirectGraphics.FLIP_HORIZONTAL) {
				// Mirrors each part around the frame's own width, and the 16 accounts for the tile
				// width, so parts keep their layout when flipped.
				dx = pixelOffset - dx - 16 + x;
				flag = flag ^ DirectGraphics.FLIP_HORIZONTAL;
			} else {
				dx = dx + x;
			}
			dy = dy + y;
			tileSet.drawTile(g, dx, dy, flag, spriteData[byteIn]);
			byteIn = byteIn + 4;
		}
	}

	public int spriteCount;

}
