package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of a level: level 2 played up its climb until its target, the flyer, is shot down. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

	/** Repeats a move until the player stands on the floor whose top is at y, or higher. */
	static void climb(int y, int... keys) {
		// This stops early once posY is at or above y with state 2. After 5 tries only the height
		// is asserted.
		for (int i = 0; i < 5 && !(num("game.player.posY") <= y && num("game.player.state") == 2); i++) {
			// keys come in pairs: a key, then the frames it is held for.
			for (int k = 0; k < keys.length; k += 2) {
				hold(keys[k], keys[k + 1]);
			}
			frames(40);
		}
		assertTrue("player at " + num("game.player.posY"), num("game.player.posY") <= y);
	}

	@Test
	public void a_endingTheTargetShowsTheLevelCompleteScreen() {
		PlayTest.newGame();
		PlayTest.skipLevel();
		// Up level 2's floors: thin platforms at 208, 176, 96, 64 and 32, and solid ground at 144.
		climb(208, '6', 15, '2', 1);
		climb(176, '1', 1, '2', 1);
		climb(144, '6', 20, '2', 1);
		climb(96, '6', 15, '5', 1);
		climb(64, '1', 1, '2', 1);
		climb(32, '3', 1, '2', 1);
		// Aims up and to either side until a shot brings the flyer down.
		for (int i = 0; i < 30 && num("state") == 16; i++) {
			press(i % 2 == 0 ? '3' : '1');
			frames(30);
		}
		assertEquals(5, num("state"));
		assertEquals(2, num("game.level"));
		int target = num("game.targetEnemy");
		// The ended target must be of type 6 with its active bit cleared.
		assertEquals(6, ((byte[]) at("game.levelData.sectionTwoA"))[target]);
		assertTrue(PlayTest.isBitClear(at("game.enemies.activeBits"), target));
	}

	@Test
	public void b_itsLeftSoftKeyStartsTheNextLevel() {
		// This starts on the screen that a left, so the order of the method names matters.
		press(LEFT_SOFT);
		assertTrue(waitState(16, 10));
		assertEquals(3, num("game.level"));
		assertEquals(3 * 16, num("game.player.posX"));
		assertEquals(7 * 16, num("game.player.posY"));
	}

	@Test
	public void c_itsRightSoftKeyGoesToTheMenu() {
		// The pound key ends level 3, to reach the same screen again.
		press('#');
		assertTrue(waitState(5, 10));
		press(RIGHT_SOFT);
		assertTrue(waitState(1, 10));
	}
}
