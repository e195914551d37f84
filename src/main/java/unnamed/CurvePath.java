/*
 * Animates a position along a looping list of keyframes, with each segment a cubic curve held in
 * fixed point. The keyframes are read from GameState.countTable three bytes at a time: x, y and a
 * duration byte. initCurve sets up the state block at GameState.basePtr, and then stepCurve is
 * called once per frame with basePtr pointing at that same block. stepCurve rebuilds the segment's
 * coefficients whenever its timer runs out and writes the evaluated point to block slots 20 and
 * 21. retarget rebuilds the running segment so that it bends from the current point towards
 * keyframes moved by a new offset.
 */
package unnamed;

public final class CurvePath extends GameState {
    private static int frame;

    public static void touch(int value) {
        frame = frame;
    }

    /**
     * Block layout: 5 is the time left, 6 is the segment length, 7 is the keyframe index, 8 is the
     * table start, 9 is the period, 10 to 13 hold the x coefficients, 14 to 17 hold the y
     * coefficients, 18 and 19 hold the offset, and 20 and 21 hold the output point.
     */
    public static void initCurve(int start, short period, int targetX, int targetY) {
        GameState.heap[GameState.basePtr + 8] = (short)start;
        GameState.heap[GameState.basePtr + 9] = period;
        GameState.heap[GameState.basePtr + 7] = 0;
        // A zero time left makes the next stepCurve build the first segment straight away,
        // starting at keyframe index 0.
        GameState.heap[GameState.basePtr + 5] = 0;
        GameState.heap[GameState.basePtr + 18] = (short)targetX;
        GameState.heap[GameState.basePtr + 19] = (short)targetY;
    }

    public static void stepCurve() {
        int t;
        // Coefficients are rebuilt only once the current segment's time has run out.
        if (GameState.heap[GameState.basePtr + 5] <= 0) {
            short start = GameState.heap[GameState.basePtr + 8];
            short period = GameState.heap[GameState.basePtr + 9];
            short targetX = GameState.heap[GameState.basePtr + 18];
            short targetY = GameState.heap[GameState.basePtr + 19];
            short k0 = GameState.heap[GameState.basePtr + 7];
            // Keyframes are three bytes apart, and the index wraps modulo period. For example,
            // with period 12 and k0 = 9, k1 is 0 and the curve loops.
            short k1 = (short)((k0 + 3) % period);
            short k2 = (short)((k1 + 3) % period);
            short k3 = (short)((k2 + 3) % period);
            short p0 = (short)(k0 + start);
            short p1 = (short)(k1 + start);
            short p2 = (short)(k2 + start);
            short p3 = (short)(k3 + start);
            // Catmull-Rom coefficients of the next segment, in fixed point
            int out = GameState.basePtr + 10;
            short b0 = (short)(GameState.countTable[p0] + targetX);
            short b1 = (short)(GameState.countTable[p1] + targetX);
            short b2 = (short)(GameState.countTable[p2] + targetX);
            short b3 = (short)(GameState.countTable[p3] + targetX);
            // For each axis the four values are the standard cubic terms scaled by 32, or 64 for
            // the constant. At t = 0 the curve gives b1, and at t = 64 it gives (32 * 2 * b2) / 64
            // = b2. Because of the short casts, coordinates plus offset must stay within ±511.
            GameState.heap[out++] = (short)(-b0 + 3 * (b1 - b2) + b3 << 5);
            GameState.heap[out++] = (short)((b0 << 1) - b1 * 5 + (b2 << 2) - b3 << 5);
            GameState.heap[out++] = (short)(-b0 + b2 << 5);
            GameState.heap[out++] = (short)(b1 << 6);
            short a0 = (short)(GameState.countTable[p0 + 1] + targetY);
            short a1 = (short)(GameState.countTable[p1 + 1] + targetY);
            short a2 = (short)(GameState.countTable[p2 + 1] + targetY);
            short a3 = (short)(GameState.countTable[p3 + 1] + targetY);
            GameState.heap[out++] = (short)(-a0 + 3 * (a1 - a2) + a3 << 5);
            GameState.heap[out++] = (short)((a0 << 1) - a1 * 5 + (a2 << 2) - a3 << 5);
            GameState.heap[out++] = (short)(-a0 + a2 << 5);
            GameState.heap[out] = (short)(a1 << 6);
            // The segment length is the duration byte of the segment's starting keyframe, and it
            // is stored both as the total and as the time left.
            GameState.heap[GameState.basePtr + 6] = GameState.heap[GameState.basePtr + 5] = (short)(GameState.countTable[p1 + 2] & 255);
            // The index moves on by one keyframe, so the next segment starts where this one ends.
            GameState.heap[GameState.basePtr + 7] = (short)(p1 - start);
        }

        GameState.heap[GameState.basePtr + 5] = (short)Math.max(GameState.heap[GameState.basePtr + 5] - GameMain.frameTime, 0);
        // t runs from 0 at the start of the segment to 64 at its end. For example, with length 200
        // and 50 left, t = (150 << 6) / 200 = 48.
        t = (GameState.heap[GameState.basePtr + 6] - GameState.heap[GameState.basePtr + 5] << 6) / GameState.heap[GameState.basePtr + 6];
        GameState.expandClip(GameState.basePtr);
        int base = GameState.basePtr + 10;
        // Horner evaluation with t in 64ths: each multiply is shifted back by 6, so x comes out in
        // 64ths of a unit.
        int x = (((((GameState.heap[base] * t >> 6) + GameState.heap[base + 1]) * t >> 6) + GameState.heap[base + 2]) * t >> 6) + GameState.heap[base + 3];
        // Adding 32 before the shift rounds to the nearest whole unit. For example, x = 3230 gives
        // 3262 >> 6 = 50.
        GameState.heap[GameState.basePtr + 20] = (short)(x + 32 >> 6);
        base = GameState.basePtr + 14;
        int y = (((((GameState.heap[base] * t >> 6) + GameState.heap[base + 1]) * t >> 6) + GameState.heap[base + 2]) * t >> 6) + GameState.heap[base + 3];
        GameState.heap[GameState.basePtr + 21] = (short)(y + 32 >> 6);
    }

    // Re-aims the running segment at a new offset, starting from the current position
    public static void retarget(int base, int newX, int newY, int extra) {
        // The call reads and writes the block at base instead of GameState.basePtr.
        short oldX = GameState.heap[base + 18];
        short oldY = GameState.heap[base + 19];
        // If the offset has not changed, the running segment is left untouched.
        if (newX != oldX || newY != oldY) {
            short dataStart = GameState.heap[base + 8];
            short count = GameState.heap[base + 9];
            // Slot 7 holds the start keyframe of the running segment, so k0 here is its end
            // keyframe and k2 is the keyframe after that.
            short k1 = GameState.heap[base + 7];
            short k0 = (short)((k1 + 3) % count);
            short k2 = (short)((k0 + 3) % count);
            short p1 = (short)(k0 + dataStart);
            short p2 = (short)(k2 + dataStart);
            short a0 = (short)(GameState.countTable[p1] + oldX);
            // The current output point takes the place of the segment's start keyframe, so the new
            // curve leaves from where the object is now.
            short a1 = GameState.heap[base + 20];
            short a3 = (short)(GameState.countTable[p1] + newX);
            short a2 = (short)(GameState.countTable[p2] + newX);
            int out = base + 10;
            // Arguments are passed in the order a0, a1, a3, a2 so that the same cubic formula runs
            // from the current x to the shifted end keyframe. The y pass below keeps the plain a0
            // to a3 order because its locals are assigned in that order.
            GameState.heap[out++] = (short)(-a0 + 3 * (a1 - a3) + a2 << 5);
            GameState.heap[out++] = (short)((a0 << 1) - a1 * 5 + (a3 << 2) - a2 << 5);
            GameState.heap[out++] = (short)(-a0 + a3 << 5);
            GameState.heap[out] = (short)(a1 << 6);
            a0 = (short)(GameState.countTable[p1 + 1] + oldY);
            a1 = GameState.heap[base + 21];
            a2 = (short)(GameState.countTable[p1 + 1] + newY);
            a3 = (short)(GameState.countTable[p2 + 1] + newY);
            out = base + 14;
            GameState.heap[out++] = (short)(-a0 + 3 * (a1 - a2) + a3 << 5);
            GameState.heap[out++] = (short)((a0 << 1) - a1 * 5 + (a2 << 2) - a3 << 5);
            GameState.heap[out++] = (short)(-a0 + a2 << 5);
            GameState.heap[out] = (short)(a1 << 6);
            short[] heap = GameState.heap;
            // The rebuilt segment runs for a fixed 300 time units. When it ends, stepCurve carries
            // on from the end keyframe, because slot 7 was not changed.
            GameState.heap[base + 5] = 300;
            heap[base + 6] = 300;
            GameState.heap[base + 18] = (short)newX;
            GameState.heap[base + 19] = (short)newY;
        }
    }
}
