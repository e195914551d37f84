package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Transfiguration (screen 1, state 14) from the main menu: the first-play demo (skipped with back), a run of
 * puzzles solved piece by piece with the keys (two pieces by the hint), the results panel and the grades saved
 * as shown, hints counted; then the demo alone from the how-to-play menu, and the pieces' triangle fill.
 */
public class TransfigurationTest {

	private Emulator e;

	/** The selected piece (a record 16 shorts long; index 1..7 after the target outline). */
	private int selected() throws Exception {
		short[] v = e.heap();
		// heap[57] points at a record whose field 5 is the start of the selected piece's record.
		return v[v[57] + 5];
	}

	/** Solution 0 of the puzzle being played for piece index k: x, y, turn. */
	private int[] target(int k) throws Exception {
		short[] v = e.heap();
		byte[] b = (byte[]) e.get("GameState", "bytes");
		// After the byte at +4, which counts 4-byte entries, come 6 bytes per piece starting from
		// k 1. With 3 entries and k 2, at is heap[70] + 23.
		int at = v[70] + 5 + 4 * b[v[70] + 4] + 6 * (k - 1);
		int[] t = new int[3];
		for (int i = 0; i < 3; i++) {
			// Each field is a little-endian signed short.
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
		// Offsets 6 and 7 hold x and y; the loop takes at most 80 steps.
		for (int n = 0; n < 80 && Math.abs(goal - e.heap()[piece + 6 + axis]) > 40; n++) {
			int d = goal - e.heap()[piece + 6 + axis];
			int key = d > 0 ? more : less;
			// When far off, the key is held until within 110 (for at most 3 s), then taps close in
			// to 40.
			if (Math.abs(d) > 150) {
				e.keyDown(key);
				long end = System.currentTimeMillis() + 3000;
				while (Math.abs(goal - e.heap()[piece + 6 + axis]) > 110 && System.currentTimeMillis() < end) {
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
		// Piece records lie 16 shorts apart from heap[55], so heap[55] + 48 gives k 3.
		int k = (piece - e.heap()[55]) / 16;
		int[] t = target(k);
		for (int n = 0; n < 8; n++) {
			// The turn at offset 8 is compared modulo 8. Pieces 3 and 6 compare only its parity,
			// and piece 7 compares it modulo 4.
			int d = (t[2] - e.heap()[piece + 8]) & 7;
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
		// Offset 15 becomes 1 once the piece is placed. The loop makes up to four rounds of moves,
		// each waiting up to 1.5 s for it.
		for (int n = 0; n < 4 && e.heap()[piece + 15] == 0; n++) {
			move(piece, 0, t[0]);
			move(piece, 1, t[1]);
			long end = System.currentTimeMillis() + 1500;
			while (e.heap()[piece + 15] == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		assertEquals("piece " + k + " placed", 1, e.heap()[piece + 15]);
	}

	/** From the summary of a puzzle (or of the run) to the play, skipping what the select key skips. */
	private void toPlay() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (e.sub() != 11 && System.currentTimeMillis() < end) {
			// SubStates up to 3 give way to select; 11 is play.
			if (e.sub() <= 3) {
				e.press(Emulator.FIRE);
			}
			Thread.sleep(100);
		}
		assertEquals("playing", 11, e.sub());
	}

	@Test(timeout = 150000)
	public void playsFromTheMenuToTheResultsAndSavesThem() throws Exception {
		e = Emulator.startAtMenu("trans", false);
		e.practice(1);
		assertEquals(14, e.state());
		assertEquals(1, e.getInt("GameState", "screenId"));
		e.skipDemo(1, 4500);

		// heap[92] points at the puzzle count.
		int puzzles = e.heap()[e.heap()[92]];
		int penalty = 0;
		int[] shown = new int[6];
		assertTrue("several puzzles", puzzles >= 2);
		for (int p = 0; p < puzzles; p++) {
			toPlay();
			// Two hints are taken, on the first puzzle only.
			for (int hint = 0; p == 0 && hint < 2; hint++) {
				assertTrue(e.waitSub(5000, 11));
				int before = e.getInt("GameState", "cacheTick");
				e.press(Emulator.LSK);
				assertTrue("hint asked", e.waitSub(2000, 12));
				int piece = selected();
				e.press(Emulator.LSK);
				long end = System.currentTimeMillis() + 5000;
				while (e.heap()[piece + 15] == 0 && System.currentTimeMillis() < end) {
					Thread.sleep(20);
				}
				assertEquals("the hint puts the piece in place", 1, e.heap()[piece + 15]);
				// Each hint adds (byte at heap[70] + 4) * 500 to cacheTick, so byte 2 gives 3000.
				penalty = (((byte[]) e.get("GameState", "bytes"))[e.heap()[70]] + 4) * 500;
				assertEquals("hint penalty", penalty, e.getInt("GameState", "cacheTick") - before);
			}
			// SubState 14 still belongs to the puzzle; 15 and above mean solved.
			while (e.sub() == 11 || e.sub() == 14) {
				if (e.sub() == 11 && e.heap()[selected() + 15] == 0) {
					place();
					Thread.sleep(150);
				}
				Thread.sleep(20);
			}
			assertTrue("solved", e.sub() >= 15);
			assertEquals("halfway box", 1, e.heap()[87]);
			assertTrue("the grade is shown", e.waitSub(5000, 17));
			// Grade frames 86..91 map to ranks 0..5.
			shown[e.heap()[e.getInt("GameState", "menuHandle") + 12] - 86]++;
		}
		assertTrue("results panel", e.waitSub(20000, 18));
		int run = e.getInt("GameState", "progress");
		assertTrue("the run time counts the hint", run > penalty);
		for (int n = 0; n < 20 && e.state() == 14; n++) {
			e.press(Emulator.FIRE);
			Thread.sleep(300);
		}
		assertEquals("quit goes back to the menu", 6, e.waitAny(3000, 6));
		for (int rank = 0; rank < 6; rank++) {
			assertEquals("puzzles saved with the grade shown, hints counted: " + rank, shown[rank], e.stat(1, rank * 2));
		}
		// progress / 100 is the saved time in tenths: 12345 saves 123, so progress counts
		// milliseconds.
		assertEquals("best time saved (1/10 s)", run / 100, e.stat(1, 20));

		// how to play: the demo alone, back to the menu
		e.howToPlay(1);
		assertEquals(14, e.state());
		assertEquals(4, e.getInt("GameState", "gameMode"));
		assertEquals(Boolean.TRUE, e.get("GameState", "transitionPending"));
		e.press(Emulator.RSK);
		Thread.sleep(300);
		e.press(Emulator.FIRE);
		assertEquals("back to the menu", 6, e.waitAny(5000, 6));

		// the pieces' fill: one span a row, down to the lowest corner and no further (a corner left of the long edge)
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(40, 40);
		e.set("Util", "graphics", img.getGraphics());
		// The corners are (20,0), (10,10) and (20,20). Row y fills x from 10 + |y - 10| to 20, so
		// row 10 spans 10..20 and rows 0 and 20 fill only x 20.
		e.call("Util", "fillTriangle", 20, 0, 10, 10, 20, 20, 0xFFFF0000, null, 0);
		e.set("Util", "graphics", null);
		int[] row = new int[40];
		for (int y = 0; y < 40; y++) {
			img.getRGB(row, 0, 40, 0, y, 40, 1);
			for (int x = 0; x < 40; x++) {
				boolean in = y <= 20 && x <= 20 && x >= 10 + Math.abs(y - 10);
				// Only RGB is compared, since the drawn colour is opaque red.
				assertEquals("pixel " + x + "," + y, in, (row[x] & 0xFFFFFF) == 0xFF0000);
			}
		}
	}
}
