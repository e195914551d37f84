package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Creature (screen 5, state 11): the first-play demo, a run to the results and the menu's demo. */
public class CreatureTest {

	private Emulator e;

	private int sub() throws Exception {
		return e.getInt("GameState", "subState");
	}

	private boolean flag(String className, String field) throws Exception {
		return Boolean.TRUE.equals(e.get(className, field));
	}

	private int stat(int off) throws Exception {
		return ((Number) e.call("BgmController", "readStat", 5, off)).intValue();
	}

	/** Waits for one of the given sub-states (the menu-less state 11 only). */
	private int waitSub(int... subs) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			int now = sub();
			for (int s : subs) {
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
		while (e.getInt("GameState", "moveDist") < ms) {
			Thread.sleep(50);
		}
		int target = e.getInt("Level", "targetValue");
		int typed = right ? target : target % 10 == 9 ? target - 1 : target + 1;
		if (typed > 9) {
			e.press('0' + typed / 10);
		}
		e.press('0' + typed % 10);
		short[] heap = (short[]) e.get("GameState", "heap");
		assertEquals("the typed number in the box", typed, heap[heap[54] + 13 + 11]);
		assertEquals(right ? 9 : 12, e.getInt("Level", "nextState"));
	}

	/** Watches a running demo: presses select on each box; returns what its two digit presses did. */
	private String watchDemo() throws Exception {
		StringBuilder seen = new StringBuilder();
		long end = System.currentTimeMillis() + 40000;
		while (flag("Sequencer", "running") && e.state() == 11) {
			assertTrue("demo ends", System.currentTimeMillis() < end);
			int next = e.getInt("Level", "nextState");
			if (sub() == 4 && (next == 12 || next == 9) && !seen.toString().endsWith(next == 12 ? "wrong " : "right ")) {
				seen.append(next == 12 ? "wrong " : "right ");
			}
			if (flag("Sequencer", "selecting")) {
				seen.append("box ");
				e.press(Emulator.FIRE);
			}
			Thread.sleep(50);
		}
		return seen.toString().trim();
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndShowsTheDemo() throws Exception {
		e = Emulator.start(Files.createTempDirectory("creature").toFile());
		e.toMainMenu(false);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		for (int i = 0; i < 5; i++) {
			e.press(Emulator.DOWN);
		}
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		assertEquals(11, e.waitAny(5000, 11));
		assertEquals(5, e.getInt("GameState", "screenId"));

		// first play: the demo types a wrong number, then the right one (Level.targetValue), with its boxes
		assertTrue("demo", flag("GameState", "transitionPending"));
		assertEquals("box wrong box right box", watchDemo());
		assertEquals("no result from the demo", 0, stat(0) + stat(10));
		assertFalse(flag("GameState", "transitionPending"));
		assertEquals(1, ((Number) e.call("BgmController", "readCount", 5, 188)).intValue());

		// the real run: the intro, three rounds (wrong, right, the halfway box, a two-digit right answer)
		waitSub(3);
		e.press(Emulator.FIRE);
		answer(false, 0);
		answer(true, 5500);
		assertEquals("halfway box", 11, waitSub(11, 1));
		e.press(Emulator.FIRE);
		waitSub(1);
		assertTrue("two digits", e.getInt("Level", "targetValue") > 9);
		answer(true, 0);

		// the results panel; select quits to the menu
		waitSub(6);
		short[] heap = (short[]) e.get("GameState", "heap");
		int panel = e.getInt("GameState", "resultHandle");
		long end = System.currentTimeMillis() + 20000;
		while (e.state() == 11) {
			assertTrue("quit", System.currentTimeMillis() < end);
			if (heap[panel + 7] >= 6) {
				e.press(Emulator.FIRE);
			}
			Thread.sleep(200);
		}
		assertEquals(6, e.state());
		assertEquals("rank 0: the fast answer", 1, stat(0));
		assertEquals("rank 1: the answer after 5.5 s", 1, stat(2));
		assertEquals("rank 5: the wrong answer", 1, stat(10));
		assertTrue("best time over 35.5 s (the wrong answer costs 30 s)", stat(20) > 355);

		// how to play: back to the main menu, item 2, Creature: the demo alone; back skips to its last box
		e.press(Emulator.RSK);
		e.press(Emulator.RSK);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		for (int i = 0; i < 5; i++) {
			e.press(Emulator.DOWN);
		}
		e.press(Emulator.FIRE);
		assertEquals(11, e.waitAny(5000, 11));
		assertEquals(4, e.getInt("GameState", "gameMode"));
		long end2 = System.currentTimeMillis() + 10000;
		while (!flag("Sequencer", "selecting")) {
			assertTrue("first demo box", System.currentTimeMillis() < end2);
			Thread.sleep(50);
		}
		e.press(Emulator.FIRE);
		e.press(Emulator.RSK);
		assertTrue("last box", flag("Sequencer", "selecting"));
		e.press(Emulator.FIRE);
		assertEquals("back in the menu", 6, e.waitAny(5000, 6));
		assertEquals("no result from the demo", 1, stat(0));
		assertEquals(1, stat(10));
	}
}
