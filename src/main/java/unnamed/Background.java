package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Draws frames of the 16 sprite sheets. Sheet i is the short table tiles[i] (mfa.bin) over the
 * picture ImageBank.getImage(i). Table layout:
 * t[0] = F frames, t[1] = C = 3 + 6F (composites), t[2] = A (animations);
 * frame f at 3 + 6f: sx, sy, w, h, ax, ay (drawn with its top-left at (x - ax, y - ay));
 * t[C + g] .. t[C + g + 1]: the parts of composite g, 4 shorts each (frame, dx, dy, spare);
 * t[A + s] .. t[A + s + 1]: the steps of sequence s, (frame, duration in 64 ms units) pairs.
 */
public class Background extends Util {
	/**
	 * One table per sheet number. draw checks for null, but the bounds and sequence helpers index
	 * it directly.
	 */
	public static short[][] tiles;
	public static int current;

	// Source rectangle of the last clipFrame: x, y, w, h, then the destination x, y.
	private static int[] region = new int[6];

	/**
	 * Clips the frame's source rectangle to the image and places it with its anchor at (x, y).
	 * Returns false when nothing is left.
	 */
	private static boolean clipFrame(short[] t, Image img, int frame, int x, int y) {
		// A table shorter than 3 shorts has no header. Frames outside 0..F-1 are rejected.
		if (t == null || img == null || frame < 0 || t.length < 3 || frame >= t[0]) {
			return false;
		}
		int f = 3 + frame * 6;
		int sx = t[f];
		int sy = t[f + 1];
		int w = t[f + 2];
		int h = t[f + 3];
		int dx = x - t[f + 4];
		int dy = y - t[f + 5];
		// Cutting off a negative source x moves the destination right by the same amount. With sx
		// -3 and w 10, 7 columns are drawn, starting 3 pixels further right.
		if (sx < 0) {
			dx -= sx;
			w += sx;
			sx = 0;
		}
		if (sy < 0) {
			dy -= sy;
			h += sy;
			sy = 0;
		}
		// The right and bottom edges are trimmed to the image size without moving the destination.
		if (sx + w > img.getWidth()) {
			w = img.getWidth() - sx;
		}
		if (sy + h > img.getHeight()) {
			h = img.getHeight() - sy;
		}
		if (w <= 0 || h <= 0) {
			return false;
		}
		region[0] = sx;
		region[1] = sy;
		region[2] = w;
		region[3] = h;
		region[4] = dx;
		region[5] = dy;
		return true;
	}

	public static void draw(int sheet, int frame, int x, int y) {
		// Nothing is drawn while no graphics target is set, so calls made outside a paint are
		// ignored.
		if (Util.graphics == null || tiles == null) {
			return;
		}
		Image img = ImageBank.getImage(sheet);
		if (clipFrame(tiles[sheet], img, frame, x, y)) {
			// 20 is the MIDP Graphics TOP | LEFT anchor, so region[4..5] is the top-left corner of
			// the drawn part.
			Util.drawImageRegion(img, region[0], region[1], region[2], region[3], 0, region[4], region[5], 20);
		}
	}

	/**
	 * r = left, top, right, bottom of the frame with its anchor at (x, y); draws nothing.
	 */
	public static void fitRect(int sheet, int frame, int x, int y, short[] r) {
		short[] t = tiles[sheet];
		// An unknown frame gives an empty rectangle at (x, y).
		if (frame < 0 || t.length < 3 || frame >= t[0]) {
			r[0] = r[2] = (short) x;
			r[1] = r[3] = (short) y;
			return;
		}
		int f = 3 + frame * 6;
		// Unlike draw, this rectangle is not clipped to the image. Anchor (8, 16) and size 16x16
		// at (100, 100) give 92, 84, 108, 100.
		r[0] = (short) (x - t[f + 4]);
		r[1] = (short) (y - t[f + 5]);
		r[2] = (short) (r[0] + t[f + 2]);
		r[3] = (short) (r[1] + t[f + 3]);
	}

	/**
	 * The frame shown at step of sequence seq; seq -32768 means step is the frame itself.
	 */
	public static short mapPoint(int sheet, int seq, int step) {
		if (seq == -32768) {
			return (short) step;
		}
		short[] t = tiles[sheet];
		// t[2] is the animation base A, and t[A + seq] is the offset of the sequence's first pair.
		int first = t[t[2] + seq];
		// Subtraction binds before the shift, so a span of 6 shorts is 3 steps.
		int steps = t[t[2] + seq + 1] - first >> 1;
		if (steps <= 0) {
			return 0;
		}
		// step is not checked against steps. The frame is the first short of each pair.
		return t[first + (step << 1)];
	}

	/**
	 * The number of steps of sequence seq.
	 */
	public static int scale(int sheet, int seq) {
		short[] t = tiles[sheet];
		// Same span as in mapPoint: 10 shorts between this offset and the next give 5 steps.
		return t[t[2] + seq + 1] - t[t[2] + seq] >> 1;
	}

	/**
	 * Writes the frame's ARGB pixels into dst from off, rows scan apart (tmp is not needed: the
	 * image hands out ARGB itself).
	 */
	public static void getTilePixels(int sheet, int frame, int[] dst, int off, int scan, int[] tmp, int tmpOff) {
		Image img = ImageBank.getImage(sheet);
		if (!clipFrame(tiles[sheet], img, frame, 0, 0)) {
			return;
		}
		// Adding the anchor back cancels it, leaving only what was cut off the left and top. A
		// source x of -3 shifts dst by 3 columns.
		int f = 3 + frame * 6;
		// Pixels cut off by the image edge keep their place in dst.
		off += (region[5] + tiles[sheet][f + 5]) * scan + region[4] + tiles[sheet][f + 4];
		// The width is capped at scan so a row never runs into the next row of dst.
		img.getRGB(dst, off, scan, region[0], region[1], Math.min(region[2], scan), region[3]);
	}

	/**
	 * All these names draw the frame exactly as draw does.
	 */
	public static void drawPanel(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void drawTile(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void drawFrame(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void drawBox(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void drawLayer(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void plot(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void drawRegion(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void drawBackground(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }

	/**
	 * These names only compute bounds through fitRect and draw nothing.
	 */
	public static void drawTile(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }
	public static void drawBoxRect(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }
	public static void drawTileInto(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }
	public static void drawSpriteAt(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }
	public static void computeBounds(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }
	public static void drawBounds(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }
	public static void buildRect(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }
	public static void getBounds(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }

	/**
	 * These names return the frame of a sequence step through mapPoint.
	 */
	public static short frameFor(int sheet, int seq, int step) { return mapPoint(sheet, seq, step); }
	public static short pickColor(int sheet, int seq, int step) { return mapPoint(sheet, seq, step); }
	public static short pickTile(int sheet, int seq, int step) { return mapPoint(sheet, seq, step); }
	public static short pickItem(int sheet, int seq, int step) { return mapPoint(sheet, seq, step); }
	public static short getTile(int sheet, int seq, int step) { return mapPoint(sheet, seq, step); }
	public static short findFrame(int sheet, int seq, int step) { return mapPoint(sheet, seq, step); }

	/**
	 * These names return the step count of a sequence through scale.
	 */
	public static int countTiles(int sheet, int seq) { return scale(sheet, seq); }
	public static int countItems(int sheet, int seq) { return scale(sheet, seq); }
}
