/*
 * Renames three inherited Background helpers: getFrameRect calls fitRect, frameAt calls mapPoint,
 * and sequenceLength returns scale.
 */
package unnamed;

public class SpriteData extends Background {
	public static void getFrameRect(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }
	public static short frameAt(int sheet, int seq, int step) { return mapPoint(sheet, seq, step); }
	public static int sequenceLength(int sheet, int seq) { return scale(sheet, seq); }
}
