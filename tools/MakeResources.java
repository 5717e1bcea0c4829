import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs /b0 and /b1 and its placeholder images into src/main/resources.
 * Run from the project folder: java tools/MakeResources.java
 *
 * A pack is one unsigned byte N, N big-endian ints (the offset of each entry, counted from the end
 * of this table), then the entries. The art is plain: every tile and image is one colour.
 */
public class MakeResources {

	/**
	 * A relative path, so it resolves against the working folder; run from elsewhere and the files
	 * land in the wrong place.
	 */
	static final File OUT = new File("src/main/resources");

	// Sprite numbers of the sprite sheet; 0 is empty and ends an entity.
	static final int EMPTY = 0, STAND = 1, WALK = 2, CROUCH = 3, JUMP = 4, DEAD = 5, RESPAWN = 6, PICKUP = 7,
			TRAP_ON = 10, TURRET = 11, BLAST = 12, BOSS = 13, BOSS_HIT = 14, FLYER = 15, EXIT = 16, BOSS_FIRE = 17,
			FLYER_FIRE = 18, TRAP_OFF = 19;

	// Background tiles: the map characters, their colours and cell kinds (0 solid, 1 open, 2 thin platform).
	static final String TILE_CHARS = ".#=SsBWo";
	/**
	 * TILE_COLOURS and TILE_KINDS are indexed like TILE_CHARS and must keep its length and order;
	 * 'o', index 7, is open and 0x335577.
	 */
	static final int[] TILE_COLOURS = { 0x88CCFF, 0x996633, 0xDDAA44, 0xCC0000, 0x00CC00, 0x666699, 0x555555, 0x335577 };
	static final int[] TILE_KINDS = { 1, 0, 2, 0, 0, 0, 0, 1 };

	public static void main(String[] args) throws IOException {
		// FileOutputStream cannot create missing folders, so the folder must exist before any pack
		// or image is written.
		OUT.mkdirs();
		writePack("b1", b1());
		// Entry order is the index the game reads. The empty entry still takes an offset slot, so
		// the entries after it keep their indices.
		writePack("b0", level1Map(), level1(), level2Map(), level2(), level3Map(), level3(), level4Map(), level4(),
				text("4/6 左右走 2 跳", "5 高跳 8 下蹲", "蹲在木板上可跳下", "1/3/7/9 斜向瞄准", "特工自动射击", "踩开关改变地形"),
				text("首领被消灭了，", "邦女郎获救。", "敌人的基地", "已被摧毁。", "任务完成！"),
				text("数字键控制特工：4、6键左右走，2键跳，5键高跳，8键下蹲。",
						"1、3、7、9键斜向瞄准，4、6键恢复平射。特工会自动射击。",
						"站到开关上会改变地形。拾取道具可以升级武器。",
						"消灭关底首领即可过关。左软键暂停，右软键显示帮助。"),
				new byte[0],
				text("邦女郎被绑架了，", "关在敌人基地里。", "特工奉命出发，", "穿过层层防线，", "把她救出来。"),
				menuTiles());
		image("logo1.png", 118, 60, 0x2244AA);
		image("logo2.png", 100, 24, 0xCC3333);
		image("s0.png", 6, 6, 0xFFFF00);
		image("s1.png", 8, 8, 0x00FFFF);
		image("s2.png", 8, 4, 0xFF6600);
		image("s3.png", 4, 8, 0x66FF33);
	}

	static void writePack(String name, byte[]... entries) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, name)));
		// Only the low 8 bits of the count are written, so a pack holds at most 255 entries.
		out.writeByte(entries.length);
		int offset = 0;
		for (byte[] entry : entries) {
			// Each offset is the sum of the lengths before it: the first entry is at 0, the second
			// at the first entry's length.
			out.writeInt(offset);
			offset += entry.length;
		}
		for (byte[] entry : entries) {
			out.write(entry);
		}
		out.close();
	}

	static void image(String name, int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, "png", new File(OUT, name));
	}

	/** A byte writer whose methods return it, so entries read as one expression. */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		Out b(int... values) throws IOException {
			for (int v : values) {
				writeByte(v);
			}
			return this;
		}

		Out s(int... values) throws IOException {
			for (int v : values) {
				writeShort(v);
			}
			return this;
		}

		Out i(int v) throws IOException {
			writeInt(v);
			return this;
		}

		byte[] bytes() {
			// DataOutputStream does not buffer, so the array holds every byte written so far.
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	/** ARGB 4444 of an opaque RGB colour. */
	static int argb4444(int rgb) {
		// Keeps the top four bits of each channel under an opaque alpha: 0x88CCFF gives 0xF8CF.
		return 0xF000 | (rgb >> 12 & 0xF00) | (rgb >> 8 & 0xF0) | (rgb >> 4 & 0xF);
	}

	/** A tile set of one-colour tiles: one page of zero pixels, and colour 0 of each tile. */
	static void tileSet(Out out, int[] colours) throws IOException {
		out.s(1).write(new byte[128]);
		out.s(colours.length);
		for (int colour : colours) {
			// Each tile is 34 bytes: a zero short, the colour, then 30 zero bytes. Pixels are all
			// zero, so the whole tile takes that colour.
			out.s(0, argb4444(colour)).write(new byte[30]);
		}
	}

	static byte[] menuTiles() throws IOException {
		int[] colours = new int[64];
		for (int i = 0; i < 64; i++) {
			int row = i / 8, column = i % 8;
			// Every channel stays below 0x100; row 7, column 7 gives 0x9C90F0.
			colours[i] = (0x10 + row * 0x14) << 16 | (0x20 + column * 0x10) << 8 | 0x80 + (row + column) * 0x08;
		}
		Out out = new Out();
		tileSet(out, colours);
		return out.bytes();
	}

	/** Texts: line count, 7 skipped bytes, byte length, a type and (start << 16 | length) a line, UTF-8. */
	static byte[] text(String... lines) throws IOException {
		// Lines are joined with no separator; the offsets below are all that split them.
		String all = String.join("", lines);
		byte[] utf8 = all.getBytes(StandardCharsets.UTF_8);
		Out out = new Out();
		// The line count is one byte, so a text has at most 255 lines.
		out.b(lines.length).write(new byte[7]);
		out.i(utf8.length);
		int start = 0;
		for (String line : lines) {
			// Start and length count UTF-16 chars, not UTF-8 bytes: "任务完成！" is 5 here but 15
			// bytes. Each must stay under 65536 to fit its half.
			out.b(0).i(start << 16 | line.length());
			start += line.length();
		}
		out.write(utf8);
		return out.bytes();
	}

	static byte[] b1() throws IOException {
		Out out = new Out();
		// Five tones for the menu, level-complete, game-over, button and effect players.
		for (int tone = 0; tone < 5; tone++) {
			// Each tone is 8 bytes: the int 4, then four bytes where only the last differs, 0x40
			// to 0x44.
			out.i(4).b(2, 0x4A, 0x3A, 0x40 + tone);
		}
		enemyTables(out);
		// Sprite tiles, one colour each.
		tileSet(out, new int[] { 0x000000, 0xFFCC99, 0x2255DD, 0x5599FF, 0x112288, 0x00DDDD, 0xFF0000, 0xEEEEEE,
				0xFFFF00, 0xFF9900, 0xFF00FF, 0xDD2222, 0x888888, 0xFFAA00, 0x8833AA, 0xFFFFFF, 0x226622, 0xFF88CC,
				0x880000, 0x99FF00, 0x444444 });
		spriteSheet(out);
		actorTables(out);
		tileSet(out, TILE_COLOURS);
		tileSet(out, new int[] { 0x000000, 0x000000, 0x2255DD });
		// One kind byte per map tile, in TILE_CHARS order.
		out.b(TILE_KINDS.length).b(TILE_KINDS);
		return out.bytes();
	}

	/** Sprites: parts of (tile, x, y, flags), up to 8, then each sprite's width and height. */
	static void spriteSheet(Out out) throws IOException {
		// The array index is the sprite number, so rows must follow the constants above.
		int[][] parts = {
				{}, // EMPTY
				{ 1, 0, 0, 2, 0, 16 }, { 1, 0, 0, 3, 0, 16 }, { 4, 0, 0 }, { 5, 0, 0, 5, 0, 16 }, { 6, 0, 0, 6, 0, 16 },
				{ 7, 0, 0, 7, 0, 16 }, { 8, 0, 0 }, { 9, 0, 0 }, { 10, 0, 0 }, { 11, 0, 0 }, { 12, 0, 0 }, { 13, 0, 0 },
				{ 14, 0, 0, 14, 16, 0, 14, 0, 16, 14, 16, 16 }, { 15, 0, 0, 15, 16, 0, 15, 0, 16, 15, 16, 16 },
				{ 16, 0, 0, 16, 16, 0 }, { 17, 0, 0, 17, 0, 16 }, { 18, 0, 0, 18, 16, 0, 18, 0, 16, 18, 16, 16 },
				{ 19, 0, 0, 19, 16, 0 }, { 20, 0, 0 } };
		out.s(parts.length);
		byte[] widths = new byte[parts.length];
		byte[] heights = new byte[parts.length];
		for (int sprite = 0; sprite < parts.length; sprite++) {
			int[] p = parts[sprite];
			for (int part = 0; part < 8; part++) {
				// A sprite takes at most 8 parts; any triple past the eighth is dropped.
				if (part * 3 < p.length) {
					out.b(p[part * 3], p[part * 3 + 1], p[part * 3 + 2], 0);
					// Size is the furthest part plus 16: BOSS_HIT, with parts at 0 and 16, is 32
					// by 32. EMPTY stays 0 by 0.
					widths[sprite] = (byte) Math.max(widths[sprite], p[part * 3 + 1] + 16);
					heights[sprite] = (byte) Math.max(heights[sprite], p[part * 3 + 2] + 16);
				} else {
					// An unused part is tile 0 at x -1.
					out.b(0, -1, 0, 0);
				}
			}
		}
		out.write(widths);
		out.write(heights);
	}

	// Player animation tables: 96 frame slots then 31 key moves, each (next state, frame rule, dx, dy, facing rule).
	static byte[] nextState = new byte[127], stateFlags = new byte[127], stateDx = new byte[127],
			stateDy = new byte[127], stateModes = new byte[127], frameTiles = new byte[96], frameDelays = new byte[96];

	/** Frame rules: SET n puts the frame at n, ADD n moves it on by n. Facing: 0 right, 2 left, 1 kept. */
	static final int SET = 0, ADD = 0x20, KEEP = 1, RIGHT = 0, LEFT = 2;

	static void step(int slot, int next, int rule, int dx, int dy, int mode) {
		nextState[slot] = (byte) next;
		stateFlags[slot] = (byte) rule;
		stateDx[slot] = (byte) dx;
		stateDy[slot] = (byte) dy;
		stateModes[slot] = (byte) mode;
	}

	static void frame(int slot, int sprite, int delay, int next, int rule, int dx, int dy) {
		frameTiles[slot] = (byte) sprite;
		frameDelays[slot] = (byte) delay;
		step(slot, next, rule, dx, dy, KEEP);
	}

	static void actorTables(Out out) throws IOException {
		// States: 2 stands (the frame is the keypad aim, 1 to 9 less one), 3 walks, 4 crouches, 5 falls
		// (frame 2 hoists, 1 moves on, 0 falls and lands), 6 jumps, 7 has landed, 8 is a running jump,
		// 9 a high jump, 10 falls in after a lost life, 11 falls off the screen, 12 waits at the start.
		int[] counts = { 1, 1, 9, 9, 2, 3, 2, 1, 1, 1, 1, 1, 1 };
		// Each state's first slot is the sum of earlier counts: state 5 starts at 22, and 33 of
		// the 96 slots are used.
		int[] firsts = new int[13];
		for (int state = 1; state < 13; state++) {
			firsts[state] = firsts[state - 1] + counts[state - 1];
		}
		// SET + 5 is the level aim (key 6 less one), the frame the 4 and 6 keys also choose.
		frame(0, STAND, 127, 2, SET + 5, 0, 0);
		frame(1, STAND, 127, 2, SET + 5, 0, 0);
		for (int aim = 0; aim < 9; aim++) {
			// Delay 127 with ADD 0 holds a standing aim; walk frames repeat every tick.
			frame(firsts[2] + aim, STAND, 127, 2, ADD, 0, 0);
			frame(firsts[3] + aim, WALK, 1, 2, ADD, 0, 0);
		}
		frame(firsts[4], CROUCH, 2, 4, SET + 1, 0, 0);
		frame(firsts[4] + 1, CROUCH, 15, 2, SET + 5, 0, 0);
		frame(firsts[5], JUMP, 127, 5, SET, 0, 4);
		frame(firsts[5] + 1, JUMP, 4, 5, SET, 2, 0);
		frame(firsts[5] + 2, JUMP, 4, 5, SET + 1, 1, -4);
		frame(firsts[6], JUMP, 127, 6, SET, 2, 4);
		frame(firsts[6] + 1, JUMP, 8, 6, SET, 2, -4);
		frame(firsts[7], STAND, 2, 2, SET + 5, 0, 0);
		frame(firsts[8], JUMP, 7, 5, SET + 1, 3, -4);
		frame(firsts[9], JUMP, 8, 5, SET, 0, -6);
		frame(firsts[10], RESPAWN, 127, 10, SET, 0, 4);
		frame(firsts[11], DEAD, 127, 11, SET, 0, 8);
		frame(firsts[12], STAND, 127, 12, SET, 0, 0);

		// Key moves: for each key 1 to 9, the states it works in and what it starts.
		byte[] keyStates = new byte[31], keyFrames = new byte[31], keyCounts = new byte[9], keyStarts = new byte[9];
		int move = 0;
		int[][] keys = {
				// key, next state, frame rule, dx, dy, facing; 2 in state 3 starts the running jump
				{ 1, 2, SET + 2, 0, 0, LEFT }, { 2, 6, SET + 1, 2, -4, KEEP }, { 3, 2, SET + 2, 0, 0, RIGHT },
				{ 4, 3, SET + 5, 2, 0, LEFT }, { 5, 9, SET, 0, -6, KEEP }, { 6, 3, SET + 5, 2, 0, RIGHT },
				{ 7, 2, SET + 8, 0, 0, LEFT }, { 8, 4, SET, 0, 0, KEEP }, { 9, 2, SET + 8, 0, 0, RIGHT } };
		for (int[] key : keys) {
			// Every key takes three moves, for states 2, 3 and 12, so key k starts at 3(k - 1);
			// key 5 starts at 12. Moves 27 to 30 stay zero.
			keyStarts[key[0] - 1] = (byte) move;
			for (int state : new int[] { 2, 3, 12 }) {
				keyStates[move] = (byte) state;
				keyFrames[move] = -1;
				if (key[0] == 2 && state == 3) {
					// Moves share the state tables from slot 96 on, after the frame slots.
					step(96 + move, 8, SET, 3, -4, KEEP);
				} else {
					step(96 + move, key[1], key[2], key[3], key[4], key[5]);
				}
				move++;
			}
			keyCounts[key[0] - 1] = 3;
		}

		for (int state = 0; state < 13; state++) {
			out.b(counts[state], firsts[state]);
		}
		out.write(frameTiles);
		out.write(frameDelays);
		byte[][] tables = { nextState, stateFlags, stateDx, stateDy, stateModes };
		for (byte[] table : tables) {
			// Only the 96 frame slots go here; the 31 move entries follow the key tables.
			out.write(table, 0, 96);
		}
		for (int key = 0; key < 9; key++) {
			out.b(keyCounts[key], keyStarts[key]);
		}
		out.write(keyStates);
		out.write(keyFrames);
		for (byte[] table : tables) {
			out.write(table, 96, 31);
		}
	}

	// Entity animation: 72 slots of (duration, sprite, next kind, frame rule, dx rule, dy, facing rule).
	static byte[] durations = new byte[72], sprites = new byte[72], nextKinds = new byte[73], frameRules = new byte[73],
			moveX = new byte[73], moveY = new byte[73], facing = new byte[73];
	static byte[] frameLimits = new byte[56];
	static short[] firstSlots = new short[56];
	static int slots;

	/** Facing rules: 1 kept, 4 turned round, 5 as the player, 7 towards the player. */
	static final int TURN = 4, AS_PLAYER = 5, TO_PLAYER = 7;

	/** Starts the animation of a row's kind at the next free slot. */
	static void kind(int row, int kind, int frames) {
		// Row and kind index a flat 7 by 8 table, so kind must be 0 to 7.
		firstSlots[row * 8 + kind] = (short) slots;
		frameLimits[row * 8 + kind] = (byte) frames;
	}

	static void anim(int duration, int sprite, int next, int rule, int dx, int dy, int face) {
		durations[slots] = (byte) duration;
		sprites[slots] = (byte) sprite;
		nextKinds[slots] = (byte) next;
		frameRules[slots] = (byte) rule;
		moveX[slots] = (byte) dx;
		moveY[slots] = (byte) dy;
		facing[slots] = (byte) face;
		// At most 72 calls fit the duration and sprite tables; the rows below use 43.
		slots++;
	}

	static void enemyTables(Out out) throws IOException {
		// Row 0: pickups, kind 1 to 3 is the weapon level; kind 4 is taken.
		for (int kind = 1; kind <= 3; kind++) {
			kind(0, kind, 1);
			// Weapon levels 1 to 3 use sprites 7 to 9, which is why TRAP_ON starts at 10.
			anim(127, PICKUP + kind - 1, kind, ADD, 0, 0, KEEP);
		}
		kind(0, 4, 2);
		anim(4, BLAST, 4, SET + 1, 0, 0, KEEP);
		// SET + 1 points at this same frame, so the empty sprite holds for good.
		anim(127, EMPTY, 4, SET + 1, 0, 0, KEEP);
		// Row 1: a trap that paces to and fro, harmful in kind 0, harmless in kind 1.
		for (int kind = 0; kind < 2; kind++) {
			kind(1, kind, 2);
			anim(20, kind == 0 ? TRAP_ON : TRAP_OFF, kind, SET + 1, 1, 0, KEEP);
			// Next kind 1 - kind swaps the trap between harmful and harmless each pass as it
			// turns.
			anim(1, kind == 0 ? TRAP_ON : TRAP_OFF, 1 - kind, SET, 0, 0, TURN);
		}
		// Row 3: the exit; kind 2 rises and is gone.
		kind(3, 0, 1);
		anim(127, EXIT, 0, ADD, 0, 0, KEEP);
		kind(3, 2, 2);
		anim(10, EXIT, 2, SET + 1, 0, -2, KEEP);
		anim(127, EMPTY, 2, SET + 1, 0, 0, KEEP);
		// Row 4: a turret; its frame is the direction it aims, kind 1 blows up.
		kind(4, 0, 9);
		for (int aim = 0; aim < 9; aim++) {
			anim(127, TURRET, 0, ADD, 0, 0, KEEP);
		}
		kind(4, 1, 2);
		anim(6, BLAST, 1, SET + 1, 0, 0, KEEP);
		anim(127, EMPTY, 1, SET + 1, 0, 0, KEEP);
		// Row 5: the guard; 0 waits, 3 fires, 4 steps towards the player, 5 hops, 6 steps away.
		kind(5, 0, 2);
		anim(12, BOSS, 0, SET + 1, 0, 0, TO_PLAYER);
		anim(12, BOSS, 0, SET, 0, 0, KEEP);
		kind(5, 1, 2);
		anim(8, BLAST, 1, SET + 1, 0, 0, KEEP);
		anim(127, EMPTY, 1, SET + 1, 0, 0, KEEP);
		kind(5, 2, 1);
		anim(4, BOSS_HIT, 0, SET, 0, 0, KEEP);
		kind(5, 3, 1);
		anim(3, BOSS_FIRE, 0, SET, 0, 0, TO_PLAYER);
		kind(5, 4, 1);
		anim(16, BOSS, 3, SET, 1, 0, TO_PLAYER);
		kind(5, 5, 2);
		anim(6, BOSS, 5, SET + 1, 0, -3, KEEP);
		anim(6, BOSS, 3, SET, 0, 3, KEEP);
		kind(5, 6, 1);
		anim(16, BOSS, 3, SET, 1, 0, AS_PLAYER);
		// Row 6: the flyer; 0 sweeps the screen, 3 fires, 1 falls and is gone.
		kind(6, 0, 1);
		anim(127, FLYER, 0, ADD, 2, 0, KEEP);
		kind(6, 3, 1);
		anim(12, FLYER_FIRE, 0, SET, 2, 0, KEEP);
		kind(6, 2, 1);
		anim(4, FLYER_FIRE, 0, SET, 0, 0, KEEP);
		kind(6, 1, 7);
		for (int fall = 0; fall < 6; fall++) {
			// Six frames of dy 4 drop it 24 over 18 ticks.
			anim(3, BLAST, 1, ADD + 1, 0, 4, KEEP);
		}
		// SET + 6 is this seventh frame itself, so the flyer stays gone.
		anim(127, EMPTY, 1, SET + 6, 0, 0, KEEP);

		// attack flags: shots hit rows 4 to 6
		int[] attackFlags = { 0, 0, 0, 0, 1, 1, 1 };
		for (int row = 0; row < 7; row++) {
			// Attack flag, two zero bytes, then the row number.
			out.b(attackFlags[row], 0, 0, row);
			out.write(frameLimits, row * 8, 8);
			for (int kind = 0; kind < 8; kind++) {
				out.s(firstSlots[row * 8 + kind]);
			}
			out.b(0).s(0, 0);
		}
		out.write(durations);
		out.write(sprites);
		byte[][] tables = { nextKinds, frameRules, moveX, moveY, facing };
		for (byte[] table : tables) {
			out.write(table, 0, 72);
		}
		// Three zero bytes separate the 72-slot tables from their one-byte tails.
		out.b(0, 0, 0);
		for (byte[] table : tables) {
			// Slot 72 is never filled, so each tail is 0.
			out.write(table, 72, 1);
		}
	}

	/** A map: height, width, a tile id a cell from the rows of TILE_CHARS, then zero flags. */
	static byte[] map(String... rows) throws IOException {
		Out out = new Out();
		// Height and width are one byte each. Every row must be as long as the first, whose length
		// sets the width and the flag count.
		out.b(rows.length, rows[0].length());
		for (String row : rows) {
			for (char c : row.toCharArray()) {
				// A character missing from TILE_CHARS gives -1, written as 0xFF.
				out.b(TILE_CHARS.indexOf(c));
			}
		}
		// One zero flag per cell: 480 for the 48 by 10 first map.
		out.write(new byte[rows.length * rows[0].length()]);
		return out.bytes();
	}

	/**
	 * Level data. Items: the start, the goal, one per entity (x, y, row, kind), then a chain of
	 * switch items: the first turns the switch tile on, each next one makes a tile change
	 * (x, y, tile character). target is the entity whose end completes the level.
	 */
	static byte[] level(int[] start, int[] goal, int target, int[][] entities, int[] switchCell, Object... changes)
			throws IOException {
		int count = entities.length;
		// Changes come in triples of Integer, Integer and Character; a leftover short of three is
		// dropped. For level 1, nine values give 4 switches and 11 items.
		int switches = changes.length / 3 + 1;
		int items = 2 + count + switches;
		Out out = new Out();
		// The second count covers items with a cell: start, goal, entities and the first switch; 8
		// for level 1.
		out.b(5).s(items, items - switches + 1);
		out.b(0, 1, count, switches, 0);
		out.b(0, 1);
		for (int i = 0; i < count; i++) {
			out.b(2);
		}
		for (int i = 0; i < switches; i++) {
			out.b(3);
		}
		out.b(0, 0);
		for (int i = 0; i < count; i++) {
			out.b(i);
		}
		for (int i = 0; i < switches; i++) {
			out.b(i);
		}
		for (int i = 0; i < items; i++) {
			// Each switch links to the next and the last ends the chain with -1: level 1 links 7
			// to 8, 8 to 9 and 9 to 10.
			out.s(i >= items - switches && i < items - 1 ? i + 1 : -1);
		}
		int[][] cells = new int[items - switches + 1][];
		cells[0] = start;
		cells[1] = goal;
		for (int i = 0; i < count; i++) {
			cells[2 + i] = entities[i];
		}
		cells[cells.length - 1] = switchCell;
		for (int[] cell : cells) {
			// Cells are written as all y values, then all x values.
			out.b(cell[1]);
		}
		for (int[] cell : cells) {
			out.b(cell[0]);
		}
		for (int i = 0; i < cells.length; i++) {
			out.s(i);
		}
		out.b(target);
		for (int[] entity : entities) {
			out.b(entity[2]);
		}
		for (int[] entity : entities) {
			out.b(entity[3]);
		}
		out.write(new byte[count]);
		int[][] tiles = new int[switches][];
		// The first switch item turns its own cell into the lit 's' tile.
		tiles[0] = new int[] { switchCell[0], switchCell[1], TILE_CHARS.indexOf('s') };
		for (int i = 1; i < switches; i++) {
			tiles[i] = new int[] { (Integer) changes[i * 3 - 3], (Integer) changes[i * 3 - 2],
					TILE_CHARS.indexOf((Character) changes[i * 3 - 1]) };
		}
		// Written column by column: all x, then all y, then all tile ids.
		for (int column = 0; column < 3; column++) {
			for (int[] tile : tiles) {
				out.b(tile[column]);
			}
		}
		out.write(new byte[switches]);
		return out.bytes();
	}

	/**
	 * Entity rows must match the rows set up in enemyTables.
	 */
	static final int PICKUPS = 0, TRAP = 1, DOOR = 3, TURRETS = 4, GUARD = 5, FLYERS = 6;

	static byte[] level1Map() throws IOException {
		return map("WW............................................WW",
				"WW...................B........................WW",
				"WW...................B........................WW",
				"WW...................B........................WW",
				"WW....====...........B........................WW",
				"WW...................B........................WW",
				"WW...................B........................WW",
				"WW###############S#######ooo##################WW",
				"WW#######################ooo##################WW",
				"WW############################################WW");
	}

	static byte[] level1() throws IOException {
		// Target 4 is the door at 45, 6. The switch at 17, 7 clears rows 4 to 6 of the B column at
		// x 21, leaving rows 1 to 3.
		return level(new int[] { 3, 7 }, new int[] { 38, 7 }, 4,
				new int[][] { { 10, 6, PICKUPS, 2 }, { 14, 6, TURRETS, 0 }, { 32, 6, TRAP, 0 }, { 43, 6, GUARD, 0 },
						{ 45, 6, DOOR, 0 } },
				new int[] { 17, 7 }, 21, 4, '.', 21, 5, '.', 21, 6, '.');
	}

	static byte[] level2Map() throws IOException {
		return map("..........",
				"..........",
				".====oo===",
				"..........",
				"...=====..",
				"..........",
				".......===",
				".......B..",
				".......B..",
				".....#S###",
				"..........",
				".====.....",
				"..........",
				".....=====",
				"..........",
				"##########");
	}

	static byte[] level2() throws IOException {
		// Target 3 is the flyer. The switch at 6, 9 clears the B cells at x 7, rows 7 and 8.
		return level(new int[] { 2, 15 }, new int[] { 1, 0 }, 3,
				new int[][] { { 4, 14, PICKUPS, 1 }, { 8, 14, TRAP, 0 }, { 3, 3, TURRETS, 0 }, { 5, 0, FLYERS, 0 } },
				new int[] { 6, 9 }, 7, 7, '.', 7, 8, '.');
	}

	static byte[] level3Map() throws IOException {
		return map("WW....................................................WW",
				"WW...........B........................................WW",
				"WW...........B........................................WW",
				"WW...........B........................................WW",
				"WW...........B..............=====.....................WW",
				"WW...........B......................##................WW",
				"WW...........B........###...........##................WW",
				"WW#######S######ooo###################################WW",
				"WW##############ooo###################################WW",
				"WW####################################################WW");
	}

	static byte[] level3() throws IOException {
		return level(new int[] { 3, 7 }, new int[] { 46, 7 }, 5,
				new int[][] { { 6, 6, PICKUPS, 3 }, { 26, 6, TURRETS, 0 }, { 30, 3, TURRETS, 0 }, { 41, 6, TRAP, 0 },
						{ 51, 6, GUARD, 0 }, { 53, 6, DOOR, 0 } },
				new int[] { 9, 7 }, 13, 4, '.', 13, 5, '.', 13, 6, '.');
	}

	static byte[] level4Map() throws IOException {
		return map("..........",
				"..........",
				".===oo====",
				"..........",
				"..=====...",
				"..........",
				".===......",
				"....B.....",
				"....B.....",
				".####S#...",
				"..........",
				".......===",
				"..........",
				".=====....",
				"..........",
				"##########");
	}

	static byte[] level4() throws IOException {
		return level(new int[] { 6, 15 }, new int[] { 1, 0 }, 3,
				new int[][] { { 2, 14, PICKUPS, 2 }, { 8, 14, TRAP, 0 }, { 6, 3, TURRETS, 0 }, { 4, 0, FLYERS, 0 } },
				new int[] { 5, 9 }, 4, 7, '.', 4, 8, '.');
	}
}
