package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Herbology from the main menu: the first-play demo (it moves the pointer and picks, then back skips the
 * rest), a run of four rounds picked right and wrong, the halfway box, the results panel back to the menu,
 * the saved result, and the how-to-play entry.
 */
public class HerbologyTest {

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

	/** The plant under the pointer (the pointer object is heap[56]). */
	private static int cell() throws Exception {
		short[] heap = (short[]) e.get("GameState", "heap");
		return heap[heap[56] + 22];
	}

	/** Steps the pointer to the tallest plant, or to the next one, picks it and returns the rank. */
	private static int pick(boolean right) throws Exception {
		assertTrue("a round waits for the pick", waitSub(15000, 2));
		int plants = e.getInt("StageScene", "slotCount");
		int target = e.getInt("StageScene", "targetIndex");
		if (!right) {
			target = (target + 1) % plants;
		}
		for (int i = 0; i < plants && cell() != target; i++) {
			e.press(Emulator.RIGHT);
		}
		assertEquals("the pointer moves with RIGHT", target, cell());
		e.press(Emulator.FIRE);
		assertTrue("the pick is taken", waitSub(3000, right ? 9 : 7));
		return e.getInt("StageScene", "selectedTier");
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndSavesIt() throws Exception {
		e = Emulator.start(Files.createTempDirectory("herbology").toFile());
		e.toMainMenu(false);
		Thread.sleep(3000);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		for (int i = 0; i < 6; i++) {
			e.press(Emulator.DOWN);
		}
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		e.press(Emulator.FIRE);
		assertEquals("Herbology", 9, e.waitAny(5000, 9));

		assertTrue("the first play runs the demo", is("GameState", "transitionPending"));
		for (int hint = 0; hint < 2; hint++) {
			assertTrue("hint " + hint, waitTrue(8000, "Sequencer", "selecting"));
			e.press(Emulator.FIRE);
		}
		assertTrue("the script picks", waitSub(10000, 9));
		assertEquals("the script moved the pointer to the tallest plant", e.getInt("StageScene", "targetIndex"), cell());
		e.press(Emulator.RSK);
		assertTrue("back jumps to the last hint", waitTrue(3000, "Sequencer", "selecting"));
		e.press(Emulator.FIRE);
		assertTrue("the real game starts", waitSub(3000, 0));
		assertEquals(false, is("GameState", "transitionPending"));
		assertEquals("tutorial seen", 1, e.call("BgmController", "readCount", 6, 188));

		e.press(Emulator.FIRE);
		assertTrue("the instruction box", waitSub(3000, 6));
		e.press(Emulator.FIRE);
		assertTrue("right pick", pick(true) < 5);
		assertTrue("the halfway box", waitSub(10000, 10));
		assertEquals("wrong pick", 5, pick(false));
		assertTrue("a wrong pick costs time", e.getInt("GameState", "baseX") > 0);
		assertTrue(pick(true) < 5);
		assertTrue(pick(true) < 5);

		assertTrue("results panel", waitSub(15000, 4));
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
			right += ((Short) e.call("BgmController", "readStat", 6, rank << 1)).intValue();
		}
		assertEquals("rounds saved by rank", 3, right);
		assertEquals(1, ((Short) e.call("BgmController", "readStat", 6, 10)).intValue());
		assertEquals("best time", total, ((Short) e.call("BgmController", "readStat", 6, 20)).intValue());

		e.press(Emulator.RSK);
		e.press(Emulator.RSK);
		Thread.sleep(1000);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		for (int i = 0; i < 6; i++) {
			e.press(Emulator.DOWN);
		}
		e.press(Emulator.FIRE);
		assertEquals("how to play", 9, e.waitAny(5000, 9));
		assertEquals(4, e.getInt("GameState", "gameMode"));
		assertTrue("the demo alone", is("GameState", "transitionPending"));
		assertTrue(waitTrue(8000, "Sequencer", "selecting"));
		e.press(Emulator.RSK);
		e.press(Emulator.FIRE);
		assertEquals("back to the menu", 6, e.waitAny(5000, 6));
	}
}
