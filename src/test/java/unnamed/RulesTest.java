package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the written classes that every screen rests on, checked in the running MIDlet. */
public class RulesTest {

	private static Emulator e;

	@BeforeClass
	public static void start() throws Exception {
		e = Emulator.startAtMenu("rules", false);
	}

	private static int bit(int keyCode) throws Exception {
		Object canvas = e.get("GameMain", "menuScreen");
		java.lang.reflect.Method m = canvas.getClass().getDeclaredMethod("bit", int.class);
		m.setAccessible(true);
		return ((Integer) m.invoke(canvas, keyCode)).intValue();
	}

	@Test(timeout = 60000)
	public void keyCodesGiveTheirKeyBits() throws Exception {
		assertEquals(1 << 7, bit('7'));
		assertEquals(1 << 17, bit('*'));
		assertEquals(1 << 18, bit('#'));
		assertEquals(1 << 15, bit(Emulator.LSK));
		assertEquals(1 << 16, bit(Emulator.RSK));
		assertEquals(1 << 10, bit(Emulator.UP));
		assertEquals(1 << 13, bit(Emulator.LEFT));
		assertEquals(1 << 14, bit(Emulator.FIRE));
	}

	@Test(timeout = 60000)
	public void aTextIsFoundByItsId() throws Exception {
		Object text = e.call("DataArchive", "loadString", 110, null);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < text.getClass().getField("length").getInt(text); i++) {
			b.append((char) ((Short) text.getClass().getMethod("charAt", int.class).invoke(text, i)).shortValue());
		}
		assertEquals("Play with sound?", b.toString());
	}

	@Test(timeout = 60000)
	public void aFrameHasItsBoundsOnItsSheet() throws Exception {
		short[] r = new short[4];
		e.call("Background", "fitRect", 12, 16, 120, 320, r);
		assertArrayEquals(new short[] {0, 280, 240, 320}, r);
	}

	@Test(timeout = 60000)
	public void aSavedValueIsReadBackAfterTheStoreIsReopened() throws Exception {
		e.call("BgmController", "setFlag", 3, 188, 1);
		e.call("BgmController", "start");
		assertEquals(1, e.call("BgmController", "readCount", 3, 188));
		assertEquals(0, e.call("BgmController", "readCount", 4, 188));
	}
}
