package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Test;

public class AstroProbe {

	@Test(timeout = 3000000)
	public void probe() throws Exception {
		String home = System.getProperty("probe.home");
		File h = home == null ? Files.createTempDirectory("astro").toFile() : new File(home);
		h.mkdirs();
		Emulator e = Emulator.start(h);
		File cmd = new File("/tmp/astro-cmd");
		PrintWriter out = new PrintWriter(new FileWriter("/tmp/astro-out", true), true);
		out.println("started");
		while (true) {
			if (!cmd.exists()) {
				Thread.sleep(100);
				continue;
			}
			String[] lines = new String(Files.readAllBytes(cmd.toPath())).split("\n");
			cmd.delete();
			for (String line : lines) {
				String[] w = line.trim().split(" +");
				try {
					if (w[0].equals("quit")) {
						out.println("bye");
						return;
					} else if (w[0].equals("menu")) {
						e.toMainMenu(false);
					} else if (w[0].equals("p")) {
						for (int i = 1; i < w.length; i++) {
							String k = w[i];
							int code = k.equals("U") ? -1 : k.equals("D") ? -2 : k.equals("L") ? -3 : k.equals("R") ? -4
									: k.equals("F") ? -5 : k.equals("LSK") ? -6 : k.equals("RSK") ? -7 : k.charAt(0);
							e.press(code);
						}
					} else if (w[0].equals("hold")) {
						int code = Integer.parseInt(w[1]);
						Object d = e.getClass().getDeclaredMethod("display");
						java.lang.reflect.Method m = e.getClass().getDeclaredMethod("display");
						m.setAccessible(true);
						org.microemu.DisplayAccess da = (org.microemu.DisplayAccess) m.invoke(e);
						da.keyPressed(code);
						Thread.sleep(Long.parseLong(w[2]));
						da.keyReleased(code);
					} else if (w[0].equals("snap")) {
						e.snap(w[1]);
					} else if (w[0].equals("sleep")) {
						Thread.sleep(Long.parseLong(w[1]));
					} else if (w[0].equals("get")) {
						Object o = e.get(w[1], w[2]);
						if (o instanceof short[]) {
							short[] a = (short[]) o;
							int from = Integer.parseInt(w[3]), n = Integer.parseInt(w[4]);
							StringBuilder b = new StringBuilder();
							for (int i = from; i < from + n; i++) b.append(a[i]).append(' ');
							out.println(w[2] + "[" + from + "..]=" + b);
						} else if (o instanceof byte[]) {
							byte[] a = (byte[]) o;
							int from = Integer.parseInt(w[3]), n = Integer.parseInt(w[4]);
							StringBuilder b = new StringBuilder();
							for (int i = from; i < from + n; i++) b.append(a[i]).append(' ');
							out.println(w[2] + "[" + from + "..]=" + b);
						} else {
							out.println(w[1] + "." + w[2] + "=" + o);
						}
					} else if (w[0].equals("call")) {
						Object[] a = new Object[w.length - 3];
						for (int i = 3; i < w.length; i++) a[i - 3] = Integer.valueOf(w[i]);
						out.println(w[1] + "." + w[2] + " -> " + e.call(w[1], w[2], a));
					} else if (w[0].equals("dump")) {
						out.println("state=" + e.state() + " sub=" + e.getInt("GameState", "subState") + " demo="
								+ e.get("GameState", "transitionPending") + " timer=" + e.getInt("GameState", "timer")
								+ " moveDist=" + e.getInt("GameState", "moveDist") + " cache=" + e.getInt("GameState", "cacheTick")
								+ " progress=" + e.getInt("GameState", "progress") + " baseX=" + e.getInt("GameState", "baseX")
								+ " seqRunning=" + e.get("Sequencer", "running"));
					}
				} catch (Throwable t) {
					out.println("ERR " + line + ": " + t);
				}
			}
			out.println("done");
		}
	}
}
