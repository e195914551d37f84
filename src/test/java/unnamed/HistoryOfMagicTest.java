package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** HistoryOfMagic (screen 7, state 12): the first-play demo, a run to the results and the menu's demo. */
public class HistoryOfMagicTest {

	private Emulator e;

	private int sub() throws Exception {
		return e.getInt("GameState", "subState");
	}

	private boolean flag(String className, String field) throws Exception {
		return Boolean.TRUE.equals(e.get(className, field));
	}

	private void waitSub(int s) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (sub() != s) {
			assertTrue("subState " + s + ", now " + sub(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits for the question, moves the highlight to the right answer (or the one after it) and selects. */
	private void answer(boolean right) throws Exception {
		waitSub(2);
		int slots = e.getInt("ItemScene", "slotCount");
		int pick = (e.getInt("ItemScene", "targetSlot") + (right ? 0 : 1)) % slots;
		for (int i = 0; i < slots && e.getInt("ItemScene", "selectedSlot") != pick; i++) {
			e.press(Emulator.DOWN);
		}
		assertEquals(pick, e.getInt("ItemScene", "selectedSlot"));
		e.press(Emulator.FIRE);
		int rank = e.getInt("ItemScene", "pendingValue");
		assertTrue("rank " + rank, right ? rank < 5 : rank == 5);
		long end = System.currentTimeMillis() + 15000;
		while (sub() == 3 || sub() == 4 || sub() == 6) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Rounds saved for this game, over the six ranks. */
	private int rounds() throws Exception {
		int n = 0;
		for (int rank = 0; rank < 6; rank++) {
			n += ((Number) e.call("BgmController", "readStat", 7, rank * 2)).intValue();
		}
		return n;
	}

	/** Presses select on each box of a running demo until it ends; returns the number of boxes. */
	private int watchDemo() throws Exception {
		int boxes = 0;
		long end = System.currentTimeMillis() + 40000;
		while (flag("Sequencer", "running") && e.state() == 12) {
			assertTrue("demo ends", System.currentTimeMillis() < end);
			if (flag("Sequencer", "selecting")) {
				boxes++;
				e.press(Emulator.FIRE);
			}
			Thread.sleep(100);
		}
		return boxes;
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndShowsTheDemo() throws Exception {
		e = Emulator.start(Files.createTempDirectory("history").toFile());
		e.toMainMenu(false);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		for (int i = 0; i < 7; i++) {
			e.press(Emulator.DOWN);
		}
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		assertEquals(12, e.waitAny(5000, 12));
		assertEquals(7, e.getInt("GameState", "screenId"));

		// first play: the demo runs; back jumps to its last box, select ends it and the real run starts
		assertTrue("demo", flag("GameState", "transitionPending"));
		long end = System.currentTimeMillis() + 10000;
		while (!flag("Sequencer", "selecting")) {
			assertTrue("first demo box", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		e.press(Emulator.FIRE);
		e.press(Emulator.RSK);
		assertTrue("last box", flag("Sequencer", "selecting"));
		e.press(Emulator.FIRE);
		Thread.sleep(300);
		assertFalse(flag("GameState", "transitionPending"));
		assertEquals(1, ((Number) e.call("BgmController", "readCount", 7, 188)).intValue());

		// four questions: right, wrong, the halfway box, a hint then right, right
		waitSub(0);
		e.press(Emulator.FIRE);
		answer(true);
		answer(false);
		assertEquals("halfway box", 7, sub());
		e.press(Emulator.FIRE);
		waitSub(2);
		e.press(Emulator.LSK);
		assertEquals("hint prompt", 10, sub());
		e.press(Emulator.LSK);
		int removed = e.getInt("ItemScene", "usedMask");
		assertNotEquals(0, removed);
		assertEquals(0, removed & (1 << e.getInt("ItemScene", "targetSlot")));
		answer(true);
		answer(true);

		// the results panel; select quits to the menu
		assertEquals("results", 8, sub());
		short[] heap = (short[]) e.get("GameState", "heap");
		int panel = e.getInt("GameState", "resultHandle");
		end = System.currentTimeMillis() + 20000;
		while (e.state() == 12) {
			assertTrue("quit", System.currentTimeMillis() < end);
			if (heap[panel + 7] >= 6) {
				e.press(Emulator.FIRE);
			}
			Thread.sleep(200);
		}
		assertEquals(6, e.state());

		assertEquals(4, rounds());
		assertEquals("the wrong answer", 1, ((Number) e.call("BgmController", "readStat", 7, 10)).intValue());
		assertTrue("best time", ((Number) e.call("BgmController", "readStat", 7, 20)).intValue() > 0);

		// how to play: back to the main menu, item 2, HistoryOfMagic: the demo alone, then the menu
		e.press(Emulator.RSK);
		e.press(Emulator.RSK);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		for (int i = 0; i < 7; i++) {
			e.press(Emulator.DOWN);
		}
		e.press(Emulator.FIRE);
		assertEquals(12, e.waitAny(5000, 12));
		assertEquals(4, e.getInt("GameState", "gameMode"));
		assertTrue(flag("GameState", "transitionPending"));
		assertEquals(3, watchDemo());
		assertEquals(6, e.waitAny(5000, 6));
		assertEquals("no result from the demo", 4, rounds());
	}
}
