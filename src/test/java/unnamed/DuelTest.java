package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The two-player duel (state 16) from the main menu: both sides, the subject, back from a run, player 1's and
 * player 2's runs of Herbology with the same plants, the winner (the faster time), the score table and quitting.
 */
public class DuelTest {

	private Emulator e;

	/** The duel's own state (GameState.state). */
	private int duel() throws Exception {
		// The duel's step, separate from the top state (16) that GameMain's stack shows.
		return e.getInt("GameState", "state");
	}

	private short stat(int i) throws Exception {
		// The duel's values are read from memory, not from the store. 45 and 46 are the sides, 47
		// the subject, 49 and 50 the times, 51 to 58 and 59 to 66 each player's wins per game.
		return ((short[][]) e.get("GameMain", "sectionShorts"))[10][i];
	}

	private void waitDuel(int s) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Both must hold: the same step number also occurs outside the duel.
		while (e.state() != 16 || duel() != s) {
			assertTrue("duel state " + s + ", now " + e.state() + "/" + duel(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// Gives the new screen time to take keys.
		Thread.sleep(200);
	}

	/** Plays a Herbology run in gameMode 2 (all picks right) back to the duel; returns the plants of each round. */
	private List<String> run(long delay) throws Exception {
		assertEquals(9, e.waitAny(5000, 9));
		assertEquals(2, e.getInt("GameState", "gameMode"));
		List<String> rounds = new ArrayList<String>();
		long end = System.currentTimeMillis() + 40000;
		while (e.state() == 9) {
			assertTrue("the run ends", System.currentTimeMillis() < end);
			int sub = e.sub();
			if (sub == 2) {
				// A delay before each pick slows a run down; player 2's 1500 ms makes player 2
				// slower.
				Thread.sleep(delay);
				int plants = e.getInt("HerbologyScene", "slotCount");
				int target = e.getInt("HerbologyScene", "targetIndex");
				// Plant count and target of each round, so the two runs can be compared.
				rounds.add(plants + ":" + target);
				// At most one full turn of the pointer.
				for (int i = 0; i < plants && e.plant() != target; i++) {
					e.press(Emulator.RIGHT);
				}
				e.press(Emulator.FIRE);
				// One pick per round: the loop only goes on once the round has left sub-state 2.
				while (e.sub() == 2) {
					assertTrue(System.currentTimeMillis() < end);
					Thread.sleep(30);
				}
			} else if (sub == 6) {
				e.press(Emulator.FIRE);
			}
			Thread.sleep(50);
		}
		return rounds;
	}

	@Test(timeout = 120000)
	public void playsADuelToTheScoreTable() throws Exception {
		e = Emulator.startAtMenu("duel", false);
		e.choose(3);
		waitDuel(0);

		// player 1 takes the second side, player 2 (offered the other two) the second of those
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		waitDuel(1);
		assertEquals(1, stat(45));
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		waitDuel(2);
		// Player 2 is offered two sides, but the index saved is among all three.
		assertEquals(2, stat(46));

		// the subject list wraps: up twice from Divination is Herbology; back from the run returns to the list
		e.press(Emulator.UP);
		e.press(Emulator.UP);
		// 6 is Herbology, the same index that practice(6) uses.
		assertEquals(6, stat(47));
		e.press(Emulator.FIRE);
		waitDuel(3);
		e.press(Emulator.FIRE);
		assertEquals(9, e.waitAny(5000, 9));
		e.press(Emulator.FIRE);
		assertTrue("the first round", e.waitSub(5000, 2));
		// Back during the first round of the duel's run returns to the subject list (step 2).
		e.press(Emulator.RSK);
		waitDuel(2);

		e.press(Emulator.UP);
		e.press(Emulator.UP);
		e.press(Emulator.FIRE);
		waitDuel(3);
		e.press(Emulator.FIRE);
		List<String> first = run(0);
		waitDuel(5);
		// progress in ms, saved in tenths.
		assertEquals("player 1's time in tenths", e.getInt("GameState", "progress") / 100, stat(49));
		e.press(Emulator.FIRE);
		List<String> second = run(1500);
		assertEquals("both runs have the same plants", first, second);
		waitDuel(7);
		assertEquals("player 2's time", e.getInt("GameState", "progress") / 100, stat(50));

		// the winner screen: player 1 was faster; the win is counted for Herbology
		assertTrue(stat(49) + " < " + stat(50), stat(49) < stat(50));
		for (int game = 0; game < 8; game++) {
			// Only game 6 counts a win, and only for player 1.
			assertEquals("player 1, game " + game, game == 6 ? 1 : 0, stat(51 + game));
			assertEquals("player 2, game " + game, 0, stat(59 + game));
		}
		e.press(Emulator.FIRE);
		waitDuel(8);

		// back asks to quit; the right soft key stays, the left one quits to the main menu
		e.press(Emulator.RSK);
		waitDuel(9);
		e.press(Emulator.RSK);
		waitDuel(8);
		e.press(Emulator.RSK);
		waitDuel(9);
		e.press(Emulator.LSK);
		assertEquals(6, e.waitAny(5000, 6));
	}
}
