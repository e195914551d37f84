package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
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

	/**
	 * Negative codes for the direction, fire and soft keys. Digit keys are sent as their
	 * characters, such as '5'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	static final String JAR = System.getProperty("suite.jar", "target/hpmg-1.0.0.jar");

	private MIDlet midlet;

	/** Starts the MIDlet with the record store kept in files under home, so that a restart finds it. */
	public static Emulator start(File home) throws Exception {
		return start(home, new File(JAR).getAbsolutePath());
	}

	/** Starts the suite given by its jar or JAD file. */
	public static Emulator start(File home, String suite) throws Exception {
		// Set before Headless.main, so the file record store is placed under home.
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", home.getAbsolutePath());
		// "--rms file" keeps records across a restart. The 240 × 320 screen is the size that snap
		// reads back.
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--resizableDevice", "240", "320"));
		args.add(suite);
		Headless.main(args.toArray(new String[0]));
		Emulator e = new Emulator();
		// Kept so that destroyed can tell once a different MIDlet, or none, is current.
		e.midlet = MIDletBridge.getCurrentMIDlet();
		return e;
	}

	/** Starts with a new record store (in a temporary directory named from prefix) and goes to the main menu. */
	public static Emulator startAtMenu(String prefix, boolean sound) throws Exception {
		// A new directory each time, so every test sees a first play with no saved demo counts.
		Emulator e = start(Files.createTempDirectory(prefix).toFile());
		e.toMainMenu(sound);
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
		// If the key ended the MIDlet, there is no display left to release it on.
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
		// Leaves the game time to show itself again.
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
		// getDeclaredField looks only in the object's own class, not its superclasses.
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
		// Game classes come from the MIDlet's loader; the test classpath's copies would have
		// separate statics.
		for (java.lang.reflect.Method m : midlet.getClass().getClassLoader().loadClass("unnamed." + className)
				.getDeclaredMethods()) {
			// For overloads with the same argument count, the first one getDeclaredMethods returns
			// wins. invoke(null) reaches static methods only.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + method);
	}

	/** From a first start (no saved language) through the language menu (first language) and the sound prompt. */
	public void toMainMenu(boolean sound) throws Exception {
		// A start can land on state 3, the language menu (4), the sound prompt (5) or the menu
		// (6).
		waitAny(60000, 3, 5, 6);
		if (state() == 3) {
			press(FIRE);
		}
		while (state() == 4) {
			// Repeated while the language menu stays on top.
			press('5');
		}
		if (state() == 5) {
			// The left soft key turns sound on, the right one off.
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

	/** In a page of the main menu: moves the highlight (the page object is heap[62]) to the item and selects it. */
	public void select(int item) throws Exception {
		// At most 30 presses, so a missing item fails at the assertion below and does not loop
		// forever.
		for (int i = 0; i < 30 && highlight() != item; i++) {
			press(highlight() < item ? DOWN : UP);
		}
		assertEquals("menu item", item, highlight());
		press(FIRE);
		Thread.sleep(1000);
	}

	private int highlight() throws Exception {
		short[] h = heap();
		return h[h[62] + 2];
	}

	/** From a page of the main menu back to its root page. */
	public void toRootMenu() throws Exception {
		// Field 0 of the page object is 0 on the root page; at most 10 backs.
		for (int i = 0; i < 10 && heap()[heap()[62]] != 0; i++) {
			press(RSK);
			Thread.sleep(300);
		}
		assertEquals("root menu", 0, heap()[heap()[62]]);
	}

	/** From the root of the main menu: practice, the game (its screen number), the first difficulty. */
	public void practice(int game) throws Exception {
		select(1);
		select(game);
		select(0);
	}

	/** From a page of the main menu: back to the root, how to play, the game (its screen number). */
	public void howToPlay(int game) throws Exception {
		toRootMenu();
		select(2);
		select(game);
	}

	/** First play: the demo runs; back skips to its last box, select ends it and the run starts (in half a second and ms). */
	public void skipDemo(int game, long ms) throws Exception {
		assertEquals(Boolean.TRUE, get("GameState", "transitionPending"));
		assertEquals(Boolean.TRUE, get("Sequencer", "running"));
		press(RSK);
		Thread.sleep(500);
		press(FIRE);
		Thread.sleep(500);
		long end = System.currentTimeMillis() + ms;
		while (flag("GameState", "transitionPending") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(Boolean.FALSE, get("GameState", "transitionPending"));
		assertEquals("demo seen", 1, count(game, 188));
	}

	/** In a running demo: select on its first box, then back jumps to its last box. */
	public void toLastDemoBox() throws Exception {
		assertTrue("first demo box", waitFlag(10000, "Sequencer", "selecting"));
		press(FIRE);
		// Back jumps only once the first box is closed.
		press(RSK);
		assertTrue("last box", flag("Sequencer", "selecting"));
	}

	/** First play: the demo runs; back jumps to its last box, select ends it and the real run starts. */
	public void skipDemoFromFirstBox(int game) throws Exception {
		assertTrue("demo", flag("GameState", "transitionPending"));
		toLastDemoBox();
		press(FIRE);
		Thread.sleep(300);
		assertFalse(flag("GameState", "transitionPending"));
		assertEquals(1, count(game, 188));
	}

	/** How to play: the demo alone; once it shows a box (within ms), back jumps to its last box and select ends it. */
	public void skipHowToPlayDemo(long ms) throws Exception {
		assertEquals(4, getInt("GameState", "gameMode"));
		assertTrue("the demo alone", flag("GameState", "transitionPending"));
		assertTrue(waitFlag(ms, "Sequencer", "selecting"));
		press(RSK);
		press(FIRE);
		assertEquals("back to the menu", 6, waitAny(5000, 6));
	}

	/** The handle of the results panel in the heap (+7 is its step: 8 once its count-up is over). */
	public int resultPanel() throws Exception {
		return getInt("GameState", "resultHandle");
	}

	/** Waits up to ms until the results panel has counted up; returns its step (8 then). */
	public int waitResults(long ms) throws Exception {
		short[] h = heap();
		int panel = resultPanel();
		long end = System.currentTimeMillis() + ms;
		// h is read once; the loop polls that array.
		while (h[panel + 7] != 8 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return h[panel + 7];
	}

	/** The results panel: once it has counted up (or after 20 s), select quits to the menu. */
	public void closeResults() throws Exception {
		waitResults(20000);
		press(FIRE);
		assertEquals("quit goes back to the menu", 6, waitAny(5000, 6));
	}

	/** The results panel of the game in the state given: select, once it has counted up far enough, quits to the menu. */
	public void quitResults(int state) throws Exception {
		short[] h = heap();
		int panel = resultPanel();
		long end = System.currentTimeMillis() + 20000;
		while (state() == state) {
			assertTrue("quit", System.currentTimeMillis() < end);
			// Select is pressed only once the panel is at step 6 or later, and again until the
			// state changes.
			if (h[panel + 7] >= 6) {
				press(FIRE);
			}
			Thread.sleep(200);
		}
		assertEquals(6, state());
	}

	/** A count saved for the game (SaveStore.readCount; 188 is the demo seen). */
	public int count(int game, int offset) throws Exception {
		return ((Number) call("SaveStore", "readCount", game, offset)).intValue();
	}

	/** A statistic saved for the game (SaveStore.readStat; rank * 2 the rounds of that rank, 20 the best time). */
	public int stat(int game, int offset) throws Exception {
		return ((Number) call("SaveStore", "readStat", game, offset)).intValue();
	}

	/** Rounds saved for the game over the ranks below the one given (6 all of them, 5 those not wrong). */
	public int rounds(int game, int ranks) throws Exception {
		int n = 0;
		for (int rank = 0; rank < ranks; rank++) {
			n += stat(game, rank * 2);
		}
		return n;
	}

	/** Herbology: the plant under the pointer (the pointer object is heap[56]). */
	public int plant() throws Exception {
		short[] h = heap();
		return h[h[56] + 22];
	}

	private static final int[] SLOT_KEYS = { UP, RIGHT, DOWN, LEFT };

	/** Divination: presses the key of the answer slot (heap[58]), or (wrong) of the slot after it. */
	public void pressSlot(boolean right) throws Exception {
		int slot = heap()[58];
		// The wrong slot wraps: slot 3 gives index 0, the key UP.
		press(SLOT_KEYS[right ? slot : (slot + 1) & 3]);
	}

	/** Waits until the MIDlet has ended or shows its exit screen (state 17), up to ms milliseconds. */
	public boolean waitQuit(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!destroyed() && state() != 17 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// Checked again, because the loop can also end on time.
		return destroyed() || state() == 17;
	}

	/** Waits until the MIDlet has ended, up to ms milliseconds. */
	public boolean waitDestroyed(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!destroyed() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return destroyed();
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

	private Field staticField(String className, String field) throws Exception {
		Field f = midlet.getClass().getClassLoader().loadClass("unnamed." + className).getDeclaredField(field);
		f.setAccessible(true);
		return f;
	}

	public Object get(String className, String field) throws Exception {
		return staticField(className, field).get(null);
	}

	/** Writes a static field of the game. */
	public void set(String className, String field, Object value) throws Exception {
		staticField(className, field).set(null, value);
	}

	public int getInt(String className, String field) throws Exception {
		return ((Number) get(className, field)).intValue();
	}

	/** The game state on top of GameMain's state stack. */
	public int state() throws Exception {
		byte[] stack = (byte[]) get("GameMain", "stateStack");
		// -1 before the game has made its state stack.
		return stack == null ? -1 : stack[getInt("GameMain", "stackTop")];
	}

	/** The game's sub-state (GameState.subState). */
	public int sub() throws Exception {
		return getInt("GameState", "subState");
	}

	/** GameState's heap of shorts, where the game keeps its objects. */
	public short[] heap() throws Exception {
		return (short[]) get("GameState", "heap");
	}

	/** A boolean static field of the game. */
	public boolean flag(String className, String field) throws Exception {
		// null or any value other than TRUE reads as false.
		return Boolean.TRUE.equals(get(className, field));
	}

	/** Waits until an int static field has one of the values given, up to ms milliseconds. */
	public boolean waitInt(long ms, String className, String field, int... values) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			int now = getInt(className, field);
			for (int v : values) {
				if (now == v) {
					return true;
				}
			}
			Thread.sleep(30);
		}
		return false;
	}

	/** Waits until the sub-state is one of those given, up to ms milliseconds. */
	public boolean waitSub(long ms, int... subs) throws Exception {
		return waitInt(ms, "GameState", "subState", subs);
	}

	/** Waits for the sub-state given, failing after ms milliseconds. */
	public void expectSub(long ms, int sub) throws Exception {
		if (!waitSub(ms, sub)) {
			// The message gives the sub-state seen at the time of failing.
			fail("subState " + sub + ", now " + sub());
		}
	}

	/** Waits until a boolean static field is true, up to ms milliseconds; returns it. */
	public boolean waitFlag(long ms, String className, String field) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end && !flag(className, field)) {
			Thread.sleep(30);
		}
		return flag(className, field);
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
