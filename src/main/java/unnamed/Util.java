/*
 * Static helpers shared by the engine. They read little-endian values from input, do arithmetic on
 * 4-short rectangles ordered left, top, right, bottom (as standalone arrays or at an offset inside
 * GameState.objects), and draw random numbers from whichever Random is active. They also keep a
 * pick-once set of up to 31 values, draw lines and triangles pixel by pixel through graphics, and
 * time sprite animations stored in object slots 4 to 7. This class never assigns graphics, input,
 * tmpRect or the Random fields, so they must be set before the helpers that use them run.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Util {
	public static Graphics graphics;

	public static int scratchX;
	public static int scratchY;
	public static Random activeRandom, mainRandom, effectRandom;
	/**
	 * A one-element colour array that drawLine refills and passes to every drawRGB call.
	 */
	private static int[] pointBuffer = new int[1];
	public static final int[] bitMasks = new int[] { 1028, 2112, 4352, 8208 };
	public static InputStream input;
	public static short[] tmpRect;
	public static short[] rectA;
	public static short[] rectB;
	/**
	 * The number of values nextFreeBit picks from, capped at 31 by initBitSet.
	 */
	private static int bitRange;
	/**
	 * When bit i is set, value i has already been taken.
	 */
	public static int bitSet;

	static {
		// direction tables, never stored
		byte[] dirX = new byte[] { 0, 1, 0, -1 };
		byte[] dirY = new byte[] { -1, 0, 1, 0 };
	}

	/** Does nothing; GameMain.initEngine calls it on every class to run its static initialiser. */
	public static void reset(int unused) {
	}

	public static int readUnsignedByte() throws IOException {
		// At end of stream read returns -1, which this mask turns into 255.
		return (int) (input.read() & 255);
	}

	// little-endian
	public static short readShort() throws IOException {
		// Java evaluates operands left to right, so the first byte read is the low byte: bytes 52
		// then 18 give 18*256+52 = 4660. The short cast makes results above 32767 negative.
		return (short) (Util.readUnsignedByte() | Util.readUnsignedByte() << 8);
	}

	// little-endian
	public static int readInt() throws IOException {
		// The fourth byte lands in the top eight bits, so the result is negative whenever that
		// byte is 128 or more.
		return Util.readUnsignedByte() | Util.readUnsignedByte() << 8 | Util.readUnsignedByte() << 16 | Util.readUnsignedByte() << 24;
	}

	/**
	 * Returns the offset just past the last byte written, so successive calls can append to the
	 * same buffer.
	 */
	public static short readBytes(byte[] buffer, short offset, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			buffer[offset++] = (byte) Util.input.read();
		}
		return (short) offset;
	}

	/**
	 * Reads and discards one byte per iteration instead of calling skip.
	 */
	public static void skipBytes(int count) throws IOException {
		for (int i = 0; i < count; i++) {
			Util.input.read();
		}
	}

	/**
	 * Uses the same low-byte-first order as readShort, but reads from an array.
	 */
	public static short getShortAt(byte[] data, int offset) {
		return (short) (data[offset] & 255 | (data[offset + 1] & 255) << 8);
	}

	/**
	 * Vertices are sorted by y, then the triangle is filled one row at a time with drawLine spans.
	 * Each edge's x step per row is only the sign of its x delta (-1, 0 or 1), so x moves at most
	 * one pixel per row whatever the true slope.
	 */
	public static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int fillColor, int[] mask, int maskWidth) {
		int tmp;
		boolean sorted = false;

		// sort the vertices by y
		while (sorted == false) {
			// Any swap clears this flag, so passes repeat until one changes nothing; each x value
			// moves together with its y.
			sorted = true;
			if (y1 < y0) {
				tmp = y0;
				y0 = y1;
				y1 = tmp;
				tmp = x0;
				x0 = x1;
				x1 = tmp;
				sorted = false;
			}
			if (y2 < y1) {
				tmp = y1;
				y1 = y2;
				y2 = tmp;
				tmp = x1;
				x1 = x2;
				x2 = tmp;
				sorted = false;
			}
			if (y2 < y0) {
				tmp = y0;
				y0 = y2;
				y2 = tmp;
				tmp = x0;
				x0 = x2;
				x2 = tmp;
				sorted = false;
			}
		}
		// stepA follows edge v0 to v1, stepB the long edge v0 to v2, and stepC edge v1 to v2. An
		// edge with no height gets 0: v0 (10,0) and v1 (20,5) give stepA 1.
		int stepA;
		if (y1 - y0 > 0) {
			if (x1 - x0 > 0) {
				stepA = 1;
			} else if (x1 - x0 < 0) {
				stepA = -1;
			} else {
				stepA = 0;
			}
		} else {
			stepA = 0;
		}
		int stepB;
		if (y2 - y0 > 0) {
			if (x2 - x0 > 0) {
				stepB = 1;
			} else if (x2 - x0 < 0) {
				stepB = -1;
			} else {
				stepB = 0;
			}
		} else {
			stepB = 0;
		}
		int stepC;
		if (y2 - y1 > 0) {
			if (x2 - x1 > 0) {
				stepC = 1;
			} else if (x2 - x1 < 0) {
				stepC = -1;
			} else {
				stepC = 0;
			}
		} else {
			stepC = 0;
		}
		int xa = x0;
		int xb = x0;
		int ya = y0;
		int yb = y0;
		// When stepA exceeds stepB, the short edge leans further right, so xb on the long edge is
		// each span's left end. The upper loop draws rows y0 through y1 inclusive.
		if (stepA > stepB) {
			while (yb <= y1) {
				Util.drawLine(xb, yb, xa, ya, fillColor, null, 0);
				yb++;
				ya++;
				xb += stepB;
				xa += stepA;
			}
			// The lower half starts on the row below the middle vertex and follows the edge from
			// vertex 1 to vertex 2.
			int xc = x1 + stepC;
			int yc = y1 + 1;
			// yb is already y1+1 here, so the long edge continues from where the upper loop
			// stopped.
			while (yb <= y2) {
				Util.drawLine(xb, yb, xc, yc, fillColor, null, 0);
				yb++;
				yc++;
				xb += stepB;
				xc += stepC;
			}
		} else {
			// In this branch the roles swap: xb follows the short edge with stepA and xa the long
			// edge with stepB.
			while (yb <= y1) {
				Util.drawLine(xb, yb, xa, ya, fillColor, null, 0);
				yb++;
				ya++;
				xb += stepA;
				xa += stepB;
			}
			int xc = x1 + stepC;
			int yc = y1 + 1;
			// The long edge carries on in xa and ya, and the span runs from the v1-to-v2 edge to
			// it.
			while (yc <= y2) {
				Util.drawLine(xc, yc, xa, ya, fillColor, null, 0);
				yc++;
				ya++;
				xc += stepC;
				xa += stepB;
			}
		}
	}

	/**
	 * Each line includes both of its endpoints, and drawLine gets a null mask here, so every
	 * vertex is plotted twice.
	 */
	public static void drawTriangleOutline(int x0, int y0, int x1, int y1, int x2, int y2, int outColor, int[] mask, int maskWidth) {
		Util.drawLine(x0, y0, x1, y1, outColor, null, 0);
		Util.drawLine(x1, y1, x2, y2, outColor, null, 0);
		Util.drawLine(x2, y2, x0, y0, outColor, null, 0);
	}

	public static void copyRectAt(short[] src, short[] dst, int offset) {
		int i = 0;
		while (i < 4) {
			dst[offset++] = src[i++];
		}
	}

	/**
	 * System.arraycopy handles overlapping ranges, so source and destination may overlap inside
	 * objects.
	 */
	public static void copyWorkRect(int from, int to) {
		System.arraycopy(GameState.objects, from, GameState.objects, to, 4);
	}

	/**
	 * Width and height are stored as far edges: x 10 with w 5 gives left 10 and right 15. The
	 * short casts wrap outside -32768..32767.
	 */
	public static void setRect(short[] rect, int offset, int x, int y, int w, int h) {
		rect[offset + 0] = (short) x;
		rect[offset + 2] = (short) (x + w);
		rect[offset + 1] = (short) y;
		rect[offset + 3] = (short) (y + h);
	}

	public static short[] setRectFrom(short[] rect, int x, int y, int w, int h) {
		rect[0] = (short) x;
		rect[2] = (short) (x + w);
		rect[1] = (short) y;
		rect[3] = (short) (y + h);
		return (short[]) (rect);
	}

	/**
	 * Orders two corner points into left at most right and top at most bottom, whichever corner
	 * comes first.
	 */
	public static short[] setRectSorted(short[] rect, int xA, int yA, int xB, int yB) {
		if (xA < xB) {
			rect[0] = (short) xA;
			rect[2] = (short) xB;
		} else {
			rect[0] = (short) xB;
			rect[2] = (short) xA;
		}
		if (yA < yB) {
			rect[1] = (short) yA;
			rect[3] = (short) yB;
		} else {
			rect[1] = (short) yB;
			rect[3] = (short) yA;
		}
		return (short[]) (rect);
	}

	/**
	 * Grows rect to cover other as well. After resetRect, the first union simply copies other.
	 */
	public static void unionRect(short[] rect, short[] other) {
		rect[0] = (short) Math.min(rect[0], other[0]);
		rect[1] = (short) Math.min(rect[1], other[1]);
		rect[2] = (short) Math.max(rect[2], other[2]);
		rect[3] = (short) Math.max(rect[3], other[3]);
	}

	/**
	 * Same union as unionRect, but the target rectangle lives at ptr inside GameState.objects.
	 */
	public static void unionWorkRect(short ptr, short[] other) {
		GameState.objects[ptr] = (short) Math.min(GameState.objects[ptr], other[0]);
		GameState.objects[ptr + 1] = (short) Math.min(GameState.objects[ptr + 1], other[1]);
		GameState.objects[ptr + 2] = (short) Math.max(GameState.objects[ptr + 2], other[2]);
		GameState.objects[ptr + 3] = (short) Math.max(GameState.objects[ptr + 3], other[3]);
	}

	public static void unionWorkRects(short ptr, short otherPtr) {
		GameState.objects[ptr] = (short) Math.min(GameState.objects[ptr], GameState.objects[otherPtr]);
		GameState.objects[ptr + 1] = (short) Math.min(GameState.objects[ptr + 1], GameState.objects[otherPtr + 1]);
		GameState.objects[ptr + 2] = (short) Math.max(GameState.objects[ptr + 2], GameState.objects[otherPtr + 2]);
		GameState.objects[ptr + 3] = (short) Math.max(GameState.objects[ptr + 3], GameState.objects[otherPtr + 3]);
	}

	/**
	 * If the two rectangles do not overlap, the result has left greater than right or top greater
	 * than bottom.
	 */
	public static void intersectRect(short[] rect, short[] other) {
		rect[0] = (short) Math.max(rect[0], other[0]);
		rect[1] = (short) Math.max(rect[1], other[1]);
		rect[2] = (short) Math.min(rect[2], other[2]);
		rect[3] = (short) Math.min(rect[3], other[3]);
	}

	/**
	 * dx is applied to both sides, so the width grows by 2*dx; negative values shrink the
	 * rectangle.
	 */
	public static void inflateWorkRect(short ptr, int dx, int dy) {
		GameState.objects[ptr] = (short) (GameState.objects[ptr] - dx);
		GameState.objects[ptr + 1] = (short) (GameState.objects[ptr + 1] - dy);
		GameState.objects[ptr + 2] = (short) (GameState.objects[ptr + 2] + dx);
		GameState.objects[ptr + 3] = (short) (GameState.objects[ptr + 3] + dy);
	}

	public static short[] inflateRect(short[] rect, int dx, int dy) {
		rect[0] = (short) (rect[0] - dx);
		rect[1] = (short) (rect[1] - dy);
		rect[2] = (short) (rect[2] + dx);
		rect[3] = (short) (rect[3] + dy);
		return (short[]) (rect);
	}

	/**
	 * An inverted rectangle with left 1024 and right -1024. Unioning it with (0,0,10,10) gives
	 * min(1024,0) = 0 and max(-1024,10) = 10, so the result is exactly (0,0,10,10).
	 */
	public static void resetRect(short[] rect) {
		rect[1] = 1024;
		rect[0] = 1024;
		rect[3] = (short) -1024;
		rect[2] = (short) -1024;
	}

	/**
	 * Gives left 0, top 0, right 240, bottom 320.
	 */
	public static short[] setFullScreen(short[] rect) {
		setRectFrom(rect, 0, 0, 240, 320);
		return (short[]) (rect);
	}

	/**
	 * SpriteData.getFrameRect writes into the shared tmpRect, and its four values are copied out
	 * before any later call reuses it.
	 */
	public static void copyTransformedRect(short[] dst, int dstOffset, int tbl, int idx, int x, int y) {
		SpriteData.getFrameRect(tbl, idx, x, y, tmpRect);
		int i = 0;
		while (i < 4) {
			dst[dstOffset++] = tmpRect[i++];
		}
	}

	/**
	 * Compound assignment on a short casts silently, so large offsets wrap.
	 */
	public static void offsetRect(short[] r, int offset, int dx, int dy) {
		r[offset + 0] += dx;
		r[offset + 1] += dy;
		r[offset + 2] += dx;
		r[offset + 3] += dy;
	}

	/**
	 * randomBelow, randomCentered, randomInRange and nextFreeBit all draw from whichever generator
	 * was selected last.
	 */
	public static void useMainRandom() {
		activeRandom = mainRandom;
	}

	public static void useEffectRandom() {
		activeRandom = effectRandom;
	}

	/**
	 * The cap keeps (1 << bitRange) - 1 a mask of bitRange ones: 1 << 31 is Integer.MIN_VALUE, and
	 * subtracting 1 gives 31 ones. Every earlier mark is cleared.
	 */
	public static void initBitSet(int range) {
		if (range > 31) {
			range = 31;
		}
		bitRange = range;
		bitSet = 0;
	}

	/**
	 * Marks a value as taken so that nextFreeBit will not return it.
	 */
	public static void markBit(int bit) {
		bitSet |= 1 << bit;
	}

	// picks a random unmarked bit below bitRange and marks it; -1 when all are marked
	public static int nextFreeBit() {
		int bit = 0;
		// The XOR is zero only when exactly bits 0 to bitRange-1 are set. With bitRange 0 the mask
		// is 0, so an empty set returns -1.
		if ((bitSet ^ (1 << bitRange) - 1) != 0) {
			bit = randomBelow(bitRange);
			// Probes upward from a random start and wraps. With bitRange 4, bitSet 0101 and start
			// 2, bit 2 is taken, so 3 is returned and marked.
			while ((bitSet & 1 << bit) != 0) {
				bit = (bit + 1) % bitRange;
			}
			bitSet |= 1 << bit;
			return (int) bit;
		}
		bit = -1;
		return (int) bit;
	}

	/**
	 * Returns 0 to bound-1. A bound of 0 returns 0 instead of throwing ArithmeticException.
	 */
	public static int randomBelow(int bound) {
		if (bound == 0) {
			return 0;
		}
		return (int) Math.abs(activeRandom.nextInt()) % bound;
	}

	public static int randomCentered(int min, int max) {
		// The result is half the span minus a value in 0..span-1. With min 0 and max 10 that is 5
		// minus 0..9, so -4 to 5, and only the span matters, not min. Equal bounds throw
		// ArithmeticException.
		return (int) ((max - min >> 1) - Math.abs(activeRandom.nextInt()) % (max - min));
	}

	/**
	 * Covers min to max-1; equal bounds return min, through randomBelow's zero case.
	 */
	public static int randomInRange(int min, int max) {
		return (int) (min + randomBelow(max - min));
	}

	/**
	 * Sets element 0, then copies the filled prefix onto the next block, doubling it each time.
	 * For length 5 the copies are 1, 2 and then a clipped 1 element. An empty array is left alone.
	 */
	public static void fillBytesDoubling(byte[] array, byte value) {
		int length = 0;
		if ((length = array.length) > 0) {
			array[0] = value;
		}
		for (int filled = 1; filled < length; filled += filled) {
			System.arraycopy(array, 0, array, filled, length - filled < filled ? length - filled : filled);
		}
	}

	/**
	 * Uses the same doubling fill as fillBytesDoubling, but for int arrays.
	 */
	public static void fillIntsDoubling(int[] array, int value) {
		int length = 0;
		if ((length = array.length) > 0) {
			array[0] = value;
		}
		for (int filled = 1; filled < length; filled += filled) {
			System.arraycopy(array, 0, array, filled, length - filled < filled ? length - filled : filled);
		}
	}

	// Newton iteration, stops once the step no longer shrinks
	public static int integerSqrt(int value) {
		if (value == 0) {
			return 0;
		}
		// Starts at half the value and keeps each Newton step while its size strictly shrinks. For
		// 10 the guesses are 5, then 3, then 3 again with a step of 0, which is not smaller, so 3
		// is returned. For 1 the result is 1.
		int guess = value + 1 >> 1;
		int lastDiff = guess;
		int next;
		int diff;
		while ((diff = Math.abs((next = guess + value / guess >> 1) - guess)) < lastDiff) {
			lastDiff = diff;
			guess = next;
		}
		return (int) guess;
	}

	/**
	 * polyXY holds pointCount x,y pairs starting at offset, shifted by offsetX and offsetY. A
	 * bounding-box pass rejects far points cheaply, and only then is the even-odd crossing test
	 * run.
	 */
	public static boolean pointInPolygon(int x, int y, short[] polyXY, int pointCount, int offset, int offsetX, int offsetY) {
		if (pointCount < 2) {
			return false;
		}
		int minX = (int) (polyXY[offset] + offsetX);
		int maxX = (int) (polyXY[offset] + offsetY);
		int minY = (int) (polyXY[offset + 1] + offsetX);
		int maxY = (int) (polyXY[offset + 1] + offsetY);
		int idx = 0;
		idx = offset;
		for (int i = 0; i < pointCount; i++) {
			if (polyXY[idx] + offsetX < minX) {
				minX = polyXY[idx] + offsetX;
			}
			if (polyXY[idx + 1] + offsetY < minY) {
				minY = polyXY[idx + 1] + offsetY;
			}
			if (polyXY[idx] + offsetX > maxX) {
				maxX = polyXY[idx] + offsetX;
			}
			if (polyXY[idx + 1] + offsetY > maxY) {
				maxY = polyXY[idx + 1] + offsetY;
			}
			idx += 2;
		}
		if (minX <= x && x <= maxX && minY <= y && y <= maxY) {
			boolean inside = false;
			int i = 0;
			int ax = 0;
			int ay = 0;
			int bx = 0;
			int by = 0;
			idx = offset;
			// even-odd crossing test
			for (i = 0; i < pointCount; i++) {
				ax = polyXY[idx] + offsetX;
				ay = polyXY[idx + 1] + offsetY;
				// The last point pairs with the first, which closes the polygon.
				if (i < pointCount - 1) {
					bx = polyXY[idx + 2] + offsetX;
					by = polyXY[idx + 3] + offsetY;
				} else {
					bx = polyXY[offset] + offsetX;
					by = polyXY[offset + 1] + offsetY;
				}
				// The half-open range counts a vertex lying on the ray's row once, and horizontal
				// edges never count.
				if (ay <= y && y < by || by <= y && y < ay) {
					// This is the cross-multiplied form of "x lies left of the edge at height y".
					// The comparison flips when by is below ay, because that divides by a
					// negative. For square (0,0)-(10,10) and point (5,5), edge (10,0)-(10,10)
					// gives -50 < 0 and toggles, while edge (0,10)-(0,0) gives -50 > 0, which is
					// false, so the point is inside.
					if (by > ay) {
						if ((x - ax) * (by - ay) < (bx - ax) * (y - ay)) {
							inside = !inside;
						}
					} else if ((x - ax) * (by - ay) > (bx - ax) * (y - ay)) {
						inside = !inside;
					}
				}
				idx += 2;
			}
			if (inside == true) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Draws the frame the object's animation is currently on at nx, ny; the object's own fields
	 * are not changed.
	 */
	public static void moveSpriteTo(int sheetId, int sprPtr, int nx, int ny) {
		int spare = 0;
		SpriteData.drawFrame(sheetId, SpriteData.frameAt(sheetId, GameState.objects[sprPtr + 5], GameState.objects[sprPtr + 6]), nx, ny);
	}

	/**
	 * Stores the sequence in slot 5 and the frame index in slot 6, and sets bit 14 of slot 4. For
	 * a real sequence, the frame's duration is read from the second short of that frame's pair in
	 * the sheet's table. It is raised to at least 1 and multiplied by 64, so a duration of 3
	 * becomes a timer of 192.
	 */
	public static void setSpriteTarget(int sheetId, int sprPtr, int targetX, int targetY) {
		GameState.objects[sprPtr + 5] = (short) targetX;
		GameState.objects[sprPtr + 6] = (short) targetY;
		GameState.objects[sprPtr + 4] |= 16384;
		if (targetX != -32768) {
			short[] sheet = Background.tiles[sheetId];
			int index = sheet[sheet[2] + targetX] + (targetY << 1) + 1;
			short duration = sheet[index];
			if (duration == 0) {
				duration = 1;
			}
			GameState.objects[sprPtr + 7] = (short) (duration << 6);
		} else {
			GameState.objects[sprPtr + 7] = 0;
		}
	}

	public static boolean updateSprite(int sheetId, int sprPtr, boolean loop) {
		// A negative sequence, including -32768 for none, means nothing is playing.
		if (GameState.objects[sprPtr + 5] < 0) {
			return false;
		}
		short oldSeqId = GameState.objects[sprPtr + 6];
		short oldFrame = SpriteData.frameAt(sheetId, GameState.objects[sprPtr + 5], oldSeqId);
		// The countdown stops at 0, and time left over beyond 0 is not carried into the next
		// frame.
		GameState.objects[sprPtr + 7] = (short) Math.max(GameState.objects[sprPtr + 7] - GameMain.frameTime, 0);
		if (GameState.objects[sprPtr + 7] == 0) {
			int seqEnd = SpriteData.sequenceLength(sheetId, GameState.objects[sprPtr + 5]);
			int newFrame = (int) (GameState.objects[sprPtr + 6] + 1) % seqEnd;
			// Wrapping to frame 0 either restarts the sequence or, when loop is false, clears the
			// sequence. In that case slot 6 keeps the resolved frame number shown last, and false
			// is returned. With length 3, frame 2 advances to 0.
			if (newFrame == 0) {
				if (loop == false) {
					setSpriteTarget(sheetId, sprPtr, -32768, oldFrame);
					return false;
				}
				setSpriteTarget(sheetId, sprPtr, GameState.objects[sprPtr + 5], 0);
			} else {
				setSpriteTarget(sheetId, sprPtr, GameState.objects[sprPtr + 5], newFrame);
			}
		}
		return true;
	}

	// Bresenham line, one drawRGB per pixel; mask (if given) keeps pixels from being drawn twice
	public static void drawLine(int x0, int y0, int x1, int y1, int color, int[] mask, int maskWidth) {
		// drawRGB is called with processAlpha true, so the colour's alpha byte is honoured.
		pointBuffer[0] = color;
		int px = x0;
		int py = y0;
		int dx = x1 - x0;
		int dy = y1 - y0;

		int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
		int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;

		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}

		int dx2 = dx * 2;
		int dy2 = dy * 2;
		int err = 0;
		int steep = 0;
		// The axis with the larger delta moves one pixel every iteration; the other moves only
		// when err is not negative.
		if (dy > dx) {
			steep = 1;
		} else {
			steep = 0;
		}
		switch (steep) {
			case 0:
				// Doubled deltas keep err an integer. Tracing (0,0) to (4,2) plots (0,0), (1,1),
				// (2,1), (3,2) and (4,2), both endpoints included.
				err = dy2 - dx;
				while (true) {
					if (mask != null) {
						if (mask[py * maskWidth + px] == 0) {
							graphics.drawRGB(pointBuffer, 0, 1, px, py, 1, 1, true);
							mask[py * maskWidth + px] = 1;
						}
					} else {
						graphics.drawRGB(pointBuffer, 0, 1, px, py, 1, 1, true);
					}
					if (px == x1) {
						break;
					}
					if (err >= 0) {
						err -= dx2;
						py += sy;
					}
					px += sx;
					err += dy2;
				}
				break;
			case 1:
				err = dx2 - dy;
				while (true) {
					if (mask != null) {
						if (mask[py * maskWidth + px] == 0) {
							graphics.drawRGB(pointBuffer, 0, 1, px, py, 1, 1, true);
							mask[py * maskWidth + px] = 1;
						}
					} else {
						graphics.drawRGB(pointBuffer, 0, 1, px, py, 1, 1, true);
					}
					if (py == y1) {
						break;
					}
					if (err >= 0) {
						err -= dy2;
						px += sx;
					}
					py += sy;
					err += dx2;
				}
				break;
		}
	}

	public static void drawImageRegion(Image src, int srcX, int srcY, int w, int h, int transform, int destX, int destY, int anchor) {
		// Always anchors at top left, because 20 is Graphics.TOP | Graphics.LEFT, whatever anchor
		// is passed in.
		graphics.drawRegion(src, srcX, srcY, w, h, transform, destX, destY, 20);
	}
}
