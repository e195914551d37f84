package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Transfiguration (screen 1, state 14) from the main menu: the first-play demo (skipped with back), a run of
 * puzzles solved piece by piece with the keys (one piece by the hint), the results panel and the saved result;
 * then the demo alone from the how-to-play menu.
 */
public class TransfigurationTest {

	private Emulator e;

	private short[] vars() throws Exception {
		return (short[]) e.get("GameState", "heap");
	}

	private int sub() throws Exception {
		return e.getInt("GameState", "subState");
	}

	private boolean waitSub(int s, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (sub() == s) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** The selected piece (a record 16 shorts long; index 1..7 after the target outline). */
	private int selected() throws Exception {
		short[] v = vars();
		return v[v[57] + 5];
	}

	/** Solution 0 of the puzzle being played for piece index k: x, y, turn. */
	private int[] target(int k) throws Exception {
		short[] v = vars();
		byte[] b = (byte[]) e.get("GameState", "bytes");
		int at = v[70] + 5 + 4 * b[v[70] + 4] + 6 * (k - 1);
		int[] t = new int[3];
		for (int i = 0; i < 3; i++) {
			t[i] = (short) (b[at + 2 * i] & 255 | b[at + 2 * i + 1] << 8);
		}
		return t;
	}

	private void tap(int key) throws Exception {
		e.keyDown(key);
		Thread.sleep(5);
		e.keyUp(key);
		Thread.sleep(90);
	}

	/** Moves the piece along one axis (0 x, 1 y) until it is within 40 units of the goal. */
	private void move(int piece, int axis, int goal) throws Exception {
		int less = axis == 0 ? Emulator.LEFT : Emulator.UP;
		int more = axis == 0 ? Emulator.RIGHT : Emulator.DOWN;
		for (int n = 0; n < 80 && Math.abs(goal - vars()[piece + 6 + axis]) > 40; n++) {
			int d = goal - vars()[piece + 6 + axis];
			int key = d > 0 ? more : less;
			if (Math.abs(d) > 150) {
				e.keyDown(key);
				long end = System.currentTimeMillis() + 3000;
				while (Math.abs(goal - vars()[piece + 6 + axis]) > 110 && System.currentTimeMillis() < end) {
					Thread.sleep(2);
				}
				e.keyUp(key);
				Thread.sleep(90);
			} else {
				tap(key);
			}
		}
	}

	/** Turns, moves and drops the selected piece on its place; returns when it is placed. */
	private void place() throws Exception {
		int piece = selected();
		int k = (piece - vars()[55]) / 16;
		int[] t = target(k);
		for (int n = 0; n < 8; n++) {
			int d = (t[2] - vars()[piece + 8]) & 7;
			if (k == 3 || k == 6) {
				d &= 1;
			} else if (k == 7) {
				d &= 3;
			}
			if (d == 0) {
				break;
			}
			tap(d > 4 || (k == 7 && d == 3) ? '*' : '#');
			Thread.sleep(200);
		}
		for (int n = 0; n < 4 && vars()[piece + 15] == 0; n++) {
			move(piece, 0, t[0]);
			move(piece, 1, t[1]);
			long end = System.currentTimeMillis() + 1500;
			while (vars()[piece + 15] == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		assertEquals("piece " + k + " placed", 1, vars()[piece + 15]);
	}

	/** From the summary of a puzzle (or of the run) to the play, skipping what the select key skips. */
	private void toPlay() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (sub() != 11 && System.currentTimeMillis() < end) {
			if (sub() <= 3) {
				e.press(Emulator.FIRE);
			}
			Thread.sleep(100);
		}
		assertEquals("playing", 11, sub());
	}

	/** In the main menu: moves the highlight of the open page to the item and selects it. */
	private void choose(int item) throws Exception {
		for (int n = 0; n < 20 && vars()[vars()[62] + 2] != item; n++) {
			e.press(vars()[vars()[62] + 2] < item ? Emulator.DOWN : Emulator.UP);
		}
		e.press(Emulator.FIRE);
		Thread.sleep(1000);
	}

	@Test(timeout = 150000)
	public void playsFromTheMenuToTheResultsAndSavesThem() throws Exception {
		e = Emulator.start(Files.createTempDirectory("trans").toFile());
		e.toMainMenu(false);
		choose(1);
		choose(1);
		choose(0);
		assertEquals(14, e.state());
		assertEquals(1, e.getInt("GameState", "screenId"));
		// first play: the demo runs; back skips to its last box, select ends it and the run starts
		assertEquals(Boolean.TRUE, e.get("GameState", "transitionPending"));
		assertEquals(Boolean.TRUE, e.get("Sequencer", "running"));
		e.press(Emulator.RSK);
		Thread.sleep(300);
		e.press(Emulator.FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (e.get("GameState", "transitionPending") == Boolean.TRUE && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(Boolean.FALSE, e.get("GameState", "transitionPending"));
		assertEquals("demo seen", 1, e.call("BgmController", "readCount", 1, 188));

		int puzzles = vars()[vars()[92]];
		int penalty = 0;
		assertTrue("several puzzles", puzzles >= 2);
		for (int p = 0; p < puzzles; p++) {
			toPlay();
			if (p == 0) {
				int before = e.getInt("GameState", "cacheTick");
				e.press(Emulator.LSK);
				assertTrue("hint asked", waitSub(12, 2000));
				int piece = selected();
				e.press(Emulator.LSK);
				end = System.currentTimeMillis() + 5000;
				while (vars()[piece + 15] == 0 && System.currentTimeMillis() < end) {
					Thread.sleep(20);
				}
				assertEquals("the hint puts the piece in place", 1, vars()[piece + 15]);
				penalty = (((byte[]) e.get("GameState", "bytes"))[vars()[70]] + 4) * 500;
				assertEquals("hint penalty", penalty, e.getInt("GameState", "cacheTick") - before);
			}
			boolean halfway = false;
			while (sub() == 11 || sub() == 14) {
				halfway |= sub() == 14;
				if (sub() == 11 && vars()[selected() + 15] == 0) {
					place();
					Thread.sleep(150);
				}
				Thread.sleep(20);
			}
			assertTrue("solved", sub() >= 15);
			assertTrue("halfway box", halfway);
		}
		assertTrue("results panel", waitSub(18, 20000));
		int run = e.getInt("GameState", "progress");
		assertTrue("the run time counts the hint", run > penalty);
		for (int n = 0; n < 20 && e.state() == 14; n++) {
			e.press(Emulator.FIRE);
			Thread.sleep(300);
		}
		assertEquals("quit goes back to the menu", 6, e.waitAny(3000, 6));
		int rounds = 0;
		for (int r = 0; r < 6; r++) {
			rounds += ((Number) e.call("BgmController", "readStat", 1, r << 1)).intValue();
		}
		assertEquals("puzzles saved by rank", puzzles, rounds);
		assertEquals("best time saved (1/10 s)", run / 100, ((Number) e.call("BgmController", "readStat", 1, 20)).intValue());

		// how to play: the demo alone, back to the menu
		for (int n = 0; n < 5 && vars()[vars()[62]] != 0; n++) {
			e.press(Emulator.RSK);
			Thread.sleep(300);
		}
		choose(2);
		choose(1);
		assertEquals(14, e.state());
		assertEquals(4, e.getInt("GameState", "gameMode"));
		assertEquals(Boolean.TRUE, e.get("GameState", "transitionPending"));
		e.press(Emulator.RSK);
		Thread.sleep(300);
		e.press(Emulator.FIRE);
		assertEquals("back to the menu", 6, e.waitAny(5000, 6));
	}
}
