package unnamed;

import java.nio.file.Files;

import org.junit.Test;

public class HerbologyTest {

	static void log(Emulator e, String tag) throws Exception {
		short[] heap = (short[]) e.get("GameState", "heap");
		int ptr = heap[56];
		System.out.println(tag + " state " + e.state() + " sub " + e.getInt("GameState", "subState") + " target " + e.getInt("StageScene", "targetIndex")
			+ " cell " + heap[ptr + 22] + " slots " + e.getInt("StageScene", "slotCount") + " move " + e.getInt("GameState", "moveDist") + " timer " + e.getInt("GameState", "timer")
			+ " total " + e.getInt("BgmController", "totalTime") + " demo " + e.get("GameState", "transitionPending") + " run " + e.get("Sequencer", "running") + " sel " + e.get("Sequencer", "selecting"));
	}

	@Test(timeout = 300000)
	public void probe() throws Exception {
		Emulator e = Emulator.start(Files.createTempDirectory("herb").toFile());
		e.toMainMenu(false);
		for (int i = 0; i < 100 && e.getInt("GameState", "subState") != 0; i++) Thread.sleep(50);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		for (int i = 0; i < 6; i++) e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		Thread.sleep(500);
		e.press(Emulator.FIRE);
		int n = 0;
		for (int i = 0; i < 100; i++) {
			Thread.sleep(300);
			log(e, "d" + i);
			if (i % 3 == 0) e.snap("/tmp/herb/d" + (100 + i) + ".png");
			if (Boolean.TRUE.equals(e.get("Sequencer", "selecting"))) { Thread.sleep(700); e.snap("/tmp/herb/box" + (n++) + ".png"); e.press(Emulator.FIRE); }
			if (!Boolean.TRUE.equals(e.get("GameState", "transitionPending"))) break;
		}
		int rounds = 0;
		for (int i = 0; i < 200 && e.state() == 9; i++) {
			Thread.sleep(300);
			log(e, "g" + i);
			if (i % 3 == 0) e.snap("/tmp/herb/g" + (100 + i) + ".png");
			int sub = e.getInt("GameState", "subState");
			short[] heap = (short[]) e.get("GameState", "heap");
			if (sub == 0 || sub == 6 || sub == 4) e.press(Emulator.FIRE);
			if (sub == 2) {
				int target = e.getInt("StageScene", "targetIndex");
				if (rounds == 1) target = (target + 1) % e.getInt("StageScene", "slotCount");
				while (heap[heap[56] + 22] != target) { e.press(Emulator.RIGHT); Thread.sleep(200); }
				e.snap("/tmp/herb/pick" + rounds + ".png");
				e.press(Emulator.FIRE);
				rounds++;
			}
		}
		log(e, "end");
	}
}
