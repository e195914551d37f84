package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Potion (screen 2, state 13): the first-play demo, a run to the results and the saved result, the menu's demo. */
public class PotionTest {

	private Emulator e;

	private int sub() throws Exception {
		return e.getInt("GameState", "subState");
	}

	private boolean flag(String className, String field) throws Exception {
		return Boolean.TRUE.equals(e.get(className, field));
	}

	private short[] heap() throws Exception {
		return (short[]) e.get("GameState", "heap");
	}

	private void waitSub(int s) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (sub() != s) {
			assertTrue("subState " + s + ", now " + sub(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** In the main menu: moves the highlight of the open page to the item and selects it. */
	private void choose(int item) throws Exception {
		for (int i = 0; i < 30 && heap()[heap()[62] + 2] != item; i++) {
			e.press(Emulator.DOWN);
		}
		assertEquals("menu item", item, heap()[heap()[62] + 2]);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
	}

	/** From a page of the main menu back to its root page. */
	private void toRootMenu() throws Exception {
		for (int i = 0; i < 10 && heap()[heap()[62]] != 0; i++) {
			e.press(Emulator.RSK);
			Thread.sleep(300);
		}
		assertEquals("root menu", 0, heap()[heap()[62]]);
	}

	/** The frame the typed digit shows once judged: 48 + digit if right, 38 + digit if wrong. */
	private int judged() throws Exception {
		int digit = heap()[e.getInt("StageRunner", "resultSprite") + 6];
		long end = System.currentTimeMillis() + 10000;
		while (digit < 38) {
			assertTrue("judged", System.currentTimeMillis() < end);
			Thread.sleep(50);
			digit = heap()[e.getInt("StageRunner", "resultSprite") + 6];
		}
		return digit;
	}

	/** Waits for the question, checks the shown ingredient and types the count (or one more). */
	private void answer(boolean right) throws Exception {
		waitSub(4);
		short[] h = heap();
		int shown = e.getInt("StageRunner", "firstSprite");
		assertTrue("ingredient bounds around (100,160)", h[shown] < 100 && 100 < h[shown + 2] && h[shown + 1] < 160
				&& 160 < h[shown + 3]);
		int count = e.getInt("StageRunner", "matchCount");
		assertTrue("count " + count, count >= 1 && count <= 9);
		int key = right ? count : count % 9 + 1;
		e.press('0' + key);
		assertEquals((right ? 48 : 38) + key, judged());
		assertEquals(right, e.getInt("StageRunner", "cursorX") < 5);
		long end = System.currentTimeMillis() + 15000;
		while (sub() >= 5 && sub() <= 10 || sub() == 14) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Rounds saved for Potion with the rank given. */
	private int rounds(int rank) throws Exception {
		return ((Number) e.call("BgmController", "readStat", 2, rank * 2)).intValue();
	}

	/** Runs the demo on its own, pressing select on its boxes; returns the judged frames of its two rounds. */
	private int[] watchDemo() throws Exception {
		int[] frames = new int[2];
		int round = -1;
		long end = System.currentTimeMillis() + 60000;
		while (e.state() == 13) {
			assertTrue("demo ends", System.currentTimeMillis() < end);
			round = e.getInt("StageRunner", "stepIndex");
			int f = heap()[e.getInt("StageRunner", "resultSprite") + 6];
			if (round >= 0 && round < 2 && f >= 38 && f <= 57) {
				frames[round] = f;
			}
			if (flag("Sequencer", "selecting")) {
				e.press(Emulator.FIRE);
			}
			Thread.sleep(50);
		}
		return frames;
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndShowsTheDemo() throws Exception {
		e = Emulator.start(Files.createTempDirectory("potion").toFile());
		e.toMainMenu(false);
		choose(1);
		choose(2);
		choose(0);
		assertEquals(13, e.waitAny(5000, 13));
		assertEquals(2, e.getInt("GameState", "screenId"));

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
		assertEquals(1, ((Number) e.call("BgmController", "readCount", 2, 188)).intValue());

		// three rounds: right, the halfway box, wrong, right
		assertEquals(3, e.getInt("StageRunner", "stepCount"));
		waitSub(0);
		e.press(Emulator.FIRE);
		answer(true);
		assertEquals("halfway box", 13, sub());
		e.press(Emulator.FIRE);
		answer(false);
		answer(true);

		// the results panel; select quits to the menu
		assertEquals("results", 11, sub());
		short[] h = heap();
		int panel = e.getInt("GameState", "resultHandle");
		end = System.currentTimeMillis() + 20000;
		while (e.state() == 13) {
			assertTrue("quit", System.currentTimeMillis() < end);
			if (h[panel + 7] >= 6) {
				e.press(Emulator.FIRE);
			}
			Thread.sleep(200);
		}
		assertEquals(6, e.state());
		assertEquals("rounds right", 2, rounds(0) + rounds(1) + rounds(2) + rounds(3) + rounds(4));
		assertEquals("the wrong answer", 1, rounds(5));
		assertTrue("best time", ((Number) e.call("BgmController", "readStat", 2, 20)).intValue() > 0);

		// how to play: the demo alone answers its first round right and its second wrong, then the menu
		toRootMenu();
		choose(2);
		choose(2);
		assertEquals(13, e.waitAny(5000, 13));
		assertEquals(4, e.getInt("GameState", "gameMode"));
		assertTrue("demo", flag("GameState", "transitionPending"));
		int[] frames = watchDemo();
		assertTrue("right " + frames[0], frames[0] >= 48);
		assertTrue("wrong " + frames[1], frames[1] >= 38 && frames[1] < 48);
		assertEquals(6, e.state());
		assertEquals("the demo saves no round", 3, rounds(0) + rounds(1) + rounds(2) + rounds(3) + rounds(4) + rounds(5));
	}
}
