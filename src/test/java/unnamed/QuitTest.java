package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Back in the main menu asks to quit; no stays, yes ends the MIDlet (at times after the exit screen). */
public class QuitTest {

	@Test(timeout = 120000)
	public void quitEndsTheMidlet() throws Exception {
		Emulator e = Emulator.startAtMenu("quit", false);
		// Back asks to quit, and back again answers no; the sleeps let each prompt open and close.
		e.press(Emulator.RSK);
		Thread.sleep(1200);
		e.press(Emulator.RSK);
		Thread.sleep(1200);
		assertEquals("no stays in the menu", 6, e.state());
		e.press(Emulator.RSK);
		Thread.sleep(1200);
		e.press(Emulator.LSK);
		assertTrue("destroyed", e.waitDestroyed(10000));
	}
}
