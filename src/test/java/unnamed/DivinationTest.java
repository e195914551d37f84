package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Divination from the main menu: the first-play demo (one scripted answer, then skipped with back), a run
 * of four rounds answered right and wrong, the results panel back to the menu, the saved result, and the
 * how-to-play entry.
 */
public class DivinationTest {

	/**
	 * Static so that the static answer helper shares it with the test.
	 */
	private static Emulator e;

	/** Answers the round on screen (the answer slot is heap[58]) and returns the rank it got. */
	private static int answer(boolean right) throws Exception {
		assertTrue("a round waits for the answer", e.waitSub(15000, 2));
		e.pressSlot(right);
		// After an answer the sub-state moves on to 12, 11 or 8.
		assertTrue("the answer is taken", e.waitSub(3000, 12, 11, 8));
		// Once the answer is taken, cursorX holds its rank (0 to 4 right, 5 wrong).
		return e.getInt("DivinationScene", "cursorX");
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndSavesIt() throws Exception {
		e = Emulator.startAtMenu("divination", false);
		Thread.sleep(3000);
		e.practice(0);
		assertEquals("Divination", 7, e.waitAny(5000, 7));

		assertTrue("the first play runs the demo", e.flag("GameState", "transitionPending"));
		assertTrue("its first hint", e.waitFlag(5000, "Sequencer", "selecting"));
		e.press(Emulator.FIRE);
		assertTrue("the script answers", e.waitSub(10000, 12, 11));
		assertEquals("right, in time", 0, e.getInt("DivinationScene", "cursorX"));
		// Back skips the rest of the script.
		e.press(Emulator.RSK);
		assertTrue("back jumps to the last hint", e.waitFlag(3000, "Sequencer", "selecting"));
		e.press(Emulator.FIRE);
		assertTrue("the real game starts", e.waitSub(3000, 0));
		assertEquals(false, e.flag("GameState", "transitionPending"));
		assertEquals("tutorial seen", 1, e.count(0, 188));

		e.press(Emulator.FIRE);
		assertTrue("right answer", answer(true) < 5);
		assertEquals("wrong answer", 5, answer(false));
		assertTrue("a wrong answer costs the rest of the time", e.getInt("GameState", "baseX") > 0);
		assertTrue("the halfway box", e.waitSub(8000, 10));
		assertTrue(answer(true) < 5);
		assertTrue(answer(true) < 5);

		assertTrue("results panel", e.waitSub(10000, 9));
		assertEquals("shown", 0, e.heap()[e.resultPanel() + 4] & 0x2000);
		// Time in ms turned to tenths, the unit of the saved best time. For example, 41230 + 30000
		// gives 712.
		int total = (e.getInt("GameState", "trackPos") + e.getInt("GameState", "baseX")) / 100;
		e.closeResults();

		// Three right rounds in ranks 0 to 4; the wrong one is counted at rank 5 (offset 10).
		assertEquals("rounds saved by rank", 3, e.rounds(0, 5));
		assertEquals(1, e.stat(0, 10));
		assertEquals("best time", total, e.stat(0, 20));

		e.howToPlay(0);
		assertEquals("how to play", 7, e.waitAny(5000, 7));
		e.skipHowToPlayDemo(5000);
	}
}
