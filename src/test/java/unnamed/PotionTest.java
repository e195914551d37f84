package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Potion (screen 2, state 13): the first-play demo, a run to the results and the saved result, the menu's demo. */
public class PotionTest {

	private Emulator e;

	/** The frame the typed digit's sprite shows. */
	private int frame() throws Exception {
		// The sprite record starts at resultSprite in the heap, and its frame is at offset 6.
		return e.heap()[e.getInt("StageRunner", "resultSprite") + 6];
	}

	/** The frame the typed digit shows once judged: 48 + digit if right, 38 + digit if wrong. */
	private int judged() throws Exception {
		// Frames below 38 mean the digit is not judged yet. For example, digit 3 ends as 51 if
		// right and 41 if wrong.
		int digit = frame();
		long end = System.currentTimeMillis() + 10000;
		while (digit < 38) {
			assertTrue("judged", System.currentTimeMillis() < end);
			Thread.sleep(50);
			digit = frame();
		}
		return digit;
	}

	/** Waits for the question, checks the shown ingredient and types the count (or one more). */
	private void answer(boolean right) throws Exception {
		e.expectSub(20000, 4);
		short[] h = e.heap();
		int shown = e.getInt("StageRunner", "firstSprite");
		// Offsets 0 and 2 bound the sprite in x, and 1 and 3 bound it in y; the point (100,160)
		// must lie inside.
		assertTrue("ingredient bounds around (100,160)", h[shown] < 100 && 100 < h[shown + 2] && h[shown + 1] < 160
				&& 160 < h[shown + 3]);
		int count = e.getInt("StageRunner", "matchCount");
		assertTrue("count " + count, count >= 1 && count <= 9);
		// The wrong key stays in 1..9 and never equals count: 9 gives 1, and 4 gives 5.
		int key = right ? count : count % 9 + 1;
		e.press('0' + key);
		assertEquals((right ? 48 : 38) + key, judged());
		// cursorX stays below 5 only after a right answer.
		assertEquals(right, e.getInt("StageRunner", "cursorX") < 5);
		long end = System.currentTimeMillis() + 15000;
		// SubStates 5 to 10 and 14 follow an answer and are waited out.
		while (e.sub() >= 5 && e.sub() <= 10 || e.sub() == 14) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Runs the demo on its own, pressing select on its boxes; returns the judged frames of its two rounds. */
	private int[] watchDemo() throws Exception {
		int[] frames = new int[2];
		int round = -1;
		long end = System.currentTimeMillis() + 60000;
		while (e.state() == 13) {
			assertTrue("demo ends", System.currentTimeMillis() < end);
			round = e.getInt("StageRunner", "stepIndex");
			int f = frame();
			// Only judged frames 38..57 of rounds 0 and 1 are kept; the last one seen for each
			// round wins.
			if (round >= 0 && round < 2 && f >= 38 && f <= 57) {
				frames[round] = f;
			}
			if (e.flag("Sequencer", "selecting")) {
				e.press(Emulator.FIRE);
			}
			Thread.sleep(50);
		}
		return frames;
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndShowsTheDemo() throws Exception {
		e = Emulator.startAtMenu("potion", false);
		e.practice(2);
		assertEquals(13, e.waitAny(5000, 13));
		assertEquals(2, e.getInt("GameState", "screenId"));
		e.skipDemoFromFirstBox(2);

		// three rounds: right, the halfway box, wrong, right
		assertEquals(3, e.getInt("StageRunner", "stepCount"));
		e.expectSub(20000, 0);
		e.press(Emulator.FIRE);
		answer(true);
		assertEquals("halfway box", 13, e.sub());
		e.press(Emulator.FIRE);
		answer(false);
		answer(true);

		// the results panel; select quits to the menu
		assertEquals("results", 11, e.sub());
		e.quitResults(13);
		assertEquals("rounds right", 2, e.rounds(2, 5));
		assertEquals("the wrong answer", 1, e.stat(2, 10));
		assertTrue("best time", e.stat(2, 20) > 0);

		// how to play: the demo alone answers its first round right and its second wrong, then the menu
		e.howToPlay(2);
		assertEquals(13, e.waitAny(5000, 13));
		assertEquals(4, e.getInt("GameState", "gameMode"));
		assertTrue("demo", e.flag("GameState", "transitionPending"));
		int[] frames = watchDemo();
		assertTrue("right " + frames[0], frames[0] >= 48);
		assertTrue("wrong " + frames[1], frames[1] >= 38 && frames[1] < 48);
		assertEquals(6, e.state());
		// The count is still the three rounds of the run, so the demo adds none.
		assertEquals("the demo saves no round", 3, e.rounds(2, 6));
	}
}
