package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Lives on level 2, a climb: its trap harms on contact, and a fall to the bottom bar costs a life. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest {

	/** Walks right until a life is lost, and returns the lives left. */
	static int walkUntilALifeIsLost() {
		int lives = num("game.lives");
		// This does at most 80 holds of 10 frames, and stops on a lost life or when the state
		// leaves 16.
		for (int i = 0; i < 80 && num("game.lives") == lives && num("state") == 16; i++) {
			hold('6', 10);
		}
		assertEquals(lives - 1, num("game.lives"));
		return lives - 1;
	}

	/** Loses lives until none is left, and the game-over screen shows. */
	static void loseAllLives() {
		// The loop ends when a walk returns -1: with zero lives play goes on, and the next loss
		// ends the game.
		while (walkUntilALifeIsLost() >= 0) {
		}
		assertTrue(waitState(19, 10));
	}

	@Test
	public void a_aHitOrAFallCostsALifeAndRestartsThePlayer() {
		PlayTest.newGame();
		PlayTest.skipLevel();
		assertEquals(2, num("game.level"));
		int lives = num("game.lives");
		boolean hit = false;
		// Each hold is one frame, so the short state 11 is caught between checks.
		for (int i = 0; i < 80 && num("game.lives") == lives; i++) {
			hold('6', 1);
			hit |= num("game.player.state") == 11;
		}
		assertTrue(hit);
		assertEquals(lives - 1, num("game.lives"));
		assertEquals(10, num("game.player.state"));
		assertEquals(40, num("game.player.waitTicks"));
		// The player restarts 3 tiles past the view's first map column.
		assertEquals(3 + num("game.tileMap.mapOffsetX"), num("game.player.posX") >> 4);
		assertEquals(0, num("game.weaponLevel"));
		walkUntilALifeIsLost();
	}

	@Test
	public void b_belowZeroLivesTheGameIsOverAndTheLeftSoftKeyRestartsTheLevel() {
		loseAllLives();
		press(LEFT_SOFT);
		assertTrue(waitState(16, 10));
		assertEquals(2, num("game.level"));
		assertEquals(2, num("game.lives"));
		assertEquals(32, num("game.player.posX"));
		assertEquals(240, num("game.player.posY"));
	}

	@Test
	public void c_theRightSoftKeyLeavesTheGameOverScreenForTheMenu() {
		loseAllLives();
		press(RIGHT_SOFT);
		assertTrue(waitState(1, 10));
	}
}
