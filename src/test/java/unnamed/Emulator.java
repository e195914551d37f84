package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite jar in MicroEmulator headless (one MIDlet a JVM: surefire forks one for each test class),
 * presses keys on its display and reads the game's static fields through the MIDlet's class loader.
 */
public final class Emulator {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	static final String JAR = System.getProperty("suite.jar", "target/hpmg-1.0.0.jar");

	private MIDlet midlet;

	/** Starts the MIDlet with the record store kept in files under home, so that a restart finds it. */
	public static Emulator start(File home) throws Exception {
		return start(home, new File(JAR).getAbsolutePath());
	}

	/** Starts the suite given by its jar or JAD file. */
	public static Emulator start(File home, String suite) throws Exception {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", home.getAbsolutePath());
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--resizableDevice", "240", "320"));
		args.add(suite);
		Headless.main(args.toArray(new String[0]));
		Emulator e = new Emulator();
		e.midlet = MIDletBridge.getCurrentMIDlet();
		return e;
	}

	/** The MIDlet is gone once the emulator shows its launcher again. */
	public boolean destroyed() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases a key, leaving the game a few frames to see it. */
	public void press(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(150);
		if (destroyed()) {
			return;
		}
		display().keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Presses a key and leaves it held (for keys the game reads while they are down); keyUp releases it. */
	public void keyDown(int keyCode) {
		display().keyPressed(keyCode);
	}

	public void keyUp(int keyCode) {
		display().keyReleased(keyCode);
	}

	/** Puts another screen in front of the game (the canvas is hidden), then gives the display back. */
	public void hideAndShow(long ms) throws Exception {
		javax.microedition.lcdui.Display d = javax.microedition.lcdui.Display.getDisplay(midlet);
		javax.microedition.lcdui.Displayable canvas = d.getCurrent();
		d.setCurrent(new javax.microedition.lcdui.Form("away"));
		Thread.sleep(ms);
		d.setCurrent(canvas);
		Thread.sleep(300);
	}

	/** Pauses the MIDlet as the emulator's window does when it is minimised (MIDlet.pauseApp only). */
	public void pauseApp() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	/** Resumes the MIDlet as the emulator's window does when it is restored (MIDlet.startApp again). */
	public void startApp() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	/** Reads an instance field of a game object (the fields of one of its classes, by name). */
	public static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Writes what the screen shows now to a PNG file (for looking at a run by hand). */
	public void snap(String png) throws Exception {
		Object canvas = get("GameMain", "menuScreen");
		Field f = canvas.getClass().getDeclaredField("buffer");
		f.setAccessible(true);
		int[] px = new int[240 * 320];
		((javax.microedition.lcdui.Image) f.get(canvas)).getRGB(px, 0, 240, 0, 0, 240, 320);
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 240, 320, px, 0, 240);
		javax.imageio.ImageIO.write(img, "png", new File(png));
	}

	/** Calls a static method of the game by name (the first one of that name and argument count). */
	public Object call(String className, String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : midlet.getClass().getClassLoader().loadClass("unnamed." + className)
				.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + method);
	}

	/** From a first start (no saved language) through the language menu (first language) and the sound prompt. */
	public void toMainMenu(boolean sound) throws Exception {
		waitAny(60000, 3, 5, 6);
		if (state() == 3) {
			press(FIRE);
		}
		while (state() == 4) {
			press('5');
		}
		if (state() == 5) {
			press(sound ? LSK : RSK);
		}
		if (!waitState(6, 10000)) {
			throw new AssertionError("no main menu, state " + state());
		}
		Thread.sleep(500);
	}

	/** In a menu page of the main menu: moves down to the item (from the first) and selects it. */
	public void choose(int item) throws Exception {
		for (int i = 0; i < item; i++) {
			press(DOWN);
			Thread.sleep(400);
		}
		press(FIRE);
		Thread.sleep(1200);
	}

	/** Waits until the top state is one of those given; returns it, or -1 after ms milliseconds. */
	public int waitAny(long ms, int... states) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			int now = state();
			for (int s : states) {
				if (now == s) {
					return now;
				}
			}
			Thread.sleep(50);
		}
		return -1;
	}

	public Object get(String className, String field) throws Exception {
		Field f = midlet.getClass().getClassLoader().loadClass("unnamed." + className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	public int getInt(String className, String field) throws Exception {
		return ((Number) get(className, field)).intValue();
	}

	/** The game state on top of GameMain's state stack. */
	public int state() throws Exception {
		byte[] stack = (byte[]) get("GameMain", "stateStack");
		return stack == null ? -1 : stack[getInt("GameMain", "stackTop")];
	}

	/** Waits until the top state is the one given, up to ms milliseconds. */
	public boolean waitState(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (state() == state) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
