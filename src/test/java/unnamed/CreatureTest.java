package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Creature (screen 5, state 11): the first-play demo, a run to the results and the menu's demo. */
public class CreatureTest {

	private Emulator e;

	/** Waits for one of the given sub-states (the menu-less state 11 only). */
	private int waitSub(int... subs) throws Exception {
		// A fixed 15 s limit for every wait.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			int now = e.sub();
			for (int s : subs) {
				// Matching only in state 11 keeps a sub-state of the same value in another state
				// from ending the wait.
				if (now == s && e.state() == 11) {
					return now;
				}
			}
			assertTrue("subState " + java.util.Arrays.toString(subs) + ", now " + now, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Types the answer of the question shown (or the next number) on the digit keys after ms of its time. */
	private void answer(boolean right, int ms) throws Exception {
		waitSub(1);
		// moveDist counts the question's time; the rank depends on how long the answer took.
		while (e.getInt("GameState", "moveDist") < ms) {
			Thread.sleep(50);
		}
		int target = e.getInt("CreatureScene", "targetValue");
		// A wrong answer is one away without changing the tens digit. For example, 9 types 8, 19
		// types 18 and 4 types 5.
		int typed = right ? target : target % 10 == 9 ? target - 1 : target + 1;
		if (typed > 9) {
			// The tens digit goes first; '0' + n is the key code of digit n.
			e.press('0' + typed / 10);
		}
		e.press('0' + typed % 10);
		short[] heap = e.heap();
		// The box holds the number typed so far, in the heap at heap[54] + 24.
		assertEquals("the typed number in the box", typed, heap[heap[54] + 13 + 11]);
		// 9 follows a right answer, 12 a wrong one.
		assertEquals(right ? 9 : 12, e.getInt("CreatureScene", "nextState"));
	}

	/** Watches a running demo: presses select on each box; returns what its two digit presses did. */
	private String watchDemo() throws Exception {
		StringBuilder seen = new StringBuilder();
		long end = System.currentTimeMillis() + 40000;
		while (e.flag("Sequencer", "running") && e.state() == 11) {
			assertTrue("demo ends", System.currentTimeMillis() < end);
			int next = e.getInt("CreatureScene", "nextState");
			// Sub-state 4 lasts many polls. Skipping a repeat of the last word records each answer
			// once.
			if (e.sub() == 4 && (next == 12 || next == 9) && !seen.toString().endsWith(next == 12 ? "wrong " : "right ")) {
				seen.append(next == 12 ? "wrong " : "right ");
			}
			if (e.flag("Sequencer", "selecting")) {
				seen.append("box ");
				e.press(Emulator.FIRE);
			}
			Thread.sleep(50);
		}
		// Drops the trailing space, so the result compares equal to a plain sentence.
		return seen.toString().trim();
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndShowsTheDemo() throws Exception {
		e = Emulator.startAtMenu("creature", false);
		e.practice(5);
		assertEquals(11, e.waitAny(5000, 11));
		assertEquals(5, e.getInt("GameState", "screenId"));

		// first play: the demo types a wrong number, then the right one (CreatureScene.targetValue), with its boxes
		assertTrue("demo", e.flag("GameState", "transitionPending"));
		assertEquals("box wrong box right box", watchDemo());
		// Rank 0 and rank 5 hold no rounds after the demo.
		assertEquals("no result from the demo", 0, e.stat(5, 0) + e.stat(5, 10));
		assertFalse(e.flag("GameState", "transitionPending"));
		assertEquals(1, e.count(5, 188));

		// the real run: the intro, three rounds (wrong, right, the halfway box, a two-digit right answer)
		waitSub(3);
		e.press(Emulator.FIRE);
		answer(false, 0);
		// Waiting 5.5 s into the question gives rank 1 instead of rank 0.
		answer(true, 5500);
		// Returns whichever comes first, so a question shown without the halfway box fails here.
		assertEquals("halfway box", 11, waitSub(11, 1));
		e.press(Emulator.FIRE);
		waitSub(1);
		assertTrue("two digits", e.getInt("CreatureScene", "targetValue") > 9);
		answer(true, 0);

		// the results panel; select quits to the menu
		waitSub(6);
		e.quitResults(11);
		assertEquals("rank 0: the fast answer", 1, e.stat(5, 0));
		assertEquals("rank 1: the answer after 5.5 s", 1, e.stat(5, 2));
		assertEquals("rank 5: the wrong answer", 1, e.stat(5, 10));
		// In tenths: the 30 s penalty plus the 5.5 s wait alone make 355.
		assertTrue("best time over 35.5 s (the wrong answer costs 30 s)", e.stat(5, 20) > 355);

		// how to play: back to the main menu, item 2, Creature: the demo alone; back skips to its last box
		e.howToPlay(5);
		assertEquals(11, e.waitAny(5000, 11));
		// gameMode 4 is the demo-only run of how to play.
		assertEquals(4, e.getInt("GameState", "gameMode"));
		e.toLastDemoBox();
		e.press(Emulator.FIRE);
		assertEquals("back in the menu", 6, e.waitAny(5000, 6));
		assertEquals("no result from the demo", 1, e.stat(5, 0));
		assertEquals(1, e.stat(5, 10));
	}
}
