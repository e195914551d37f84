package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Astronomy (state 8) from the main menu: the first-play demo skipped, a practice run to its results and back. */
public class AstronomyTest {

	private Emulator e;

	/** Drives the cursor with the arrow keys until it has snapped onto the star. */
	private void steer(int star) throws Exception {
		// The cursor record starts where the link table ends (h[55]), so it is read once here.
		int cursor = e.heap()[55];
		long end = System.currentTimeMillis() + 15000;
		int held = 0;
		while (System.currentTimeMillis() < end) {
			short[] h = e.heap();
			int dx = h[star + 8] - h[cursor + 8];
			int dy = h[star + 9] - h[cursor + 9];
			// 169 is 13 squared: the star must be the nearest and within 13 units of the cursor.
			boolean on = e.getInt("EffectPool", "nearestIndex") == star && dx * dx + dy * dy < 169;
			// An axis within 6 of the star holds no key, so the cursor is not pushed past the
			// star.
			int want = on ? 0 : (dx > 6 ? Emulator.RIGHT : dx < -6 ? Emulator.LEFT : 0);
			int wantY = on ? 0 : (dy > 6 ? Emulator.DOWN : dy < -6 ? Emulator.UP : 0);
			// Key codes are negative, -1 to -4, so code -k maps to bit k of the mask.
			int keys = (want != 0 ? 1 << -want : 0) | (wantY != 0 ? 1 << -wantY : 0);
			// Only changes are sent: keys no longer wanted are released and new ones pressed, so
			// held keys are not pressed again every 10 ms.
			for (int k = 1; k <= 4; k++) {
				if ((held & 1 << k) != 0 && (keys & 1 << k) == 0) {
					e.keyUp(-k);
				} else if ((held & 1 << k) == 0 && (keys & 1 << k) != 0) {
					e.keyDown(-k);
				}
			}
			held = keys;
			if (on) {
				// released: the cursor snaps onto the star within two frames, or after its idle wait
				Thread.sleep(200);
				if (e.getInt("EffectPool", "nearestIndex") == star) {
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("cursor never reached star " + star);
	}

	private void pick(int star) throws Exception {
		steer(star);
		e.press(Emulator.FIRE);
	}

	/** The first link still to be found (+5 == 0): {link, starA, starB}, starting from the picked star if any. */
	private int[] hiddenLink() throws Exception {
		short[] h = e.heap();
		int last = e.getInt("EffectPool", "lastIndex");
		int[] found = null;
		for (int l = h[54]; l < h[55]; l += 8) {
			if (h[l + 5] == 0) {
				// A link ending at the picked star wins at once. One starting there replaces the
				// first unfound link but can still be overtaken.
				if (last == h[l + 7]) {
					return new int[] {l, h[l + 7], h[l + 6]};
				}
				if (found == null || last == h[l + 6]) {
					found = new int[] {l, h[l + 6], h[l + 7]};
				}
			}
		}
		return found;
	}

	/** The first star that no link still to be found joins to the given one. */
	private int unlinkedStar(int star) throws Exception {
		short[] h = e.heap();
		// Star records are 13 shorts, from spriteBase up to h[54], where the link table begins.
		next: for (int s = e.getInt("LevelScene", "spriteBase"); s < h[54]; s += 13) {
			if (s == star) {
				continue;
			}
			for (int l = h[54]; l < h[55]; l += 8) {
				if (h[l + 5] == 0 && (h[l + 6] == s && h[l + 7] == star || h[l + 7] == s && h[l + 6] == star)) {
					continue next;
				}
			}
			return s;
		}
		throw new AssertionError("every star is joined to " + star);
	}

	@Test(timeout = 150000)
	public void practiceRunToResultsAndBack() throws Exception {
		e = Emulator.startAtMenu("astronomy", false);
		e.practice(3);
		assertEquals("Astronomy", 8, e.waitAny(5000, 8));
		e.skipDemo(3, 0);

		int rounds = 0;
		boolean wrong = false;
		boolean halfway = false;
		while (true) {
			if (e.sub() == 4) {
				e.press(Emulator.FIRE);
			}
			long end = System.currentTimeMillis() + 15000;
			int s;
			// Wait for play (1) or the end of the level (7), noting the halfway box (10) on the
			// way.
			while ((s = e.sub()) != 1 && s != 7 && System.currentTimeMillis() < end) {
				halfway |= s == 10;
				Thread.sleep(20);
			}
			if (s == 7) {
				break;
			}
			assertEquals("round " + rounds + " plays", 1, s);
			rounds++;
			int[] link;
			// This ends when every link is found or the round leaves play.
			while ((link = hiddenLink()) != null && e.sub() == 1) {
				if (e.getInt("EffectPool", "lastIndex") != link[1]) {
					pick(link[1]);
					assertEquals("picked", link[1], e.getInt("EffectPool", "lastIndex"));
				}
				// Only one wrong pick is made in the whole test.
				if (!wrong) {
					// wrong: no link to find joins the two stars; the star blinks, nothing is drawn
					int other = unlinkedStar(link[1]);
					pick(other);
					assertEquals("blinks", 2, e.heap()[other + 10]);
					assertEquals("still picked", link[1], e.getInt("EffectPool", "lastIndex"));
					wrong = true;
				}
				pick(link[2]);
				// The last link can end the round before its flag is read, so leaving play also
				// counts.
				assertTrue("link drawn", e.heap()[link[0] + 5] == 1 || e.sub() != 1);
			}
		}
		assertEquals("rounds of level 0", 3, rounds);
		assertTrue("halfway box", halfway);

		// results panel: once its count-up is over, select quits back to the menu
		assertEquals("results shown", 8, e.waitResults(20000));
		e.closeResults();

		assertEquals("rounds saved", 3, e.rounds(3, 6));
		assertTrue("best time saved", e.stat(3, 20) > 0);
		assertEquals(1, e.getInt("SaveStore", "attempts"));
	}
}
