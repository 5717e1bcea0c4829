package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class TileSet {

	/** 16-entry color table for each tile. */
	private short[] colorTable;
	/** Packed 4-bit color indexes, 128 bytes per pixel block. */
	private byte[] pixelData;

	/** Offset to each pixel data block. Shorts, multiply by 128 to get offset. */
	private short[] tileOffsets;
	public int tileCount;
	public int pageCount; // count of 128-byte pixel blocks

	private int currentPage = -1;
	/** Buffer for drawing one tile at a time. */
	public short[] pixelBuffer = new short[256];

	public short transparent = -78;

	public TileSet(String resName, int offset) {
		GameCanvas2.seekResource(resName, offset);

		readPages(GameCanvas2.resourceStream);
		readTileTable(GameCanvas2.resourceStream);

		GameCanvas2.closeResource();
	}

	/**
	 * Reads from whatever resource is already open in GameCanvas2 and leaves it open, so these
	 * constructors must run in file order.
	 */
	public TileSet() {
		readPages(GameCanvas2.resourceStream);
		readTileTable(GameCanvas2.resourceStream);

	}

	public void setTransparent(short transparent) {
		// replace all indices that use the transparent color
		// with non-transparent index 0
		this.transparent = transparent;
		int size = colorTable.length;
		for (int i = 0; i < size; i++) {
			if (colorTable[i] == transparent) {
				colorTable[i] = 0;
			}
		}
	}

	/** Reads the color table and pixel block offset of each tile. */
	private void readTileTable(DataInputStream resIn) {
		int i;
		int j;
		int row;

		try {
			tileCount = resIn.readUnsignedShort();
			colorTable = new short[tileCount * 16]; // 16 colors per tile
			tileOffsets = new short[tileCount];

			row = 0;

			for (i = 0; i < tileCount; i++) {
				tileOffsets[i] = resIn.readShort();
				for (j = 0; j < 16; j++) {
					colorTable[row] = resIn.readShort();
					row++;
				}
			}

		} catch (Exception ex) {
		}
	}

	private void readPages(DataInputStream resIn) {
		try {
			pageCount = resIn.readUnsignedShort();
			// pageCount << 7 is pageCount * 128, so 3 pages need 384 bytes.
			pixelData = new byte[pageCount << 7];

			resIn.readFully(pixelData);
		} catch (Exception ex) {
		}

	}

	/**
	 * Decodes the 4-bit pixels of a tile into colors from its color table.
	 * 
	 * @param page Tile to decode
	 * @param tileBuffer Pixel array of 256 entries to fill
	 */
	public void decodePage(int page, short[] tileBuffer) {
		int pageBase;
		int tableBase;
		int i;
		int j;
		int rowBase;
		int varOut;
		int value;

		// Skips decoding when this page is asked for again; currentPage is never updated here, so
		// the cache never hits.
		if (currentPage == page) {
			return;
		}

		if (page < 0) {
			return;
		}
		// Uses > rather than >=, so page == tileCount passes this check and indexes one past
		// tileOffsets.
		if (page > tileCount) {
			return;
		}
		if (tileBuffer == null) {
			return;
		}
		if (tileBuffer.length != 256) {
			return;
		}

		// Block index times 128 bytes gives the byte offset of this tile's 16x16 pixels at 4 bits
		// each.
		pageBase = tileOffsets[page] << 7;
		tableBase = (page << 4); // 16 colors per tile
		varOut = 0;

		for (i = 0; i < 16; i++) {
			rowBase = pageBase + (i << 3); // 8 bytes per row

			for (j = 0; j < 16; j = j + 2) {
				// High nibble is the left pixel of each pair; the mask clears sign bits that the
				// shift leaves on a negative byte.
				value = (pixelData[rowBase + (j >> 1)] >>> 4) & 0xF;
				tileBuffer[varOut] = colorTable[tableBase + value];
				varOut++;
				value = pixelData[rowBase + (j >> 1)] & 0xF;
				tileBuffer[varOut] = colorTable[tableBase + value];
				varOut++;
			}
		}
	}

	public void selectPage(int page) {
		decodePage(page, pixelBuffer);
	}

	public void drawTile(Graphics g, int x, int y, int manipulation, int page) {
		selectPage(page);

		DirectGraphics gfxDirect = DirectUtils.getDirectGraphics(g);
		// Format 4444 means the shorts hold 4-bit alpha, red, green and blue; the 16 is the scan
		// length of one row.
		gfxDirect.drawPixels(pixelBuffer, true, 0, 16, x, y, 16, 16, manipulation, 4444);
	}

}
