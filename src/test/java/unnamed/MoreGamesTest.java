/*
 * Writes a JAD in a fresh temp directory that takes its classes from Emulator.JAR and sets
 * MoreGames_Impl to wap with a loopback URI, then starts the emulator on it. Every message text
 * the host shows is collected through a Message listener, added before the start so nothing from
 * the run is missed. From the main menu the test picks entry 8, expects the question state 6, and
 * confirms with the left soft key. It then expects the MIDlet to be destroyed and the URI to
 * appear among the messages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** With MoreGames_Impl wap, the more-games entry asks, then hands the URI to the host and ends the MIDlet. */
public class MoreGamesTest {

	@Test(timeout = 120000)
	public void moreGamesOpensTheUriOfTheJad() throws Exception {
		File home = Files.createTempDirectory("more").toFile();
		File jad = new File(home, "hpmg.jad");
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: HPMG, , com.ea.hpc.HPMGMidlet\nMIDlet-Name: HPMG\nMIDlet-Vendor: HPMG\n"
				+ "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: " + new File(Emulator.JAR).toURI() + "\n"
				+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
				+ "MoreGames_Impl: wap\nMoreGames_WAP_URI: http://127.0.0.1:8/more\n");
		w.close();
		// StringBuffer's methods are synchronized, so the listener can append to it from the
		// emulator's threads while the test reads it.
		final StringBuffer messages = new StringBuffer();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				messages.append(text).append('\n');
			}
		});
		Emulator e = Emulator.start(home, jad.getAbsolutePath());
		e.toMainMenu(false);
		// A moreGamesMode of 1 shows the JAD's wap setting was read before the menu entry is used.
		assertEquals(1, e.getInt("GameMain", "moreGamesMode"));
		e.choose(8);
		assertEquals("asked first", 6, e.state());
		e.press(Emulator.LSK);
		assertTrue("destroyed", e.waitDestroyed(10000));
		// The host's handling of the URI is seen only through the shown messages: any message text
		// containing the JAD's URI passes, and the failure message prints everything collected.
		assertTrue(messages.toString(), messages.indexOf("http://127.0.0.1:8/more") >= 0);
	}
}
