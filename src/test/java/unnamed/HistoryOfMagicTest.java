package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** HistoryOfMagic (screen 7, state 12): the first-play demo, a run to the results and the menu's demo. */
public class HistoryOfMagicTest {

	private Emulator e;

	/** Waits for the question, moves the highlight to the right answer (or the one after it) and selects. */
	private void answer(boolean right) throws Exception {
		// Each answer starts from subState 2, the question, within 15 s.
		e.expectSub(15000, 2);
		int slots = e.getInt("HistoryOfMagicScene", "slotCount");
		// A wrong pick is the slot after the target, wrapping round: with 4 slots and target 3 it
		// is slot 0.
		int pick = (e.getInt("HistoryOfMagicScene", "targetSlot") + (right ? 0 : 1)) % slots;
		// The loop stops after at most slots presses, so a highlight that never reaches the pick
		// makes the assertion below fail instead of hanging.
		for (int i = 0; i < slots && e.getInt("HistoryOfMagicScene", "selectedSlot") != pick; i++) {
			e.press(Emulator.DOWN);
		}
		assertEquals(pick, e.getInt("HistoryOfMagicScene", "selectedSlot"));
		e.press(Emulator.FIRE);
		int rank = e.getInt("HistoryOfMagicScene", "pendingValue");
		// A right answer must rank below 5; a wrong one must rank exactly 5.
		assertTrue("rank " + rank, right ? rank < 5 : rank == 5);
		long end = System.currentTimeMillis() + 15000;
		// SubStates 3, 4 and 6 follow an answer; the next step waits until they pass.
		while (e.sub() == 3 || e.sub() == 4 || e.sub() == 6) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Presses select on each box of a running demo until it ends; returns the number of boxes. */
	private int watchDemo() throws Exception {
		int boxes = 0;
		long end = System.currentTimeMillis() + 40000;
		// The loop stops when the sequencer ends or the game leaves state 12.
		while (e.flag("Sequencer", "running") && e.state() == 12) {
			assertTrue("demo ends", System.currentTimeMillis() < end);
			if (e.flag("Sequencer", "selecting")) {
				boxes++;
				e.press(Emulator.FIRE);
			}
			Thread.sleep(100);
		}
		return boxes;
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndShowsTheDemo() throws Exception {
		e = Emulator.startAtMenu("history", false);
		e.practice(7);
		assertEquals(12, e.waitAny(5000, 12));
		assertEquals(7, e.getInt("GameState", "screenId"));

		e.skipDemoFromFirstBox(7);

		// four questions: right, wrong, the halfway box, a hint (a wrong answer fades out) then right, right
		e.expectSub(15000, 0);
		e.press(Emulator.FIRE);
		answer(true);
		answer(false);
		assertEquals("halfway box", 7, e.sub());
		e.press(Emulator.FIRE);
		e.expectSub(15000, 2);
		e.press(Emulator.LSK);
		assertEquals("hint prompt", 10, e.sub());
		e.press(Emulator.LSK);
		assertEquals("the removed answer fades out first", 5, e.sub());
		int removed = e.getInt("HistoryOfMagicScene", "usedMask");
		assertNotEquals(0, removed);
		// The hint never removes the right answer: the target slot's bit stays clear in usedMask.
		assertEquals(0, removed & (1 << e.getInt("HistoryOfMagicScene", "targetSlot")));
		answer(true);
		answer(true);

		// the results panel; select quits to the menu
		assertEquals("results", 8, e.sub());
		e.quitResults(12);

		// Four rounds are counted here; the menu's demo later must leave this at 4.
		assertEquals(4, e.rounds(7, 6));
		assertEquals("the wrong answer", 1, e.stat(7, 10));
		assertTrue("best time", e.stat(7, 20) > 0);

		// how to play: back to the main menu, item 2, HistoryOfMagic: the demo alone, then the menu
		e.howToPlay(7);
		assertEquals(12, e.waitAny(5000, 12));
		assertEquals(4, e.getInt("GameState", "gameMode"));
		assertTrue(e.flag("GameState", "transitionPending"));
		// The menu's demo shows three boxes.
		assertEquals(3, watchDemo());
		assertEquals(6, e.waitAny(5000, 6));
		assertEquals("no result from the demo", 4, e.rounds(7, 6));
	}
}
