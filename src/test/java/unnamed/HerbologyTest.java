package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Herbology from the main menu: the first-play demo (it moves the pointer and picks, then back skips the
 * rest), a run of four rounds picked right and wrong, the halfway box, the results panel back to the menu,
 * the saved result, the how-to-play entry and a two-round level.
 */
public class HerbologyTest {

	/**
	 * Static so that the static pick helper shares it with the test.
	 */
	private static Emulator e;

	/** Steps the pointer to the tallest plant, or to the next one, picks it and returns the rank. */
	private static int pick(boolean right) throws Exception {
		assertTrue("a round waits for the pick", e.waitSub(15000, 2));
		int plants = e.getInt("HerbologyScene", "slotCount");
		int target = e.getInt("HerbologyScene", "targetIndex");
		if (!right) {
			// The wrong plant is the next one, wrapping to 0 after the last.
			target = (target + 1) % plants;
		}
		// At most one full turn of the pointer. The assertion below fails if RIGHT does not reach
		// the target.
		for (int i = 0; i < plants && e.plant() != target; i++) {
			e.press(Emulator.RIGHT);
		}
		assertEquals("the pointer moves with RIGHT", target, e.plant());
		e.press(Emulator.FIRE);
		// Sub-state 9 follows a right pick, 7 a wrong one.
		assertTrue("the pick is taken", e.waitSub(3000, right ? 9 : 7));
		// 0 to 4 for a right pick, 5 for a wrong one.
		return e.getInt("HerbologyScene", "selectedTier");
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndSavesIt() throws Exception {
		e = Emulator.startAtMenu("herbology", false);
		Thread.sleep(3000);
		e.practice(6);
		assertEquals("Herbology", 9, e.waitAny(5000, 9));

		assertTrue("the first play runs the demo", e.flag("GameState", "transitionPending"));
		// The demo shows two boxes before its scripted pick.
		for (int hint = 0; hint < 2; hint++) {
			assertTrue("hint " + hint, e.waitFlag(8000, "Sequencer", "selecting"));
			e.press(Emulator.FIRE);
		}
		assertTrue("the script picks", e.waitSub(10000, 9));
		assertEquals("the script moved the pointer to the tallest plant", e.getInt("HerbologyScene", "targetIndex"), e.plant());
		e.press(Emulator.RSK);
		assertTrue("back jumps to the last hint", e.waitFlag(3000, "Sequencer", "selecting"));
		e.press(Emulator.FIRE);
		assertTrue("the real game starts", e.waitSub(3000, 0));
		assertEquals(false, e.flag("GameState", "transitionPending"));
		assertEquals("tutorial seen", 1, e.count(6, 188));

		e.press(Emulator.FIRE);
		// Sub-state 6 is the instruction box, after the title (sub-state 0).
		assertTrue("the instruction box", e.waitSub(3000, 6));
		e.press(Emulator.FIRE);
		assertTrue("right pick", pick(true) < 5);
		assertTrue("the halfway box", e.waitSub(10000, 10));
		assertEquals("wrong pick", 5, pick(false));
		assertTrue("a wrong pick costs time", e.getInt("GameState", "baseX") > 0);
		assertTrue(pick(true) < 5);
		assertTrue(pick(true) < 5);

		// Herbology shows its results in sub-state 4.
		assertTrue("results panel", e.waitSub(15000, 4));
		assertEquals("shown", 0, e.heap()[e.resultPanel() + 4] & 0x2000);
		int total = (e.getInt("GameState", "trackPos") + e.getInt("GameState", "baseX")) / 100;
		e.closeResults();

		assertEquals("rounds saved by rank", 3, e.rounds(6, 5));
		assertEquals(1, e.stat(6, 10));
		assertEquals("best time", total, e.stat(6, 20));

		e.howToPlay(6);
		assertEquals("how to play", 9, e.waitAny(5000, 9));
		e.skipHowToPlayDemo(8000);

		// the second difficulty has two rounds: no halfway box, and the run reaches its results
		e.toRootMenu();
		e.select(1);
		e.select(6);
		// The second difficulty, item 1.
		e.select(1);
		assertTrue("the level starts", e.waitSub(5000, 0));
		// Same bit as the results panel: clear while shown.
		assertEquals("its title shows", 0, e.heap()[e.getInt("GameState", "titleHandle") + 4] & 0x2000);
		e.press(Emulator.FIRE);
		assertTrue(e.waitSub(3000, 6));
		e.press(Emulator.FIRE);
		assertTrue(pick(true) < 5);
		assertTrue(pick(true) < 5);
		assertTrue("results panel", e.waitSub(15000, 4));
	}
}
