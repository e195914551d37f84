package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Divination from the main menu: the first-play demo (one scripted answer, then skipped with back), a run
 * of four rounds answered right and wrong, the results panel back to the menu, the saved result, and the
 * how-to-play entry.
 */
public class DivinationTest {

	private static final int[] SLOT_KEYS = { Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT };

	private static Emulator e;

	private static int sub() throws Exception {
		return e.getInt("GameState", "subState");
	}

	private static boolean is(String cls, String field) throws Exception {
		return ((Boolean) e.get(cls, field)).booleanValue();
	}

	private static boolean waitSub(long ms, int... subs) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			int now = sub();
			for (int s : subs) {
				if (now == s) {
					return true;
				}
			}
			Thread.sleep(30);
		}
		return false;
	}

	private static boolean waitTrue(long ms, String cls, String field) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end && !is(cls, field)) {
			Thread.sleep(30);
		}
		return is(cls, field);
	}

	/** Answers the round on screen (the answer slot is heap[58]) and returns the rank it got. */
	private static int answer(boolean right) throws Exception {
		assertTrue("a round waits for the answer", waitSub(15000, 2));
		int slot = ((short[]) e.get("GameState", "heap"))[58];
		e.press(SLOT_KEYS[right ? slot : (slot + 1) & 3]);
		assertTrue("the answer is taken", waitSub(3000, 12, 11, 8));
		return e.getInt("MapScene", "cursorX");
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndSavesIt() throws Exception {
		e = Emulator.start(Files.createTempDirectory("divination").toFile());
		e.toMainMenu(false);
		Thread.sleep(3000);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		e.press(Emulator.FIRE);
		assertEquals("Divination", 7, e.waitAny(5000, 7));

		assertTrue("the first play runs the demo", is("GameState", "transitionPending"));
		assertTrue("its first hint", waitTrue(5000, "Sequencer", "selecting"));
		e.press(Emulator.FIRE);
		assertTrue("the script answers", waitSub(10000, 12, 11));
		assertEquals("right, in time", 0, e.getInt("MapScene", "cursorX"));
		e.press(Emulator.RSK);
		assertTrue("back jumps to the last hint", waitTrue(3000, "Sequencer", "selecting"));
		e.press(Emulator.FIRE);
		assertTrue("the real game starts", waitSub(3000, 0));
		assertEquals(false, is("GameState", "transitionPending"));
		assertEquals("tutorial seen", 1, e.call("BgmController", "readCount", 0, 188));

		e.press(Emulator.FIRE);
		assertTrue("right answer", answer(true) < 5);
		assertEquals("wrong answer", 5, answer(false));
		assertTrue("a wrong answer costs the rest of the time", e.getInt("GameState", "baseX") > 0);
		assertTrue("the halfway box", waitSub(8000, 10));
		assertTrue(answer(true) < 5);
		assertTrue(answer(true) < 5);

		assertTrue("results panel", waitSub(10000, 9));
		short[] heap = (short[]) e.get("GameState", "heap");
		int panel = e.getInt("GameState", "resultHandle");
		assertEquals("shown", 0, heap[panel + 4] & 0x2000);
		int total = (e.getInt("GameState", "trackPos") + e.getInt("GameState", "baseX")) / 100;
		long end = System.currentTimeMillis() + 20000;
		while (heap[panel + 7] != 8 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		e.press(Emulator.FIRE);
		assertEquals("quit goes back to the menu", 6, e.waitAny(5000, 6));

		int right = 0;
		for (int rank = 0; rank < 5; rank++) {
			right += ((Short) e.call("BgmController", "readStat", 0, rank << 1)).intValue();
		}
		assertEquals("rounds saved by rank", 3, right);
		assertEquals(1, ((Short) e.call("BgmController", "readStat", 0, 10)).intValue());
		assertEquals("best time", total, ((Short) e.call("BgmController", "readStat", 0, 20)).intValue());

		e.press(Emulator.RSK);
		e.press(Emulator.RSK);
		Thread.sleep(1000);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		e.press(Emulator.FIRE);
		assertEquals("how to play", 7, e.waitAny(5000, 7));
		assertEquals(4, e.getInt("GameState", "gameMode"));
		assertTrue("the demo alone", is("GameState", "transitionPending"));
		assertTrue(waitTrue(5000, "Sequencer", "selecting"));
		e.press(Emulator.RSK);
		e.press(Emulator.FIRE);
		assertEquals("back to the menu", 6, e.waitAny(5000, 6));
	}
}
