package unnamed;

import java.nio.file.Files;

import org.junit.Test;

public class CharmsTest {

	static void log(Emulator e, String t) throws Exception {
		System.out.println(t + " state " + e.state() + " sub " + e.getInt("GameState", "subState") + " tp " + e.get("GameState", "transitionPending")
			+ " md " + e.getInt("GameState", "moveDist") + " ct " + e.getInt("GameState", "cacheTick") + " keys " + e.getInt("Input", "keys") + cur(e));
	}

	static String cur(Emulator e) throws Exception {
		short[] h = (short[]) e.get("GameState", "heap");
		int c = h[55];
		return " cur@" + c + " st " + Integer.toHexString(h[c + 4] & 0xffff) + " x " + h[c + 8] + " y " + h[c + 9] + " exp " + h[c + 10] + " t " + h[c + 11] + " stuck " + h[c + 12];
	}

	@Test(timeout = 180000)
	public void probe() throws Exception {
		Emulator e = Emulator.start(Files.createTempDirectory("charms").toFile());
		e.toMainMenu(false);
		e.snap("/tmp/charms/00menu.png");
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		e.snap("/tmp/charms/01practice.png");
		for (int i = 0; i < 4; i++) e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		e.snap("/tmp/charms/02diff.png");
		e.press(Emulator.FIRE);
		System.out.println("state " + e.state());
		for (int i = 0; i < 70; i++) {
			Thread.sleep(400);
			log(e, "d" + i + " sel " + e.get("Sequencer", "selecting") + " run " + e.get("Sequencer", "running"));
			if (Boolean.TRUE.equals(e.get("Sequencer", "selecting")) && i % 5 == 4) e.press(Emulator.FIRE);
			e.snap("/tmp/charms/d" + (i < 10 ? "0" : "") + i + ".png");
		}
	}
}
