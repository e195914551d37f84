package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Records: a Divination run is played, the statistics page, the overall page and the chart show what it
 * saved; after a quit and a restart with the same record store the same pages and values come back.
 */
public class RecordsTest {

	private static final int[] SLOT_KEYS = { Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT };

	private static Emulator e;

	private static int sub() throws Exception {
		return e.getInt("GameState", "subState");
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
		while (System.currentTimeMillis() < end && !((Boolean) e.get(cls, field)).booleanValue()) {
			Thread.sleep(30);
		}
		return ((Boolean) e.get(cls, field)).booleanValue();
	}

	private static int stat(int off) throws Exception {
		return ((Short) e.call("BgmController", "readStat", 0, off)).intValue();
	}

	private static int count(int off) throws Exception {
		return ((Integer) e.call("BgmController", "readCount", 0, off)).intValue();
	}

	/** The text of the page on screen ('|' breaks the lines). */
	private static String page() throws Exception {
		Object text = e.get("TextRenderer", "textBuffer");
		Field chars = text.getClass().getDeclaredField("chars");
		chars.setAccessible(true);
		return new String((char[]) chars.get(text), 0, text.getClass().getField("length").getInt(text));
	}

	/** Practice Divination from the main menu: the demo skipped, four rounds, one of them wrong. */
	private static void playDivination() throws Exception {
		e.choose(1);
		e.choose(0);
		e.press(Emulator.FIRE);
		assertEquals("Divination", 7, e.waitAny(5000, 7));
		assertTrue(waitTrue(5000, "Sequencer", "selecting"));
		e.press(Emulator.RSK);
		assertTrue(waitTrue(3000, "Sequencer", "selecting"));
		e.press(Emulator.FIRE);
		assertTrue("the game starts", waitSub(3000, 0));
		e.press(Emulator.FIRE);
		for (int round = 0; round < 4; round++) {
			assertTrue("round " + round, waitSub(15000, 2, 10));
			if (sub() == 10) {
				assertTrue(waitSub(15000, 2));
			}
			int slot = ((short[]) e.get("GameState", "heap"))[58];
			e.press(SLOT_KEYS[round == 1 ? (slot + 1) & 3 : slot]);
			assertTrue(waitSub(3000, 12, 11, 8));
		}
		assertTrue("results panel", waitSub(10000, 9));
		short[] heap = (short[]) e.get("GameState", "heap");
		int panel = e.getInt("GameState", "resultHandle");
		long end = System.currentTimeMillis() + 20000;
		while (heap[panel + 7] != 8 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		e.press(Emulator.FIRE);
		assertEquals("back to the menu", 6, e.waitAny(5000, 6));
		e.press(Emulator.RSK);
		e.press(Emulator.RSK);
		Thread.sleep(1000);
	}

	/** What Divination's statistics page must say, built from the saved record. */
	private static String expectedPage() throws Exception {
		String[] grades = { "Outstanding", "Excellent", "Good", "Fair", "Poor", "Too slow" };
		String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		int rounds = 0;
		StringBuilder s = new StringBuilder("|Grades|");
		for (int rank = 0; rank < 6; rank++) {
			int n = stat(rank << 1);
			rounds += n;
			if (n > 0) {
				s.append(grades[rank]).append(": ").append(n).append('|');
			}
		}
		int best = stat(20);
		s.append("|Best times|Easy|").append(best / 10).append('.').append(best % 10).append("s - ").append(count(28))
				.append(' ').append(months[count(32)]).append(' ').append(2000 + count(36));
		s.append("|Normal|No time|Hard| No time|Expert|No time|Award|").append(grades[count(187) - 1]);
		return "Played Divination " + rounds + " rounds|" + s;
	}

	/** Records > statistics: the overall page, then Divination's; returns Divination's text. */
	private static String statistics(int attempts, int wins) throws Exception {
		e.choose(0);
		assertEquals(1, sub());
		String overall = page();
		assertTrue(overall, overall.contains("|Attempts|" + attempts + "|Wins|" + wins + "||Best game: Divination"));
		e.press(Emulator.RIGHT);
		String divination = page();
		assertEquals(expectedPage(), divination);
		e.press(Emulator.LEFT);
		assertEquals("left goes back to the overall page", overall.substring(overall.indexOf("Attempts")),
				page().substring(page().indexOf("Attempts")));
		e.press(Emulator.RSK);
		assertTrue("back to the records menu", waitSub(2000, 0));
		return divination;
	}

	@Test(timeout = 150000)
	public void aPlayedGameShowsInTheRecordsAndSurvivesARestart() throws Exception {
		File home = Files.createTempDirectory("records").toFile();
		e = Emulator.start(home);
		e.toMainMenu(false);
		Thread.sleep(2000);
		playDivination();
		short[] saved = new short[97];
		for (int i = 0; i < 97; i++) {
			saved[i] = (short) stat(i << 1);
		}
		assertEquals("one run", 1, e.getInt("BgmController", "attempts"));
		assertEquals("three rounds right, one wrong", 4, saved[0] + saved[1] + saved[2] + saved[3] + saved[4] + saved[5]);
		assertEquals("the wrong round", 1, saved[5]);

		int wins = e.getInt("BgmController", "wins");
		e.choose(3);
		String before = statistics(1, wins);
		e.choose(1);
		assertEquals("the chart", 2, sub());
		int peak = saved[62];
		for (int i = 20; i < 30; i++) {
			peak = Math.max(peak, saved[i]);
		}
		File png = new File(home, "chart.png");
		e.snap(png.getPath());
		assertEquals("the best time line of the easy series", 0xff0000,
				ImageIO.read(png).getRGB(120, 110 + saved[10] * 100 / peak) & 0xffffff);
		e.press(Emulator.RSK);
		e.press(Emulator.RSK);
		e.press(Emulator.RSK);
		e.press(Emulator.LSK);
		assertTrue("quit", e.waitState(17, 5000) || e.destroyed());

		e = Emulator.start(home);
		assertEquals("no language menu after a restart", 5, e.waitAny(60000, 3, 5));
		e.toMainMenu(false);
		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] stored = store.getRecord(2);
		store.closeRecordStore();
		for (int i = 0; i < 97; i++) {
			assertEquals("stored byte " + (i << 1), saved[i], (short) (stored[i << 1] & 255 | stored[(i << 1) + 1] << 8));
			assertEquals("loaded byte " + (i << 1), saved[i], stat(i << 1));
		}
		e.choose(4);
		assertEquals("the same page after the restart", before, statistics(1, wins));
	}
}
