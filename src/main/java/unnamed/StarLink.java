/*
 * Fills an 8-short link record at basePtr joining two star records 13 shorts apart, then allocates
 * it. A resumed link gets mode 1 and only raises unset counters to 0. A new link gets mode 2 and
 * increments both counters, starting from 1 when unset. The record's first four shorts are the box
 * around both stars' positions, padded by 8. Shorts 6 and 7 hold the two star offsets.
 */
package unnamed;

public final class StarLink extends LevelScene {
    private static int cache;

    public static void setTick(int n) {
        cache = n;
    }

    public static short connect(short root, int fromId, int toId, boolean resume) {
        Field.heap[basePtr + 4] = -32740;
        // Star records are 13 shorts apart; field 12 is a counter where -1 means unset.
        short off = (short) (root + fromId * 13), viaOff = (short) (root + toId * 13);
        if (resume) {
            Field.heap[basePtr + 5] = 1;
            if (Field.heap[off + 12] == -1) {
                Field.heap[off + 12] = 0;
            }
            if (Field.heap[viaOff + 12] == -1) {
                Field.heap[viaOff + 12] = 0;
            }
        } else {
            Field.heap[basePtr + 5] = 2;
            if (Field.heap[off + 12] == -1) {
                Field.heap[off + 12] = 1;
            } else {
                Field.heap[off + 12]++;
            }
            if (Field.heap[viaOff + 12] == -1) {
                Field.heap[viaOff + 12] = 1;
            } else {
                Field.heap[viaOff + 12]++;
            }
        }
        Util.copyRectAt(Util.inflateRect(Util.setRectSorted(Util.tmpRect, Field.heap[off + 8], Field.heap[off + 9],
                Field.heap[viaOff + 8], Field.heap[viaOff + 9]), 8, 8), Field.heap, basePtr);
        Field.heap[basePtr + 6] = off;
        Field.heap[basePtr + 7] = viaOff;
        return GameState.allocate((short) 8);
    }
}
