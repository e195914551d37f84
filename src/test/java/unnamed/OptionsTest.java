/*
 * Turns vibration off and changes the language from the options menu, quits, then starts a second
 * emulator on the same home directory and checks that both settings came back. Reusing the temp
 * directory is what carries the saved settings from the first run to the second.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Options: vibration and the language are changed from the menu, and a restart finds them saved. */
public class OptionsTest {

	/**
	 * Reads the public vibrateEnabled field of GameMain's worldView object by reflection.
	 */
	private static boolean vibration(Emulator e) throws Exception {
		Object sound = e.get("GameMain", "worldView");
		return sound.getClass().getField("vibrateEnabled").getBoolean(sound);
	}

	@Test(timeout = 180000)
	public void vibrationAndLanguageSurviveARestart() throws Exception {
		File home = Files.createTempDirectory("options").toFile();
		Emulator e = Emulator.start(home);
		e.toMainMenu(false);
		assertTrue(vibration(e));
		e.choose(5);
		e.choose(1);
		assertFalse("vibration turned off", vibration(e));
		e.choose(1);
		e.choose(1);
		e.press(Emulator.LSK);
		Thread.sleep(1500);
		assertEquals("language changed", 1, e.getInt("GameMain", "languageIndex"));
		// Three right soft key presses, each followed by a pause, back out to the main menu's quit
		// prompt, where the left soft key says yes.
		for (int back = 0; back < 3; back++) {
			e.press(Emulator.RSK);
			Thread.sleep(1200);
		}
		e.press(Emulator.LSK);
		assertTrue("quit", e.waitQuit(5000));

		Emulator again = Emulator.start(home);
		// waitAny returns the state reached, so 5 (the sound prompt) rather than 3 (the language
		// menu) shows that the language choice was remembered.
		assertEquals("no language menu after a restart", 5, again.waitAny(60000, 3, 5));
		assertEquals(1, again.getInt("GameMain", "languageIndex"));
		assertFalse(vibration(again));
	}
}
