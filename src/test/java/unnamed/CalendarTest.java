/*
 * Plays a school year by key presses through one shared emulator, checking progress in game-state
 * fields and in the saved records. quitAndRestart quits and starts a new emulator on the same
 * temporary home, so each restart tests what the record store kept. playDay opens a day from the
 * grid and calls playHerbology, which picks each round's target and continues past the results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The school-year calendar from the main menu: new year, the side picker, the intro, a day's booklet (back
 * closes it), its Herbology run and back to the calendar, where the past day's stamp names its grade; a
 * restart, the new-year confirm (no) and continue; the last day, the outro, the extra event in mode 3, the
 * report card (grades for the subjects played only) and the final page with the class rank, which a restart
 * finds saved; a new year starts without the old grades.
 */
public class CalendarTest {

	/**
	 * Static and reassigned by quitAndRestart, so every helper acts on the emulator started last.
	 */
	private static Emulator e;

	/**
	 * Reads GameState.state, the calendar's page; the side picker is page 0.
	 */
	private static int cal() throws Exception {
		return e.getInt("GameState", "state");
	}

	/** A text of the game's strings by its id. */
	private static String text(int id) throws Exception {
		Object t = e.call("DataArchive", "loadString", id, null);
		return new String((char[]) Emulator.field(t, "chars"), 0, ((Number) Emulator.field(t, "length")).intValue());
	}

	/** The calendar starts the day's (or the extra's) Herbology run; plays it right to the results and continues. */
	private static void playHerbology(int mode) throws Exception {
		assertEquals("the day starts its game", 9, e.waitAny(5000, 9));
		assertEquals(mode, e.getInt("GameState", "gameMode"));
		// Only when transitionPending is set, RSK then FIRE are pressed after a half-second pause
		// before sub-state 0 is awaited.
		if (((Boolean) e.get("GameState", "transitionPending")).booleanValue()) {
			Thread.sleep(500);
			e.press(Emulator.RSK);
			e.press(Emulator.FIRE);
		}
		assertTrue("the run begins", e.waitSub(5000, 0));
		e.press(Emulator.FIRE);
		assertTrue("the instruction box", e.waitSub(3000, 6));
		e.press(Emulator.FIRE);
		// Each pass waits up to 15 s for sub-state 2 (a round awaits the pick) or 4 (the rounds
		// are over).
		while (e.sub() != 4) {
			e.waitSub(15000, 2, 4);
			if (e.sub() == 4) {
				break;
			}
			assertEquals("a round waits for the pick", 2, e.sub());
			int target = e.getInt("HerbologyScene", "targetIndex");
			// RIGHT is pressed at most six times, stopping as soon as plant() equals targetIndex,
			// so the loop ends even without a match.
			for (int i = 0; i < 6 && e.plant() != target; i++) {
				e.press(Emulator.RIGHT);
			}
			e.press(Emulator.FIRE);
			assertTrue("the pick is taken", e.waitSub(3000, 9));
		}
		Thread.sleep(500);
		e.press(Emulator.FIRE);
		assertEquals("the results are shown", 8, e.waitResults(10000));
		e.press(Emulator.FIRE);
	}

	/** From the calendar grid: select opens the day's booklet, select again starts its game. */
	private static void playDay(int day) throws Exception {
		// Expects the grid (state 3) with currentDay already on the given day.
		assertTrue("the calendar grid", e.waitInt(8000, "GameState", "state", 3));
		assertEquals(day, e.getInt("CalendarScreen", "currentDay"));
		e.press(Emulator.FIRE);
		assertTrue("the day's booklet", e.waitInt(3000, "GameState", "state", 1));
		// Only day 0 also checks that back (RSK) closes the booklet and select reopens it.
		if (day == 0) {
			e.press(Emulator.RSK);
			assertTrue("back closes it", e.waitInt(3000, "GameState", "state", 3));
			e.press(Emulator.FIRE);
			assertTrue(e.waitInt(3000, "GameState", "state", 1));
		}
		e.press(Emulator.FIRE);
		playHerbology(1);
		assertEquals("back to the calendar", 15, e.waitAny(8000, 15));
	}

	/**
	 * Needs the menu (6); presses RSK until the quit prompt (sub-state 5), confirms with LSK, then
	 * restarts on the same home.
	 */
	private static void quitAndRestart(File home) throws Exception {
		assertEquals(6, e.waitAny(5000, 6));
		for (int i = 0; i < 3 && e.sub() != 5; i++) {
			Thread.sleep(500);
			e.press(Emulator.RSK);
		}
		assertEquals("the quit prompt", 5, e.sub());
		e.press(Emulator.LSK);
		assertTrue("quit", e.waitQuit(10000));
		e = Emulator.start(home);
		e.toMainMenu(false);
	}

	@Test(timeout = 150000)
	public void playsAYearToTheReportCard() throws Exception {
		// A fresh temporary home starts from an empty store; the same directory is reused for both
		// restarts.
		File home = Files.createTempDirectory("calendar").toFile();
		e = Emulator.start(home);
		e.toMainMenu(false);
		e.press(Emulator.FIRE);
		Thread.sleep(800);
		e.press(Emulator.FIRE);
		assertEquals("calendar > new year", 15, e.waitAny(3000, 15));
		assertEquals("the side picker", 0, cal());
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertTrue("the intro", e.waitInt(3000, "GameState", "state", 6));
		assertEquals("side chosen", 1, e.getInt("CalendarScreen", "choice"));
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);

		playDay(0);
		assertTrue(e.waitInt(8000, "GameState", "state", 3));
		assertEquals("the next day", 1, e.getInt("CalendarScreen", "currentDay"));
		assertEquals("the run's points", e.getInt("CalendarScreen", "sessionTicks"), e.getInt("CalendarScreen", "elapsed"));
		assertTrue(e.getInt("CalendarScreen", "elapsed") > 0);
		assertEquals("the day's weight", 5, e.getInt("CalendarScreen", "parTime"));
		// Game 6 is Herbology; offset 186 holds the last calendar run's rank, 5 meaning no grade,
		// so below 5 means graded.
		int grade = e.count(6, 186);
		assertTrue("the day's grade", grade < 5);
		e.press(Emulator.LEFT);
		assertTrue("the cursor on the day played", e.waitInt(5000, "GameState", "state", 3));
		int stamp = e.getInt("CalendarScreen", "stamp");
		// Grade 0..4 maps to text 86 + grade, and the stamp's field +12 holds the text id shown:
		// grade 2 must show text 88.
		assertEquals("the past day's stamp names its grade", text(86 + grade), text(e.heap()[stamp + 12]));
		e.press(Emulator.RSK);
		quitAndRestart(home);

		assertEquals("the calendar is saved", 1, e.getInt("CalendarScreen", "currentDay"));
		e.press(Emulator.FIRE);
		Thread.sleep(800);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		// With a year saved, new year first asks (sub-state 8); RSK declines back to sub-state 0,
		// and UP then FIRE picks continue.
		assertTrue("new year asks first", e.waitSub(3000, 8));
		e.press(Emulator.RSK);
		assertTrue(e.waitSub(3000, 0));
		e.press(Emulator.UP);
		e.press(Emulator.FIRE);
		assertEquals("continue", 15, e.waitAny(3000, 15));
		assertEquals(1, e.getInt("CalendarScreen", "choice"));

		playDay(1);
		// Day 1 is the last day here: after it come the outro and the extra event's run in mode 3.
		assertTrue("the outro", e.waitInt(8000, "GameState", "state", 7));
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		playHerbology(3);
		assertEquals(15, e.waitAny(8000, 15));
		assertTrue("the report card", e.waitInt(5000, "GameState", "state", 8));
		assertEquals("the extras are done", -1, e.getInt("CalendarScreen", "extraIndex"));
		int grades = e.getInt("CalendarScreen", "gradesStart");
		char none = ((Character) e.call("TextRenderer", "getCharAt", 80)).charValue();
		for (int game = 0; game < 8; game++) {
			// Only game 6 was played: its letter is char 85 - rank, so rank 1 gives char 84; every
			// other row shows char 80.
			char letter = game == 6 ? ((Character) e.call("TextRenderer", "getCharAt", 85 - e.count(6, 186))).charValue() : none;
			assertEquals("the card grades the subjects played this year: " + game, letter, e.heap()[grades + game * 7 + 6]);
		}
		e.press(Emulator.RSK);
		Thread.sleep(300);
		e.press(Emulator.FIRE);
		assertTrue("the final page", e.waitInt(3000, "GameState", "state", 9));
		int rank = ((Integer) e.call("CalendarScreen", "calcRank")).intValue();
		assertTrue("a class rank", rank >= 1 && rank <= 40);
		assertEquals("days 5 + 5, extra 15", 25, e.getInt("CalendarScreen", "parTime"));
		assertEquals(rank, e.getInt("CalendarScreen", "bestRank"));
		e.press(Emulator.FIRE);
		assertTrue(e.waitInt(3000, "GameState", "state", 11));
		e.press(Emulator.FIRE);
		assertEquals("back to the menu", 6, e.waitAny(5000, 6));
		assertEquals(-1, e.getInt("CalendarScreen", "currentDay"));

		quitAndRestart(home);
		assertEquals("the rank is saved", rank, e.getInt("CalendarScreen", "bestRank"));
		// SaveStore.start copies bestRank into tallies[9], so both hold the rank after the
		// restart.
		assertEquals(rank, ((short[]) e.get("SaveStore", "tallies"))[9]);
		assertEquals("no year to continue", -1, e.getInt("CalendarScreen", "currentDay"));
		e.press(Emulator.FIRE);
		Thread.sleep(800);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertEquals("a new year", 15, e.waitAny(3000, 15));
		// 5 is the value SaveStore.newYear writes to offset 186 of each game, meaning no grade
		// this year.
		assertEquals("without last year's grades", 5, e.count(6, 186));
	}
}
