package unnamed;

/**
 * Snaps the current object onto the nearest slot object and keeps
 * track of its animation state.
 */
public final class EffectPool extends LevelScene {
    private static int unusedCounter;

    public static void setTick(int tick) {
        unusedCounter = unusedCounter;
    }

    public static short nearestIndex;   // slot the current object snapped to; -32768 = none
    public static short lastIndex;

    /**
     * Sets which animation sprite plays on the given piece and updates
     * the previous-state field.
     *
     * @param piece the piece handle (sprite pool index)
     * @param state new state, 0 = idle; the old state is kept as previous unless it was 2
     */
    public static void setPieceState(short piece, short state) {
        int neogeoSpriteID = -32768;
        boolean neogeoIsIdle = true;
        if (state != 0) {
            neogeoSpriteID = state == 1 ? 3 : 2;
            neogeoIsIdle = false;
        }
        Util.setSpriteTarget(1, piece, neogeoSpriteID, neogeoIsIdle ? 1 : 0);
        short neogeoPrevState;
        // An old state of 2 is never copied, so after states 0, 2 and 1 the previous state stays
        // 0.
        if ((neogeoPrevState = heap[piece + 14]) != 2) {
            heap[piece + 15] = neogeoPrevState;
        }
        heap[piece + 14] = state;
    }

    /**
     * Finds the slot object nearest to the current object (slots run in
     * steps of 13 from heap[basePtr + 13] up to heap[54]). If it lies
     * within the given distance, the current object is moved onto it.
     *
     * @param maxDistance            the largest distance that still snaps
     * @param neogeoPickCheckEnabled if set, an unchanged nearest slot does not snap again
     */
    public static void chooseNearestTarget(int maxDistance, boolean neogeoPickCheckEnabled) {
        // Starting at 313600 (560 squared) means a slot 560 or more units away is never picked.
        int neogeoRadius = 313600;
        short neogeoBestIndex = 0;
        short neogeoObjectListLimit = heap[54];
        for (short neogeoCandidate = heap[basePtr + 13]; neogeoCandidate < neogeoObjectListLimit; neogeoCandidate += 13) {
            short neogeoCandidateX = heap[neogeoCandidate + 8];
            short neogeoCandidateY = heap[neogeoCandidate + 9];
            short neogeoPieceX = heap[basePtr + 8];
            short neogeoPieceY = heap[basePtr + 9];
            int neogeoDistanceSquared = (neogeoCandidateY - neogeoPieceY)
                    * (neogeoCandidateY - neogeoPieceY)
                    + (neogeoCandidateX - neogeoPieceX)
                    * (neogeoCandidateX - neogeoPieceX);
            if (neogeoDistanceSquared < neogeoRadius) {
                neogeoBestIndex = neogeoCandidate;
                neogeoRadius = neogeoDistanceSquared;
            }
        }
        // Both sides are squared, so a maxDistance of 20 snaps only when the squared distance is
        // under 400.
        if (neogeoRadius < maxDistance * maxDistance) {
            // With the check on, the same slot never snaps twice in a row; with it off, it snaps
            // again unless already exactly on the slot.
            if (nearestIndex != neogeoBestIndex || !neogeoPickCheckEnabled && neogeoRadius > 0) {
                nearestIndex = neogeoBestIndex;
                heap[basePtr + 8] = heap[neogeoBestIndex + 8];
                heap[basePtr + 9] = heap[neogeoBestIndex + 9];
                heap[basePtr + 10] = -4;
                setPieceState(basePtr, (short) 2);
                return;
            }
        } else {
            // Clearing here makes the next in-range slot count as a change, even if it is the same
            // one.
            nearestIndex = -32768;
        }
    }
}
