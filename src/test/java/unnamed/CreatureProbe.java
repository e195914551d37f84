package unnamed;

import java.nio.file.Files;
import org.junit.Test;

public class CreatureProbe {
	static void p(Emulator e, String tag) throws Exception {
		System.out.println("PROBE " + tag + " state=" + e.state() + " sub=" + e.getInt("GameState", "subState")
				+ " target=" + e.getInt("Level", "targetValue") + " seqRunning=" + e.get("Sequencer", "running")
				+ " trans=" + e.get("GameState", "transitionPending") + " total=" + e.getInt("BgmController", "totalTime")
				+ " md=" + e.getInt("GameState", "moveDist") + " ct=" + e.getInt("GameState", "cacheTick") + obj(e));
	}
	static String obj(Emulator e) throws Exception {
		short[] h = (short[]) e.get("GameState", "heap");
		int k = h[54];
		StringBuilder b = new StringBuilder(" objs@" + k + ":");
		for (int o = 0; o < 2; o++) {
			b.append(" [");
			for (int i = 0; i < 13; i++) b.append(h[k + 13 * o + i]).append(i == 12 ? "]" : ",");
		}
		return b.toString();
	}
	static boolean waitSub(Emulator e, int s, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (e.getInt("GameState", "subState") == s && e.state() == 11) return true;
			Thread.sleep(50);
		}
		return false;
	}
	@Test(timeout = 300000)
	public void probe() throws Exception {
		Emulator e = Emulator.start(Files.createTempDirectory("crp").toFile());
		e.toMainMenu(false);
		Thread.sleep(1000);
		e.press(Emulator.DOWN);
		Thread.sleep(300);
		e.press(Emulator.FIRE);
		Thread.sleep(1000);
		for (int i = 0; i < 5; i++) { e.press(Emulator.DOWN); Thread.sleep(300);}
		e.press(Emulator.FIRE);
		Thread.sleep(1000);
		e.press(Emulator.FIRE);
		for (int i = 0; i < 120; i++) {
			Thread.sleep(250); p(e, "demo" + i + " sel=" + e.get("Sequencer", "selecting"));
			if (i % 2 == 0) e.snap("/tmp/cr/demo" + i + ".png");
			if (Boolean.TRUE.equals(e.get("Sequencer", "selecting"))) { Thread.sleep(1000); e.snap("/tmp/cr/demobox" + i + ".png"); e.press(Emulator.FIRE); }
			if (!Boolean.TRUE.equals(e.get("GameState", "transitionPending"))) break;
		}
		e.snap("/tmp/cr/e_intro.png");
		e.press(Emulator.FIRE);
		for (int r = 0; r < 6; r++) {
			int s = -1;
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				s = e.getInt("GameState", "subState");
				if (s == 1 || s == 6 || s == 11) break;
				Thread.sleep(50);
			}
			p(e, "round" + r);
			e.snap("/tmp/cr/f_round" + r + ".png");
			if (s == 11) { e.press(Emulator.FIRE); Thread.sleep(500); r--; continue; }
			if (s == 6) break;
			int t = e.getInt("Level", "targetValue");
			if (r == 0) t = t == 9 ? 8 : t + 1;
			Thread.sleep(1200);
			if (t > 9) e.press('0' + t / 10);
			e.press('0' + t % 10);
			Thread.sleep(300);
			p(e, "answered" + r);
			e.snap("/tmp/cr/g_ans" + r + ".png");
			Thread.sleep(1500);
		}
		Thread.sleep(3000);
		p(e, "res");
		e.snap("/tmp/cr/h_res.png");
		for (int k = 0; k < 4; k++) {
			e.press(Emulator.FIRE);
			Thread.sleep(1500);
			p(e, "resfire" + k);
			e.snap("/tmp/cr/i_res" + k + ".png");
		}
	}
}
