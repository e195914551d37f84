package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Charms (screen 4, state 10): the first-play demo, a run to the results and the saved result. */
public class CharmsTest {

	/**
	 * Only set by the test method, so the helpers below need it started first.
	 */
	private Emulator e;
	/** The last round's penalty in ms: a second for each letter left on the grid. */
	private int penalty;
	/** Rounds saved for this game, per rank. */
	private int[] counts = new int[6];

	/**
	 * Each row is dx, dy and the key for that step. The row order is the order in which path and
	 * key try neighbours, and tile finds a key's offset here.
	 */
	private static final int[][] STEPS = {{0, -1, Emulator.UP}, {0, 1, Emulator.DOWN}, {-1, 0, Emulator.LEFT},
			{1, 0, Emulator.RIGHT}};

	private int columns, rows, cycle;
	private int[] letter, value, word;

	/** Reads the grid: each cell's letter (-1 empty), its value (-1 none: a decoy), and the spell word. */
	private void readGrid() throws Exception {
		short[] h = e.heap();
		columns = e.getInt("CharmsScene", "columns");
		rows = e.getInt("CharmsScene", "rows");
		cycle = e.getInt("CharmsScene", "cycle");
		letter = new int[columns * rows];
		value = new int[columns * rows];
		for (int c = 0; c < letter.length; c++) {
			// Tiles are 14 shorts each, one after another from h[54], in row-major order. For
			// example, with 5 columns, cell (2, 1) is c = 7 and its fields start at h[54] + 98.
			int tile = h[54] + c * 14;
			// A cell whose field 12 is not -1 reads as empty, so path and key never step onto it.
			letter[c] = h[tile + 12] == -1 ? h[tile + 10] : -1;
			value[c] = h[tile + 11];
		}
		// The byte just after the level's offset in GameState.bytes chooses the symbols of the
		// word.
		int kind = ((byte[]) e.get("GameState", "bytes"))[e.getInt("CharmsScene", "levelOffset") + 1];
		word = new int[cycle];
		for (int k = 0; k < cycle; k++) {
			// The word has cycle letters. path takes them modulo cycle, so the word repeats along
			// the grid.
			word[k] = ((Number) e.call("Text", "symbolFor", kind, k)).intValue();
		}
	}

	private int[] cursor() throws Exception {
		short[] h = e.heap();
		// x, y, and the index in word of the letter expected next.
		return new int[] {h[h[55] + 8], h[h[55] + 9], h[h[55] + 10]};
	}

	/** Keys from (x, y) over every free cell with a value, spelling the word from letter k on; null if none. */
	private List<Integer> path(int x, int y, int k) {
		// Decoys (value -1) are not counted, so the spell ends with them still on the grid.
		boolean left = false;
		for (int c = 0; c < letter.length; c++) {
			left |= letter[c] != -1 && value[c] != -1;
		}
		if (!left) {
			// An empty list, not null, means the word is complete. Callers append keys to it.
			return new ArrayList<Integer>();
		}
		for (int[] s : STEPS) {
			int nx = x + s[0], ny = y + s[1], c = ny * columns + nx;
			// A step must stay on the grid and land on the expected letter with a value, so decoys
			// are never entered.
			if (nx >= 0 && ny >= 0 && nx < columns && ny < rows && value[c] != -1 && letter[c] == word[k]) {
				int was = letter[c];
				// The cell is blanked while the rest is searched so the path cannot reuse it. It
				// is restored afterwards, so letter matches the game again whichever way the
				// search ends.
				letter[c] = -1;
				List<Integer> rest = path(nx, ny, (k + 1) % cycle);
				letter[c] = was;
				if (rest != null) {
					// The key is put in front, so the list runs from the start cell.
					rest.add(0, s[2]);
					return rest;
				}
			}
		}
		// null means a dead end here, which the caller backtracks past.
		return null;
	}

	/** The key toward a free neighbour: with the expected letter and a value (or a decoy), or with another letter. */
	private int key(boolean expected, boolean decoy) throws Exception {
		int[] at = cursor();
		for (int[] s : STEPS) {
			int nx = at[0] + s[0], ny = at[1] + s[1], c = ny * columns + nx;
			if (nx >= 0 && ny >= 0 && nx < columns && ny < rows && letter[c] != -1
					&& (letter[c] == word[at[2]]) == expected && (!expected || (value[c] == -1) == decoy)) {
				return s[2];
			}
		}
		// Fails the test instead of returning a key that would not fit the grid.
		throw new AssertionError("no such neighbour");
	}

	/** The fields of the tile next to at in the direction of key. */
	private short[] tile(int[] at, int key) throws Exception {
		short[] h = e.heap();
		for (int[] s : STEPS) {
			if (s[2] == key) {
				int t = h[54] + ((at[1] + s[1]) * columns + at[0] + s[0]) * 14;
				short[] f = new short[14];
				// A copy of the fields at the time of the call; later frames do not change it.
				System.arraycopy(h, t, f, 0, 14);
				return f;
			}
		}
		throw new AssertionError();
	}

	/** Plays a round: the word along the grid to its end, or (wrong) into the decoy beside the start. */
	private int round(boolean right) throws Exception {
		// Sub-state 2 waits for select; 3 is the grid being played.
		e.expectSub(20000, 2);
		e.press(Emulator.FIRE);
		e.expectSub(20000, 3);
		// Read only once sub-state 3 is reached, so the grid is this round's.
		readGrid();
		if (right) {
			int[] at = cursor();
			int wrong = key(false, false);
			e.press(wrong);
			// A wrong letter leaves x, y and the word index unchanged.
			assertArrayEquals("a wrong letter is refused", at, cursor());
			// Field 5 of the refused tile becomes 2.
			assertEquals("and flashes", 2, tile(at, wrong)[5]);
			for (int k : path(at[0], at[1], at[2])) {
				e.press(k);
			}
		} else {
			// The expected letter on a decoy, which is the wrong move.
			e.press(key(true, true));
		}
		// the round's rank is counted in the saved records when the round ends
		long end = System.currentTimeMillis() + 20000;
		// Taken before polling, so exactly one rank's count can be seen to rise.
		int[] before = counts.clone();
		while (true) {
			for (int rank = 0; rank < 6; rank++) {
				counts[rank] = e.stat(4, rank * 2);
				if (counts[rank] != before[rank]) {
					// The round adds one record, never more.
					assertEquals(before[rank] + 1, counts[rank]);
					penalty = e.getInt("GameState", "cacheTick");
					// A right round leaves no letters and so no penalty; the wrong round always
					// has one.
					assertEquals("penalty " + penalty, right, penalty == 0);
					return rank;
				}
			}
			assertTrue("round ends", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test(timeout = 150000)
	public void playsARunToTheResultsAndSavesIt() throws Exception {
		e = Emulator.startAtMenu("charms", false);
		e.practice(4);
		assertEquals(10, e.waitAny(5000, 10));
		assertEquals(4, e.getInt("GameState", "screenId"));
		e.skipDemoFromFirstBox(4);

		// the summary of the run's times, then three rounds: right, right (then the halfway box), wrong
		e.expectSub(20000, 1);
		e.press(Emulator.FIRE);
		// Ranks grow worse as the number rises, so the wrong round must rank above the right one.
		int first = round(true);
		round(true);
		e.expectSub(20000, 15);
		e.press(Emulator.FIRE);
		int last = round(false);
		assertTrue("ranks " + first + ", " + last, last > first);

		// the results panel; select quits to the menu
		e.expectSub(20000, 11);
		short[] heap = e.heap();
		int panel = e.resultPanel();
		// Bit 0x2000 of field 4 is clear while the panel is shown.
		assertEquals("results shown", 0, heap[panel + 4] & 0x2000);
		int total = heap[panel + 17];
		// The penalty in ms becomes tenths. For example, 3 letters left gives 3000 ms, which adds
		// 30 to the total over field 16.
		assertEquals("penalty in the total", penalty / 100, total - heap[panel + 16]);
		e.quitResults(10);

		// the saved records, read back from the store
		e.call("SaveStore", "start");
		for (int rank = 0; rank < 6; rank++) {
			assertEquals(counts[rank], e.stat(4, rank * 2));
		}
		// This is the game's first run, so its total is the best time.
		assertEquals("best time", total, e.stat(4, 20));
		assertEquals(1, e.count(4, 188));
	}
}
