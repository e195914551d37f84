/*
 * begin forwards to ImageBuffer's drawPieces, and create forwards to ObjectSpawner.createObject,
 * each with its arguments unchanged.
 */
package unnamed;

/** Another name of ImageBuffer. */
public class Overlay extends ImageBuffer {
	public static void begin(int slot) { drawPieces(slot); }
	public static short create(int sheet, int seq, int frame, boolean flag, int x, int y) { return ObjectSpawner.createObject(sheet, seq, frame, flag, x, y); }
}
