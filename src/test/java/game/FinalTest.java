package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of level 4, the last: the final score, the best score in the record store, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinalTest {

	/** The record store key of the best scores, one per level. */
	static final int BEST = 1074069505;

	/** A new game, with levels 1 to 3 ended by the pound key, then level 4 ended the same way. */
	static void endTheLastLevel() {
		PlayTest.newGame();
		for (int level = 1; level < 4; level++) {
			PlayTest.skipLevel();
		}
		assertEquals(4, num("game.level"));
		frames(30);
		press('#');
		assertTrue(waitState(5, 10));
	}

	static int bestInTheStore() {
		return (Integer) call(create("unnamed.SaveData"), "readValue", BEST, 4);
	}

	@Test
	public void a_theLastLevelsEndShowsTheFinalScoreAndStoresTheBest() {
		endTheLastLevel();
		int score = num("game.finalScore");
		// E.g. 60000 ms elapsed and 500 points give 20000 - 600 + 500 = 19900; elapsed counts in
		// milliseconds.
		assertEquals(20000 - num("game.elapsed") / 100 + num("game.points"), score);
		assertTrue((Boolean) at("game.newRecord"));
		assertEquals(score, bestInTheStore());
		// The right soft key does nothing here: the only way on is the ending.
		press(RIGHT_SOFT);
		assertEquals(5, num("state"));
	}

	/**
	 * This test starts on the screen that a left, so the a_, b_, c_ names set the order it needs.
	 */
	@Test
	public void b_theLeftSoftKeyShowsTheEndingStoryThenTheTitle() {
		press(LEFT_SOFT);
		assertTrue(waitState(18, 10));
		assertEquals(5, num("dialogText.lineCount"));
		assertTrue(waitState(0, 1000));
	}

	@Test
	public void c_aLowerScoreIsNoNewRecord() {
		// This needs the best score that a stored in the store, so the test cannot pass when run
		// alone.
		int best = bestInTheStore();
		endTheLastLevel();
		assertTrue(num("game.finalScore") < best);
		assertFalse((Boolean) at("game.newRecord"));
		assertEquals(best, bestInTheStore());
	}
}
