package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Back in the main menu asks to quit; no stays, yes ends the MIDlet (at times after the exit screen). */
public class QuitTest {

	@Test(timeout = 120000)
	public void quitEndsTheMidlet() throws Exception {
		Emulator e = Emulator.start(Files.createTempDirectory("quit").toFile());
		e.toMainMenu(false);
		e.press(Emulator.RSK);
		Thread.sleep(1200);
		e.press(Emulator.RSK);
		Thread.sleep(1200);
		assertEquals("no stays in the menu", 6, e.state());
		e.press(Emulator.RSK);
		Thread.sleep(1200);
		e.press(Emulator.LSK);
		long end = System.currentTimeMillis() + 10000;
		while (!e.destroyed() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue("destroyed", e.destroyed());
	}
}
