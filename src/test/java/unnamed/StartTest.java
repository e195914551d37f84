/*
 * Starts the MIDlet on an empty temp home and walks from the language menu (state 3) through the
 * sound prompt (state 5) to the main menu (6). It then checks that sound is on and that the chosen
 * language is German.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Loading, splash, the language menu, the language screen and the sound prompt, up to the main menu. */
public class StartTest {

	@Test(timeout = 120000)
	public void startsToTheMainMenuInTheChosenLanguage() throws Exception {
		Emulator e = Emulator.start(Files.createTempDirectory("start").toFile());
		// 5 and 6 are accepted here too, so a skipped language menu fails on a wrong value instead
		// of a timeout.
		assertEquals("language menu", 3, e.waitAny(60000, 3, 5, 6));
		e.press(Emulator.DOWN);
		assertEquals(1, e.getInt("GameMain", "languageIndex"));
		e.press(Emulator.FIRE);
		assertEquals("sound prompt", 5, e.waitAny(10000, 5));
		e.press(Emulator.LSK);
		assertTrue("main menu", e.waitState(6, 5000));
		Object sound = e.get("GameMain", "worldView");
		assertEquals(Boolean.TRUE, sound.getClass().getField("enabled").get(sound));
		// DOWN moved languageIndex to 1, and entry 1 of DataArchive.langCodes must be "de".
		assertEquals("de", ((String[]) e.get("DataArchive", "langCodes"))[e.getInt("GameMain", "languageIndex")]);
	}
}
