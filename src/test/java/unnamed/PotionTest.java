package unnamed;

import java.nio.file.Files;

import org.junit.Test;

public class PotionTest {

	@Test(timeout = 240000)
	public void explore() throws Exception {
		Emulator e = Emulator.start(Files.createTempDirectory("potion").toFile());
		e.toMainMenu(true);
		Thread.sleep(3000);
		e.snap("/tmp/potion/a0.png");
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		e.snap("/tmp/potion/a1.png");
		e.press(Emulator.DOWN);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		e.snap("/tmp/potion/a2.png");
		e.press(Emulator.FIRE);
		System.out.println("state " + e.waitAny(5000, 13));
		Thread.sleep(1000);
		e.snap("/tmp/potion/intro.png");
		e.press(Emulator.FIRE);
		int last = -1, shots = 0;
		long end = System.currentTimeMillis() + 120000;
		int answered = 0;
		while (System.currentTimeMillis() < end && e.state() == 13) {
			int sub = e.getInt("GameState", "subState");
			if (sub != last) {
				System.out.println("sub " + sub + " step " + e.getInt("StageRunner", "stepIndex") + "/" + e.getInt("StageRunner", "stepCount")
					+ " match " + e.getInt("StageRunner", "matchCount") + " items " + e.getInt("StageRunner", "itemCount") + " slots " + e.getInt("StageRunner", "slotCount")
					+ " rank " + e.getInt("StageRunner", "cursorX") + " moveDist " + e.getInt("GameState", "moveDist") + " total " + e.getInt("BgmController", "totalTime"));
				last = sub;
				e.snap("/tmp/potion/s" + (shots++) + "_" + sub + ".png");
			}
			if (sub == 2) { Thread.sleep(400); e.snap("/tmp/potion/s" + (shots++) + "_fly.png"); }
			if (sub == 4) {
				Thread.sleep(300);
				int m = e.getInt("StageRunner", "matchCount");
				e.press('0' + (answered++ == 1 ? (m + 1) % 10 : m));
			}
			if (sub == 11) { Thread.sleep(1000); e.snap("/tmp/potion/results.png"); e.press(Emulator.FIRE); Thread.sleep(1000); }
			Thread.sleep(50);
		}
		System.out.println("end state " + e.state());
	}
}
