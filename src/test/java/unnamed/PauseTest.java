package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pause and sound, with sound on: the menu music pauses and resumes with the MIDlet; hiding the canvas in
 * HistoryOfMagic (state 12) shows the pause screen (state 18), which holds the game until the left soft key;
 * a clip's end, as the host's player reports it, reaches SoundPlayer.playerUpdate.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	/**
	 * Both tests share this emulator. NAME_ASCENDING runs the a-test first, and the b-test goes on
	 * from the game it left.
	 */
	private static Emulator e;

	@BeforeClass
	public static void start() throws Exception {
		e = Emulator.startAtMenu("pause", true);
	}

	private static Object sound() throws Exception {
		return e.get("GameMain", "worldView");
	}

	private static Player player() throws Exception {
		return (Player) Emulator.field(sound(), "player");
	}

	/** Waits until a clip is playing (the host's first player takes a while to make). */
	private static Player playing() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// player() is null until the first clip's player exists.
		while (player() == null || player().getState() != Player.STARTED) {
			assertTrue("a clip plays", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		return player();
	}

	private static int clip() throws Exception {
		return ((Integer) Emulator.field(sound(), "currentIndex")).intValue();
	}

	/** From the main menu into HistoryOfMagic past its first-play demo; then on to a question (subState 2). */
	private static void toQuestion() throws Exception {
		// This runs only from the main menu; a later call already finds the game running.
		if (e.state() == 6) {
			e.practice(7);
			assertEquals(12, e.waitAny(5000, 12));
			assertTrue("first demo box", e.waitFlag(10000, "Sequencer", "selecting"));
			// Back on the first demo box, then select, skips the demo.
			e.press(Emulator.RSK);
			e.press(Emulator.FIRE);
		}
		long end = System.currentTimeMillis() + 15000;
		while (e.sub() != 2) {
			assertTrue("a question, subState " + e.sub(), System.currentTimeMillis() < end);
			// SubStates 0 and 7 wait for select; the others are waited out.
			if (e.sub() == 0 || e.sub() == 7) {
				e.press(Emulator.FIRE);
			}
			Thread.sleep(50);
		}
	}

	@Test(timeout = 60000)
	public void aHidingPausesUntilTheLeftSoftKey() throws Exception {
		assertEquals(6, e.state());
		playing();
		assertEquals("menu music", 5, clip());
		assertTrue(((Boolean) Emulator.field(sound(), "looped")).booleanValue());
		e.pauseApp();
		assertTrue(e.flag("GameMain", "pauseRequested"));
		// A pause leaves the player PREFETCHED, not closed, so startApp can start it again.
		assertEquals("the music stops", Player.PREFETCHED, player().getState());
		e.startApp();
		Thread.sleep(300);
		assertFalse(e.flag("GameMain", "pauseRequested"));
		assertEquals("and plays on", Player.STARTED, player().getState());
		assertEquals("no pause screen over the menu", 6, e.state());

		toQuestion();
		e.hideAndShow(500);
		assertEquals("the pause screen", 18, e.waitAny(3000, 18));
		int time = e.getInt("GameState", "trackPos");
		int slot = e.getInt("HistoryOfMagicScene", "selectedSlot");
		// Keys pressed on the pause screen must neither move the highlight nor answer.
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		assertEquals(18, e.state());
		assertEquals("the game's clock waits", time, e.getInt("GameState", "trackPos"));
		assertEquals("and its keys", slot, e.getInt("HistoryOfMagicScene", "selectedSlot"));
		assertEquals(2, e.sub());

		e.press(Emulator.LSK);
		assertEquals("continue", 12, e.waitAny(3000, 12));
		Thread.sleep(300);
		// 300 ms after continuing, trackPos must have grown past its paused value.
		assertTrue("the clock runs again", e.getInt("GameState", "trackPos") > time);
		e.press(Emulator.FIRE);
		assertTrue("the game takes the answer", e.sub() != 2);
	}

	@Test(timeout = 60000)
	public void bAClipEndReachesPlayerUpdate() throws Exception {
		toQuestion();
		e.press(Emulator.FIRE);
		Player p = playing();
		assertTrue("not the menu music: " + clip(), clip() >= 0 && clip() != 5);
		assertFalse(((Boolean) Emulator.field(sound(), "looped")).booleanValue());
		assertEquals(Player.STARTED, p.getState());

		// headless, the MIDI player has no sequencer; its end comes as the sequencer would send it
		((MetaEventListener) p).meta(new MetaMessage(0x2F, new byte[0], 0));
		// Meta type 0x2F is the MIDI end of track; the host's player closes on it.
		assertEquals("the host closed the clip", Player.CLOSED, p.getState());
		assertNull("playerUpdate let the clip go", player());
		// After playerUpdate the current index holds -32768, the short minimum.
		assertEquals(-32768, clip());
	}
}
