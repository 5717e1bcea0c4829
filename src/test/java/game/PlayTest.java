package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A new game and level 1 in play, as a player goes through it: one MIDlet for the whole class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	/** From the title: the menu's first entry, the intro skipped with the right soft key. */
	static void newGame() {
		start();
		// The splash screens get up to 200 frames to reach the title.
		assertTrue(waitState(0, 200));
		press(FIRE);
		assertTrue(waitState(1, 20));
		press(LEFT_SOFT);
		assertTrue(waitState(17, 20));
		frames(20);
		press(RIGHT_SOFT);
		assertTrue(waitState(16, 40));
	}

	/** Ends the level with the pound key and starts the next one with the left soft key. */
	static void skipLevel() {
		press('#');
		assertTrue(waitState(5, 10));
		press(LEFT_SOFT);
		assertTrue(waitState(16, 10));
	}

	static boolean isBitClear(Object bits, int index) {
		// This is a static method, so it is called on the class.
		return (Boolean) call(gameClass("unnamed.GameWorld"), "isBitClear", bits, index);
	}

	static int tile(int x, int y) {
		return (Integer) call(at("game.tileMap"), "getTile", x, y);
	}

	/** Left edge of the view, in map pixels. */
	static int viewX() {
		// E.g. after a 40 px scroll, mapOffsetX 1 and pixelOffsetX -24 give 1 * 16 + 24 = 40.
		return num("game.tileMap.mapOffsetX") * 16 - num("game.tileMap.pixelOffsetX");
	}

	@Test
	public void a_newGameRunsTheIntroThenLevelOne() {
		newGame();
		assertEquals(1, num("game.level"));
		assertEquals(2, num("game.lives"));
		// The start cell of level 1 is (3, 7): the player stands on it, waiting.
		assertEquals(3 * 16, num("game.player.posX"));
		assertEquals(7 * 16, num("game.player.posY"));
		assertEquals(12, num("game.player.state"));
	}

	@Test
	public void b_keysMoveThePlayerShotsFlyATurretEndsAndASwitchChangesTiles() {
		int x = num("game.player.posX");
		int view = viewX();
		// Twenty frames of walking must carry the player at least 30 px and scroll the view.
		hold('6', 20);
		assertTrue(num("game.player.posX") >= x + 30);
		assertTrue(viewX() > view);
		int shots = 0;
		// There are 128 sprite slots; a shot is a slot with a positive type whose active bit is
		// set.
		for (int i = 0; i < 128; i++) {
			if (((byte[]) at("game.spriteType"))[i] > 0 && !isBitClear(at("game.spriteActive"), i)) {
				shots++;
			}
		}
		assertTrue(shots > 0);
		// Entity 1 is the turret at (14, 6); the switch at (17, 7) opens the barrier at column 21.
		assertFalse(isBitClear(at("game.enemies.activeBits"), 1));
		assertEquals(5, tile(21, 5));
		// Walks on over the switch.
		hold('6', 96);
		assertTrue(isBitClear(at("game.enemies.activeBits"), 1));
		assertEquals(4, tile(17, 7));
		assertEquals(0, tile(21, 5));
		assertEquals(2, num("game.lives"));
	}

	@Test
	public void c_rightSoftKeyShowsAndHidesTheHelpLines() {
		press(RIGHT_SOFT);
		assertTrue((Boolean) at("game.showHelp"));
		int line = num("game.animFrame");
		frames(20);
		// The help line moves on exactly once in 20 frames.
		assertEquals(line + 1, num("game.animFrame"));
		press(RIGHT_SOFT);
		assertFalse((Boolean) at("game.showHelp"));
	}

	@Test
	public void d_pauseStopsTheClockTogglesSoundAndLeavesForTheMenu() throws Exception {
		press(LEFT_SOFT);
		assertTrue(waitState(20, 10));
		long paused = (Long) call(at("game"), "elapsedTime");
		Thread.sleep(100);
		// The value is unchanged after 100 ms because the clock is held while paused.
		assertEquals(paused, call(at("game"), "elapsedTime"));
		Class<?> sound = gameClass("unnamed.SoundPlayer");
		// RIGHT and LEFT move the pause highlight; LEFT_SOFT picks the item.
		press(RIGHT);
		press(LEFT_SOFT);
		assertEquals(0, get(sound, "volume"));
		press(LEFT_SOFT);
		assertEquals(get(sound, "defaultVolume"), get(sound, "volume"));
		press(LEFT);
		press(LEFT_SOFT);
		assertTrue(waitState(16, 10));
		Thread.sleep(100);
		assertTrue((Long) call(at("game"), "elapsedTime") > paused);
		press(LEFT_SOFT);
		assertTrue(waitState(20, 10));
		press(LEFT);
		press(LEFT_SOFT);
		assertTrue(waitState(1, 10));
	}

	@Test
	public void e_pausedAndResumedTheMidletGoesOnWithItsOneCanvas() throws Exception {
		Object canvas = canvas();
		// pauseApp then startApp must keep the same canvas and not make a new one.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(canvas, canvas());
		press(DOWN);
		// The menu still takes keys: one DOWN from 0 gives 1.
		assertEquals(1, num("menuIndex"));
	}
}
