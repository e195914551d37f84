/*
 * Plays one practice Divination run with four rounds, one answered wrong, then checks three
 * things: the raw statistics through e.stat, the overall and Divination text pages, and one pixel
 * of the chart. It then quits, restarts on the same home directory, and compares the stored record
 * 2 of the "save" store and the loaded statistics with the values copied before. The static e is
 * shared by every helper and is replaced at the restart, so the helpers always act on the running
 * emulator.
 */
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

	private static Emulator e;

	/** The text of the page on screen ('|' breaks the lines). */
	private static String page() throws Exception {
		// Only the first length characters of the private chars array belong to the page; anything
		// after them is ignored.
		Object text = e.get("TextRenderer", "textBuffer");
		Field chars = text.getClass().getDeclaredField("chars");
		chars.setAccessible(true);
		return new String((char[]) chars.get(text), 0, text.getClass().getField("length").getInt(text));
	}

	/** Practice Divination from the main menu: the demo skipped, four rounds, one of them wrong. */
	private static void playDivination() throws Exception {
		e.practice(0);
		assertEquals("Divination", 7, e.waitAny(5000, 7));
		assertTrue(e.waitFlag(5000, "Sequencer", "selecting"));
		e.press(Emulator.RSK);
		assertTrue(e.waitFlag(3000, "Sequencer", "selecting"));
		e.press(Emulator.FIRE);
		assertTrue("the game starts", e.waitSub(3000, 0));
		e.press(Emulator.FIRE);
		for (int round = 0; round < 4; round++) {
			assertTrue("round " + round, e.waitSub(15000, 2, 10));
			if (e.sub() == 10) {
				assertTrue(e.waitSub(15000, 2));
			}
			// Only round 1 is answered wrong; the wrong answer is counted under the last grade,
			// which the test checks through saved[5].
			e.pressSlot(round != 1);
			assertTrue(e.waitSub(3000, 12, 11, 8));
		}
		assertTrue("results panel", e.waitSub(10000, 9));
		e.closeResults();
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
			// Offsets are byte offsets of two-byte values, so grade rank r sits at 2r, and grades
			// with a count of zero are left off the page.
			int n = e.stat(0, rank << 1);
			rounds += n;
			if (n > 0) {
				s.append(grades[rank]).append(": ").append(n).append('|');
			}
		}
		int best = e.stat(0, 20);
		// The best time is in tenths of a second, so 123 prints as "12.3s"; the day, the month
		// index and the years after 2000 follow.
		s.append("|Best times|Easy|").append(best / 10).append('.').append(best % 10).append("s - ").append(e.count(0, 28))
				.append(' ').append(months[e.count(0, 32)]).append(' ').append(2000 + e.count(0, 36));
		// The award value is one-based, so 1 maps to "Outstanding".
		s.append("|Normal|No time|Hard| No time|Expert|No time|Award|").append(grades[e.count(0, 187) - 1]);
		return "Played Divination " + rounds + " rounds|" + s;
	}

	/** Records > statistics: the overall page, then Divination's; returns Divination's text. */
	private static String statistics(int attempts, int wins) throws Exception {
		e.choose(0);
		assertEquals(1, e.sub());
		String overall = page();
		assertTrue(overall, overall.contains("|Attempts|" + attempts + "|Wins|" + wins + "||Best game: Divination"));
		e.press(Emulator.RIGHT);
		String divination = page();
		assertEquals(expectedPage(), divination);
		e.press(Emulator.LEFT);
		// Only the text from "Attempts" on is compared after going back; the beginning of the
		// overall page is not checked.
		assertEquals("left goes back to the overall page", overall.substring(overall.indexOf("Attempts")),
				page().substring(page().indexOf("Attempts")));
		e.press(Emulator.RSK);
		assertTrue("back to the records menu", e.waitSub(2000, 0));
		return divination;
	}

	@Test(timeout = 150000)
	public void aPlayedGameShowsInTheRecordsAndSurvivesARestart() throws Exception {
		File home = Files.createTempDirectory("records").toFile();
		e = Emulator.start(home);
		e.toMainMenu(false);
		Thread.sleep(2000);
		playDivination();
		// The first 97 two-byte values (194 bytes) of Divination's statistics are copied here, so
		// they can be compared after the restart.
		short[] saved = new short[97];
		for (int i = 0; i < 97; i++) {
			saved[i] = (short) e.stat(0, i << 1);
		}
		assertEquals("one run", 1, e.getInt("SaveStore", "attempts"));
		assertEquals("three rounds right, one wrong", 4, saved[0] + saved[1] + saved[2] + saved[3] + saved[4] + saved[5]);
		assertEquals("the wrong round", 1, saved[5]);

		int wins = e.getInt("SaveStore", "wins");
		e.choose(3);
		String before = statistics(1, wins);
		e.choose(1);
		assertEquals("the chart", 2, e.sub());
		// The chart scales against the largest of saved[62] and saved[20..29]. For example, a best
		// time of 50 with a peak of 200 puts the red line at y = 110 + 50*100/200 = 135.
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
		assertTrue("quit", e.waitQuit(5000));

		e = Emulator.start(home);
		assertEquals("no language menu after a restart", 5, e.waitAny(60000, 3, 5));
		e.toMainMenu(false);
		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] stored = store.getRecord(2);
		store.closeRecordStore();
		for (int i = 0; i < 97; i++) {
			// Stored values are little-endian: the low byte is masked to 0..255 and the high byte
			// is shifted up by 8. So bytes 0x2C, 0x01 give 300.
			assertEquals("stored byte " + (i << 1), saved[i], (short) (stored[i << 1] & 255 | stored[(i << 1) + 1] << 8));
			assertEquals("loaded byte " + (i << 1), saved[i], e.stat(0, i << 1));
		}
		e.choose(4);
		assertEquals("the same page after the restart", before, statistics(1, wins));
	}
}
