package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The screens before play, in the order a player meets them: one MIDlet for the whole class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@Test
	public void a_startShowsTheSplashScreensThenTheTitle() {
		start();
		List<Integer> seen = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 20000;
		// This polls without yielding and records a state only when it changes, until 0 shows.
		while (!seen.contains(0) && System.currentTimeMillis() < end) {
			int state = num("state");
			if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
				seen.add(state);
			}
		}
		// If 60 was never seen, indexOf gives -1 and subList throws.
		assertEquals("[60, 61, 62, 0]", seen.subList(seen.indexOf(60), seen.size()).toString());
		// The title draws the menu tiles as an 8 x 8 grid: tile 0 sits at the top left.
		assertEquals(0x102080, screen().getRGB(3, 3) & 0xF0F0F0);
	}

	@Test
	public void b_menuHighlightMovesAndStopsAtItsEnds() {
		press(FIRE);
		assertTrue(waitState(1, 20));
		// Five downs from the top: the index climbs to 3 and stays there, so there are four
		// entries.
		for (int item = 1; item <= 5; item++) {
			press(DOWN);
			assertEquals(Math.min(item, 3), num("menuIndex"));
		}
		// Four ups: the index falls to 0 and is held there.
		for (int item = 2; item >= -1; item--) {
			press(UP);
			assertEquals(Math.max(item, 0), num("menuIndex"));
		}
	}

	@Test
	public void c_aboutOpensAndGoesBack() {
		press(DOWN);
		press(DOWN);
		press(LEFT_SOFT);
		assertTrue(waitState(3, 20));
		press(RIGHT_SOFT);
		assertTrue(waitState(1, 20));
	}

	@Test
	public void d_instructionsPageBothWaysAndStopAtTheEnds() {
		press(DOWN);
		press(LEFT_SOFT);
		assertTrue(waitState(4, 20));
		int pages = num("dialogText.lineCount");
		assertEquals(4, pages);
		// The two presses past the last page check that the index stays at pages - 1.
		for (int page = 1; page < pages + 2; page++) {
			press(RIGHT);
			assertEquals(Math.min(page, pages - 1), num("pageIndex"));
		}
		press(LEFT);
		assertEquals(pages - 2, num("pageIndex"));
		// The 4 key pages back as LEFT does; pages + 1 presses overshoot page 0.
		for (int i = 0; i < pages + 1; i++) {
			press('4');
		}
		assertEquals(0, num("pageIndex"));
		// Each page is wrapped into at most the 8 lines that the page shows.
		for (int page = 0; page < pages; page++) {
			// wrapLine puts the row count in lineBuffer[0].
			call(at("dialogText"), "wrapLine", page, at("lineBuffer"), 110, at("font"));
			int lines = ((int[]) at("lineBuffer"))[0];
			assertTrue("page " + page + ": " + lines, lines > 0 && lines <= 8);
		}
		press(RIGHT_SOFT);
		assertTrue(waitState(1, 20));
	}

	@Test
	public void e_exitEndsTheMidlet() {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		// The frames end with the MIDlet, so the key is sent without waiting for one.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(LEFT_SOFT);
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertTrue((Boolean) get(canvas(), "stopped"));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
