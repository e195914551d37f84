package unnamed;

import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * The saved state, kept in the record store "save": record 1 holds the globals, records 2..9 the
 * games 0..7 (194 bytes each, little-endian shorts).
 *
 * Game record: 0..11 rounds per rank 0..5; 20..27 best run time per series 0..3 (1/10 s);
 * 28..31 / 32..35 / 36..39 day, month 0..11, year-2000 of those bests; 40..119 four series of
 * the last ten run times; 124..171 four series of six grade marks; 184 points for the best game;
 * 186 rank of the last calendar run; 187 best rank + 1; 188 tutorial seen; 189..191 rank of the
 * last calendar run per level 0..2; 192 unlocked difficulties.
 *
 * Globals record (75 bytes): 0 s8 language (-1 = none chosen); 1 music on; 2 vibration on;
 * 3..10 s64 elapsedMillis; 11..14 s32 attempts; 15..18 s32 wins; 19..38 10 x s16 tallies;
 * 39..52 14 x u8 volumes; 53 s8 calendar choice; 54 s8 statePhase; 55..58 currentDay;
 * 59..62 extraIndex; 63..66 bestRank; 67..70 parTime; 71..74 elapsed (s32 each).
 */
public class SaveStore {

	private static final String STORE = "save";
	private static final int GAME_SIZE = 194;
	private static final int GLOBALS_SIZE = 75;

	public static long elapsedMillis;
	/** Runs finished. */
	public static int attempts;
	/** Runs finished with a rank better than 3. */
	public static int wins;
	/** [9] = best calendar rank. */
	public static short[] tallies = new short[10];
	/** [13] = calendar side. */
	public static byte[] volumes = new byte[14];
	/** This run's rank sum. */
	public static int rankSum;

	private static byte[][] games = new byte[8][GAME_SIZE];
	private static int[] marks = new int[6];

	static {
		for (int g = 0; g < 8; g++) {
			// A fresh game has one difficulty unlocked, so byte 192 starts at 1 before any load.
			games[g][192] = 1;
		}
	}

	public static void reset(int unused) {
	}

	//==== reading and writing the game records ====

	public static int readCount(int g, int off) {
		if (off == 188) {
			// every game entry reads the tutorial flag: a new run starts
			setTotal(0);
		}
		// The byte is read unsigned, 0..255.
		return games[g][off] & 255;
	}

	public static short readStat(int g, int off) {
		// Two bytes, little-endian, signed.
		return Util.getShortAt(games[g], off);
	}

	public static void setFlag(int g, int off, int v) {
		games[g][off] = (byte) v;
		// Every flag change writes the whole store at once.
		save();
	}

	//==== run results ====

	private static void setTotal(int t) {
		rankSum = t;
	}

	/** A round of the current game ended with rank 0..5. */
	public static void addResult(int rank) {
		// Worked: -2 is stored as 0 and 9 as 5.
		rank = rank < 0 ? 0 : (rank > 5 ? 5 : rank);
		byte[] r = games[GameState.screenId];
		// rank << 1 is the byte offset of that rank's counter: rank 3 uses bytes 6 and 7.
		putShort(r, rank << 1, Util.getShortAt(r, rank << 1) + 1);
		setTotal(rankSum + rank);
		save();
	}

	/** The six grade thresholds of the run (1/10 s), stored by endRun. */
	public static void setGradeMarks(int t0, int t1, int t2, int t3, int t4, int t5) {
		marks[0] = t0;
		marks[1] = t1;
		marks[2] = t2;
		marks[3] = t3;
		marks[4] = t4;
		marks[5] = t5;
	}

	/**
	 * The run of the current game is over: total = time with penalties (1/10 s), rank 0..5. The
	 * series is the difficulty played (0..3). A rank better than 3 in practice at the highest
	 * unlocked difficulty unlocks the next one, up to the length of the difficulty menu.
	 */
	public static void endRun(int total, int rank) {
		byte[] r = games[GameState.screenId];
		int level = GameState.savedSelection;
		// s is the clamped series used for offsets. level stays raw for the per-level and unlock
		// checks below.
		int s = level < 0 ? 0 : (level > 3 ? 3 : level);
		rank = rank < 0 ? 0 : (rank > 5 ? 5 : rank);
		attempts++;
		if (rank < 3) {
			wins++;
		}
		// A total of 0 or less records no time: neither a best nor a history entry.
		if (total > 0) {
			int best = Util.getShortAt(r, 20 + (s << 1));
			// A stored best of 0 means none yet, so any positive total replaces it.
			if (best <= 0 || total < best) {
				putShort(r, 20 + (s << 1), total);
				Calendar now = Calendar.getInstance();
				r[28 + s] = (byte) now.get(Calendar.DAY_OF_MONTH);
				r[32 + s] = (byte) now.get(Calendar.MONTH);
				r[36 + s] = (byte) (now.get(Calendar.YEAR) - 2000);
			}
			int series = 40 + s * 20;
			// Each series holds ten shorts (20 bytes). Moving 18 bytes down drops the oldest time,
			// and the newest goes to the last slot. Series 2 spans bytes 80..99.
			System.arraycopy(r, series + 2, r, series, 18);
			putShort(r, series + 18, total);
		}
		for (int k = 0; k < 6; k++) {
			// The marks are stored even when no time was recorded. Series 1 uses bytes 136..147.
			putShort(r, 124 + s * 12 + (k << 1), marks[k]);
		}
		// Rank 0 adds 5 points and rank 5 adds none. The cap keeps the short from wrapping.
		putShort(r, 184, Math.min(32767, Util.getShortAt(r, 184) + 5 - rank));
		// 0 means no best yet, which is why rank + 1 is stored: rank 0 must differ from "none".
		if (r[187] == 0 || rank + 1 < r[187]) {
			r[187] = (byte) (rank + 1);
		}
		if (GameState.gameMode == 1 || GameState.gameMode == 3) {
			r[186] = (byte) rank;
			// A level of 3 or above, or a negative level, updates only byte 186.
			if (level >= 0 && level < 3) {
				r[189 + level] = (byte) rank;
			}
		}
		int unlocked = r[192] & 255;
		// Only a run at the highest unlocked difficulty or above unlocks another. With 2 unlocked,
		// level 1 qualifies and level 0 does not.
		if (GameState.gameMode == 0 && rank < 3 && level + 1 >= unlocked && unlocked < difficultyCount()) {
			r[192] = (byte) (unlocked + 1);
		}
		setTotal(0);
		save();
	}

	/** Items of menu 3 (the menu table of section 9, MainMenu.buildLookupTable). */
	private static int difficultyCount() {
		short[] menus = GameMain.sectionShorts[9];
		return menus[126] - menus[124];
	}

	/** A new calendar year: no subject has a grade of this year yet (5: missed, no grade on the card). */
	public static void newYear() {
		for (int g = 0; g < 8; g++) {
			// All four bytes get 5 in every game.
			games[g][186] = games[g][189] = games[g][190] = games[g][191] = 5;
		}
	}

	//==== store ====

	/** Loading stage 1: read the store (or create it) and hand the saved settings out. */
	public static void start() {
		boolean loaded = false;
		int language = -1;
		boolean music = false;
		boolean vibration = true;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE, true);
			// A store with fewer than 9 records counts as no save. The defaults stay and a full
			// save is written below.
			if (rs.getNumRecords() >= 9) {
				byte[] b = rs.getRecord(1);
				// A short globals record also keeps the defaults, and the game records are not
				// read.
				if (b.length >= GLOBALS_SIZE) {
					language = b[0];
					music = b[1] != 0;
					vibration = b[2] != 0;
					// The low half is masked so its sign does not spill into the upper 32 bits.
					elapsedMillis = getInt(b, 3) & 0xFFFFFFFFL | (long) getInt(b, 7) << 32;
					attempts = getInt(b, 11);
					wins = getInt(b, 15);
					for (int i = 0; i < 10; i++) {
						tallies[i] = Util.getShortAt(b, 19 + (i << 1));
					}
					System.arraycopy(b, 39, volumes, 0, 14);
					CalendarScreen.choice = b[53];
					CalendarScreen.statePhase = b[54];
					CalendarScreen.currentDay = getInt(b, 55);
					CalendarScreen.extraIndex = getInt(b, 59);
					CalendarScreen.bestRank = getInt(b, 63);
					CalendarScreen.parTime = getInt(b, 67);
					CalendarScreen.elapsed = getInt(b, 71);
					for (int g = 0; g < 8; g++) {
						b = rs.getRecord(2 + g);
						// A shorter record fills only its own length; the rest of the array keeps
						// its earlier bytes.
						System.arraycopy(b, 0, games[g], 0, Math.min(b.length, GAME_SIZE));
					}
					loaded = true;
				}
			}
		} catch (Exception e) {
		}
		// Runs whether or not opening worked; close accepts null.
		close(rs);
		if (!loaded) {
			// no calendar under way
			CalendarScreen.currentDay = -1;
			CalendarScreen.extraIndex = -1;
			CalendarScreen.bestRank = -1;
		}
		GameMain.languageIndex = language;
		// Without worldView the loaded music and vibration settings are not applied.
		if (GameMain.worldView != null) {
			GameMain.worldView.enabled = music;
			GameMain.worldView.vibrateEnabled = vibration;
		}
		// These two mirrors always copy the calendar fields; save repeats the copy before writing.
		volumes[13] = CalendarScreen.choice;
		tallies[9] = (short) CalendarScreen.bestRank;
		if (!loaded) {
			// Saving now gives the store its 9 records for the next start.
			save();
		}
	}

	public static void save() {
		volumes[13] = CalendarScreen.choice;
		tallies[9] = (short) CalendarScreen.bestRank;
		byte[] b = new byte[GLOBALS_SIZE];
		// A language of -1 is stored as a signed byte and reads back as -1.
		b[0] = (byte) GameMain.languageIndex;
		b[1] = (byte) (GameMain.worldView != null && GameMain.worldView.enabled ? 1 : 0);
		// With no worldView, music is saved off and vibration on, the same as the defaults in
		// start.
		b[2] = (byte) (GameMain.worldView == null || GameMain.worldView.vibrateEnabled ? 1 : 0);
		putInt(b, 3, (int) elapsedMillis);
		putInt(b, 7, (int) (elapsedMillis >> 32));
		putInt(b, 11, attempts);
		putInt(b, 15, wins);
		for (int i = 0; i < 10; i++) {
			putShort(b, 19 + (i << 1), tallies[i]);
		}
		System.arraycopy(volumes, 0, b, 39, 14);
		b[53] = CalendarScreen.choice;
		b[54] = CalendarScreen.statePhase;
		putInt(b, 55, CalendarScreen.currentDay);
		putInt(b, 59, CalendarScreen.extraIndex);
		putInt(b, 63, CalendarScreen.bestRank);
		putInt(b, 67, CalendarScreen.parTime);
		putInt(b, 71, CalendarScreen.elapsed);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() < 9) {
				// record ids must be 1..9: start from an empty store
				rs.closeRecordStore();
				rs = null;
				// The store must be closed before it can be deleted, and rs is cleared so close()
				// does not close it twice. Record ids are not reused after deletion, so only a new
				// store gives ids 1..9 in add order.
				RecordStore.deleteRecordStore(STORE);
				rs = RecordStore.openRecordStore(STORE, true);
				rs.addRecord(b, 0, b.length);
				for (int g = 0; g < 8; g++) {
					rs.addRecord(games[g], 0, GAME_SIZE);
				}
			} else {
				// Records 1..9 already exist here, so they are overwritten in place.
				rs.setRecord(1, b, 0, b.length);
				for (int g = 0; g < 8; g++) {
					rs.setRecord(2 + g, games[g], 0, GAME_SIZE);
				}
			}
		} catch (Exception e) {
		}
		close(rs);
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static void putShort(byte[] b, int off, int v) {
		// The low byte goes first. Only the low 16 bits of v are kept.
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	private static void putInt(byte[] b, int off, int v) {
		putShort(b, off, v);
		// The upper half goes through an arithmetic shift; only its low 16 bits are stored.
		putShort(b, off + 2, v >> 16);
	}

	private static int getInt(byte[] b, int off) {
		// The low half is masked so its sign does not clear the upper bits. Two halves of -1 give
		// -1.
		return Util.getShortAt(b, off) & 0xFFFF | Util.getShortAt(b, off + 2) << 16;
	}
}
