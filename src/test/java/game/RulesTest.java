/*
 * Checks the game's own helper classes one at a time: save data, text wrapping, resource loading,
 * tile decoding, map scrolling, a level's switch chain, sprite slots, the clock and overlap. Each
 * test creates objects or calls methods through GameDriver's reflection, inside the emulator's
 * class loader. The class setup starts the MIDlet once, and all tests share its running world and
 * static fields. No method order is set, so each test reads only what the setup or the test itself
 * put in place.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, through the game's own classes in the running MIDlet, which waits at
 * its title while they run.
 */
public class RulesTest {

	@BeforeClass
	public static void startTheGameAndLevelOne() {
		start();
		assertTrue(waitState(0, 200));
		// Loading level 1 here gives the tests that read "game" a world with level 1's data and
		// tile map, such as the switch at (17, 7).
		call(at("game"), "startLevel", 1);
	}

	static int readValue(Object save, int type, int index) {
		return (Integer) call(save, "readValue", type, index);
	}

	@Test
	public void saveDataKeepsLittleEndianValuesOfEachWidthWithinItsTwentyOneBytes() {
		Object save = create("unnamed.SaveData");
		// The top bits of the type give the width in bytes and the low bits the offset, so a value
		// lands at offset + index × width. Here that is 5 + 3 × 2 = 11, with the low byte 0x45
		// first and 0x23 next, and the 1 of 0x12345 is dropped.
		int twoBytesAt5 = 2 << 28 | 5;
		call(save, "writeValue", 0x12345, twoBytesAt5, 3);
		byte[] data = (byte[]) get(save, "data");
		assertEquals(0x45, data[11] & 255);
		assertEquals(0x23, data[12] & 255);
		assertEquals(0x2345, readValue(save, twoBytesAt5, 3));
		// Bit 31 of the type is not part of the width.
		assertEquals(0x2345, readValue(save, 0x80000000 | twoBytesAt5, 3));
		// A four-byte value comes back as a signed int, but a one-byte 0xFF comes back as 255.
		call(save, "writeValue", -2, 4 << 28 | 13, 0);
		assertEquals(-2, readValue(save, 4 << 28 | 13, 0));
		call(save, "writeValue", 0xFF, 1 << 28, 0);
		assertEquals(255, readValue(save, 1 << 28, 0));
		// Past byte 20 nothing is written and 0 is read; a value running off the end keeps what fits.
		call(save, "writeValue", 7, 1 << 28 | 20, 1);
		// Offset 20 + index 1 × 1 = 21 lies past the last byte.
		assertEquals(0, readValue(save, 1 << 28 | 20, 1));
		// Only bytes 19 and 20 are stored (0x44, 0x33), and the read fills the missing bytes with
		// zeros.
		call(save, "writeValue", 0x11223344, 4 << 28 | 19, 0);
		assertEquals(0x3344, readValue(save, 4 << 28 | 19, 0));
		assertEquals(21, data.length);
		// The new SaveData reads back what save wrote, so its constructor must load from the
		// record store.
		call(save, "save");
		Object loaded = create("unnamed.SaveData");
		assertEquals(0x2345, readValue(loaded, twoBytesAt5, 3));
		assertEquals(0x3344, readValue(loaded, 4 << 28 | 19, 0));
	}

	@Test
	public void wrappedTextSplitsALineIntoRowsNarrowerThanTheWidthWithNothingLost() throws IOException {
		String line = "站到开关上会改变地形。拾取道具可以升级武器。ABCDEFG";
		byte[] utf8 = line.getBytes("UTF-8");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header load expects. The byte length and the character length differ, because each
		// of the Chinese characters takes three UTF-8 bytes.
		out.writeByte(1);
		out.write(new byte[7]);
		out.writeInt(utf8.length);
		out.writeByte(0);
		out.writeInt(line.length());
		out.write(utf8);
		Object text = create("unnamed.WrappedText");
		call(text, "load", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		Object font = at("font");
		// After wrapLine, entry 0 holds the row count, and entries 1 onward hold the end index of
		// each row.
		int[] breaks = new int[64];
		// From one character wide to the width of an instructions page.
		for (int width = 20; width <= 110; width++) {
			call(text, "wrapLine", 0, breaks, width, font);
			int start = 0;
			// Each row must be non-empty and measure narrower than the width. The last end must be
			// the line's length, so no character is dropped or repeated.
			for (int row = 1; row <= breaks[0]; row++) {
				assertTrue(width + " px, row " + row, breaks[row] > start);
				assertTrue((Integer) call(font, "substringWidth", line, start, breaks[row] - start) < width);
				start = breaks[row];
			}
			assertEquals(width + " px", line.length(), start);
		}
	}

	/** A stream that hands out a few bytes a read, as a phone's stream out of a jar may. */
	static DataInputStream trickle(byte[] data) {
		// Bulk reads are capped at 5 bytes. A loader that read a table with one read call, rather
		// than readFully's loop, would get part of it.
		return new DataInputStream(new ByteArrayInputStream(data) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 5));
			}
		});
	}

	@Test
	public void loadersReadWholeTablesFromAStreamThatHandsOutAFewBytesARead() throws IOException {
		// The sounds' and the world's tables, read in a row from /b1 as the game does.
		Class<?> screen = gameClass("unnamed.GameCanvas2");
		// Copies /b1 from its start to its end through the canvas class's static stream, so the
		// same bytes can be fed back slowly.
		call(screen, "openResource", "/b1");
		call(screen, "seekResource", "/b1", 0);
		DataInputStream in = (DataInputStream) get(screen, "resourceStream");
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			pack.write(b);
		}
		call(screen, "closeResource");
		call(screen, "openResource", "/b0");
		Class<?> enemies = gameClass("unnamed.Enemies");
		// Cloned because the loaders may write into this same static array. The check then
		// compares against the level's values.
		byte[] facing = ((byte[]) get(enemies, "facing")).clone();
		byte[] blob = (byte[]) get(gameClass("unnamed.TileMap"), "blob");
		set(screen, "resourceStream", trickle(pack.toByteArray()));
		for (int i = 0; i < 5; i++) {
			create("unnamed.SoundPlayer");
		}
		Object world = create("unnamed.GameWorld", get(canvas(), "controller"));
		set(screen, "resourceStream", null);
		assertArrayEquals(facing, (byte[]) get(enemies, "facing"));
		assertArrayEquals((byte[]) at("game.spriteTiles.pixelData"), (byte[]) get(get(world, "spriteTiles"), "pixelData"));
		assertArrayEquals((byte[]) at("game.spriteSheet.frameHeights"), (byte[]) get(get(world, "spriteSheet"), "frameHeights"));
		assertArrayEquals((byte[]) at("game.player.stateModes"), (byte[]) get(get(world, "player"), "stateModes"));
		assertArrayEquals((short[]) at("game.hudTiles.colorTable"), (short[]) get(get(world, "hudTiles"), "colorTable"));
		assertArrayEquals(blob, (byte[]) get(gameClass("unnamed.TileMap"), "blob"));
	}

	@Test
	public void tileSetDecodesFourBitPixelsLeftNibbleFirstThroughEachTilesColours() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// One page of 128 bytes, two 4-bit pixels per byte, gives 256 pixels, 16 to a row. That is
		// why byte 8 starts row 1.
		out.writeShort(1);
		byte[] page = new byte[128];
		page[0] = 0x12;
		page[8] = (byte) 0xF5;
		out.write(page);
		out.writeShort(1);
		out.writeShort(0);
		for (int colour = 0; colour < 16; colour++) {
			// Colour i is 0xF000 | i, except colour 5, which is -78.
			out.writeShort(colour == 5 ? -78 : 0xF000 | colour);
		}
		Class<?> screen = gameClass("unnamed.GameCanvas2");
		set(screen, "resourceStream", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		Object tiles = create("unnamed.TileSet");
		set(screen, "resourceStream", null);
		short[] pixels = new short[256];
		call(tiles, "decodePage", 0, pixels);
		// Byte 0x12 gives pixel 0 colour 1 and pixel 1 colour 2, high nibble first. Byte 0xF5
		// gives pixels 16 and 17 colours 15 and 5.
		assertEquals((short) 0xF001, pixels[0]);
		assertEquals((short) 0xF002, pixels[1]);
		assertEquals((short) 0xF000, pixels[2]);
		assertEquals((short) 0xF00F, pixels[16]);
		assertEquals(-78, pixels[17]);
		// The transparent colour becomes colour 0, which has no alpha.
		call(tiles, "setTransparent", (short) -78);
		call(tiles, "decodePage", 0, pixels);
		assertEquals(0, pixels[17]);
	}

	@Test
	public void tileMapScrollsWithinTheMapAndRedrawsAChangedTile() {
		Object map = create("unnamed.TileMap", at("game.backgroundTiles"), 0);
		assertEquals(48, get(map, "mapWidth"));
		// Both offsets are clamped to the largest the 48-tile map allows, 38 and 2.
		call(map, "scrollTo", 100, 100);
		assertEquals(38, get(map, "mapOffsetX"));
		assertEquals(2, get(map, "mapOffsetY"));
		call(map, "scrollTo", 0, 0);
		call(map, "scrollHorizontal", -40);
		// A negative scroll moves the view right. The view's left edge is mapOffsetX × 16 −
		// pixelOffsetX, here 16 + 24 = 40.
		assertEquals(1, get(map, "mapOffsetX"));
		assertEquals(-24, get(map, "pixelOffsetX"));
		call(map, "scrollHorizontal", 30);
		// 0 × 16 + 10 = 10, which is 40 − 30.
		assertEquals(0, get(map, "mapOffsetX"));
		assertEquals(-10, get(map, "pixelOffsetX"));
		call(map, "scrollVertical", -40);
		assertEquals(1, get(map, "mapOffsetY"));
		assertEquals(16 - 24, call(map, "pixelToScreenY", 16));
		call(map, "scrollTo", 38, 2);
		call(map, "scrollHorizontal", -40);
		// At the right end the view stops at 38 × 16 + 32 = 640. Add the 128-pixel screen the
		// driver sets, and it ends at 768 = 48 × 16.
		assertEquals(38, get(map, "mapOffsetX"));
		assertEquals(-32, get(map, "pixelOffsetX"));
		// The barrier tile at (21, 5) sits at (16, 80) of the ring buffer once in view.
		call(map, "scrollTo", 16, 2);
		Object view = get(gameClass("unnamed.TileMap"), "viewImage");
		int[] pixel = new int[1];
		call(view, "getRGB", pixel, 0, 1, 16 + 4, 80 + 4, 1, 1);
		assertEquals(0x666699, pixel[0] & 0xFFFFFF);
		// Setting a tile redraws its cell of the view image, so the same pixel changes colour.
		call(map, "setTile", 21, 5, (byte) 0, (byte) 0);
		assertEquals(0, call(map, "getTile", 21, 5));
		call(view, "getRGB", pixel, 0, 1, 16 + 4, 80 + 4, 1, 1);
		assertEquals(0x88CCFF, pixel[0] & 0xFFFFFF);
		// Column 48 is outside the map, so nothing is stored, and getTile gives −1 there and at
		// −1.
		call(map, "setTile", 48, 5, (byte) 1, (byte) 0);
		assertEquals(-1, call(map, "getTile", 48, 5));
		assertEquals(-1, call(map, "getTile", -1, 0));
	}

	@Test
	public void levelFindsItsItemsAndCellsAndRunsASwitchsChainOfTileChanges() {
		Object level = at("game.levelData");
		assertEquals(0, call(level, "findItem", 0, 0));
		assertEquals(-1, call(level, "findItem", 9, 0));
		int goal = (Integer) call(level, "findByCellId", 1);
		assertEquals(38, ((byte[]) get(level, "cellX"))[goal]);
		// (3, 7) is level 1's start cell.
		assertEquals(0, call(level, "findCell", 3, 7, 0));
		assertEquals(-1, call(level, "findCell", 3, 7, 1));
		int item = (Integer) call(level, "findItem", 3, 0);
		Object map = at("game.tileMap");
		assertEquals(5, call(map, "getTile", 21, 6));
		// Running item 3's chain changes the switch at (17, 7) to 4 and clears column 21 from row
		// 4 to row 6. Row 3 keeps its 5.
		call(level, "updateCell", item);
		assertEquals(4, call(map, "getTile", 17, 7));
		for (int y = 4; y <= 6; y++) {
			assertEquals(0, call(map, "getTile", 21, y));
		}
		assertEquals(5, call(map, "getTile", 21, 3));
		assertEquals(-1, call(level, "getCellValue", item + 3));
	}

	@Test
	public void gameWorldTakesTheFirstFreeSpriteSlotUntilNoneIsLeft() {
		Object world = at("game");
		byte[] types = (byte[]) at("game.spriteType");
		assertEquals(0, call(world, "spawnSprite", 3, 4, 5, 6, 1, true));
		assertEquals(1, call(world, "spawnSprite", 3, 4, 5, 6, 2, false));
		// Positions are stored shifted left by 10: 3 becomes 3072.
		assertEquals(3 << 10, ((int[]) at("game.spriteX"))[0]);
		assertFalse(PlayTest.isBitClear(at("game.spriteActive"), 0));
		// The last argument decides whether the active bit is set.
		assertTrue(PlayTest.isBitClear(at("game.spriteActive"), 1));
		types[0] = 0;
		// A slot counts as free once its type is 0, so slot 0 is taken again before any slot past
		// 1.
		assertEquals(0, call(world, "spawnSprite", 3, 4, 5, 6, 1, true));
		for (int i = 2; i < 128; i++) {
			assertEquals(i, call(world, "spawnSprite", 0, 0, 0, 0, 1, true));
		}
		// All 128 slots are full.
		assertEquals(-1, call(world, "spawnSprite", 0, 0, 0, 0, 1, true));
		// Empties the world's live type array, so the running game is not left with no free slot.
		java.util.Arrays.fill(types, (byte) 0);
	}

	@Test
	public void gameWorldsClockLeavesOutPausedTime() throws InterruptedException {
		Object world = at("game");
		call(world, "startTimer");
		Thread.sleep(50);
		call(world, "pauseTimer");
		long paused = (Long) call(world, "elapsedTime");
		assertTrue(paused >= 50);
		Thread.sleep(200);
		assertEquals(paused, call(world, "elapsedTime"));
		call(world, "resumeTimer");
		// The 200 ms spent paused are not counted.
		assertTrue((Long) call(world, "elapsedTime") < paused + 100);
	}

	@Test
	public void overlapCountsTheEdgesAsInside() {
		Class<?> world = gameClass("unnamed.GameWorld");
		// With the box at (10, 20), 5 by 5, x runs from 10 to 15 and y from 20 to 25, both ends
		// included. (15, 25) is the far corner and counts as inside, x 16 is one past the edge,
		// and y 19 is one above it.
		assertTrue((Boolean) call(world, "overlaps", 10, 20, 10, 20, 5, 5));
		assertTrue((Boolean) call(world, "overlaps", 15, 25, 10, 20, 5, 5));
		assertFalse((Boolean) call(world, "overlaps", 16, 25, 10, 20, 5, 5));
		assertFalse((Boolean) call(world, "overlaps", 15, 19, 10, 20, 5, 5));
	}
}
