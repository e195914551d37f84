/*
 * Builds and updates a tree of scene nodes kept in the shared short array HEAP. Each node holds
 * its rectangle in words 0 to 3, its type in the low 13 bits of word 4 with flag bits 0x2000,
 * 0x4000 and 0x8000 above it, a child count in word 5 and its first child's offset in word 6.
 * HEAP[type] gives the node size, so siblings are walked by adding it. The create methods write a
 * header at basePtr, move basePtr past it, spawn children, then rewind basePtr and objectCount and
 * pass the node size to GameState.linkNode.
 */
package unnamed;

public class SceneBuilder extends GameState {

    public SceneBuilder() {
    }

    public static void resetSlot(int i) {
        lastSlot = i;
    }

    // Walks i sibling nodes starting at word0 (recursing into containers) and
    // returns the offset of the last type 7 node, or -32768 if there is none.
    // HEAP[type] holds the node size for that type.
    private static int findNodeOfType(short word0, int i) {
        // -32768 means not found. Each match overwrites j, so the last type 7 node in walk order
        // wins, even one found inside a later container.
        int j = -32768;
        for (int k = 0; k < i; k++) {
            short t0;
            // Nodes flagged 0x2000 are neither matched nor searched, but the walk still steps over
            // them.
            if (((t0 = HEAP[word0 + 4]) & 0x2000) == 0) {
                switch (t0 & 0x1fff) {
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                    case 9: // '\t'
                    case 14: // '\016'
                    case 15: // '\017'
                        // Container types recurse into their own children, using the count in word
                        // 5 and the first child offset in word 6.
                        int l = findNodeOfType(HEAP[word0 + 6], HEAP[word0 + 5]);
                        if (l != -32768) {
                            j = l;
                        }
                        break;

                    case 7: // '\007'
                        j = word0;
                        break;
                }
            }
            // Masking with 0xffff reads the size as unsigned, so the step is never negative.
            word0 += HEAP[t0 & 0x1fff] & 0xffff;
        }
        return j;
    }

    public static int getFirstValue() {
        int i;
        // Searches the current top-level list. Word 25 of the match is word 6 of its sub-object at
        // offset 19, the one drawItem initialises.
        if ((i = findNodeOfType(basePtr, objectCount)) == -32768) {
            return -32768;
        } else {
            return HEAP[i + 19 + 6];
        }
    }

    public static short createPanel(int i, int j) {
        // -32761 as a short is 0x8007: type 7 with the 0x8000 bit set.
        HEAP[basePtr + 4] = -32761;
        Util.copyTransformedRect(HEAP, basePtr, 12, 16, 120, 320);
        short word0 = basePtr;
        int k = objectCount;
        // Children are laid out after the 7-word header. For example, with basePtr at 100 the
        // header fills 100 to 106 and word 6 records 107.
        basePtr += 7;
        HEAP[word0 + 6] = basePtr;
        ObjectSpawner.beginPanel(12, -32768, 16, false, 120, 320);
        // Both objects share the row tmpRect[1] + 22. i goes at x = tmpRect[0] + 17, and j at
        // tmpRect[2] minus that x.
        int l = Util.tmpRect[1] + 22;
        int i1 = Util.tmpRect[0] + 17;
        ObjectSpawner.spawnObject(12, -32768, j, Util.tmpRect[2] - i1, l);
        ObjectSpawner.spawnObject(12, -32768, i, i1, l);
        // The distance basePtr has moved is this node's size. Both counters are then rewound, so
        // the caller sees one new node.
        byte byte0 = (byte) (basePtr - word0);
        basePtr = word0;
        HEAP[basePtr + 5] = (short) (objectCount - k);
        objectCount = k;
        return GameState.linkNode((short) byte0);
    }

    /**
     * Stores j / 100 and (j + k) / 100, each capped at the sum of words 8 to 13. For example, j
     * 250 and k 300 with a sum of 4 give 2 and 4.
     */
    public static void setBounds(int i, int j, int k) {
        HEAP[i + 16] = (short) (j / 100);
        HEAP[i + 17] = (short) ((j + k) / 100);
        short word0 = 0;
        for (int l = 0; l < 6; l++) {
            word0 += HEAP[i + 8 + l];
        }

        if (HEAP[i + 16] > word0) {
            HEAP[i + 16] = word0;
        }
        if (HEAP[i + 17] > word0) {
            HEAP[i + 17] = word0;
        }
    }

    public static short createTile(int i, int j, int k, int l) {
        return createFrame((short) 9, (short) i, j, (short) k, (short) l);
    }

    public static short createButton(short word0) {
        return createFrame((short) 3, word0, 2, 89, 98);
    }

    public static short createEmptyButton() {
        return createFrame((short) 4, (short) -32768, 2, 98, 98);
    }

    private static short createFrame(short word0, short word1, int i, int j, int k) {
        // Types 3 and 9 pass 12 instead of 0 as the third argument to the rectangle and panel
        // calls.
        int l = 0;
        if (word0 == 3 || word0 == 9) {
            l = 12;
        }
        HEAP[basePtr + 4] = (short) (word0 | 0x8000);
        Util.copyTransformedRect(HEAP, basePtr, 12, l, 120, 160);
        // The edges (left, top, right, bottom) are copied out now because basePtr moves once
        // spawning starts.
        short word2 = HEAP[basePtr];
        short word3 = HEAP[basePtr + 1];
        short word4 = HEAP[basePtr + 2];
        short word5 = HEAP[basePtr + 3];
        short word6 = basePtr;
        int i1 = objectCount;
        basePtr += 7;
        HEAP[word6 + 6] = basePtr;
        ObjectSpawner.beginPanel(12, -32768, l, false, 120, 160);
        // One corner object goes 2 in from the left and 32 above the bottom, the other 2 in from
        // the right and 27 below the top. Type 3 disables both.
        short word7 = ObjectSpawner.createObject(12, 2, 0, false, (short) (word2 + 2), (short) (word5 - 32));
        short word9 = ObjectSpawner.createObject(12, 1, 0, false, (short) (word4 - 2), (short) (word3 + 27));
        if (word0 == 3) {
            GameState.disable(word7);
            GameState.disable(word9);
        }
        if (word0 == 4) {
            // Centres the button on the rectangle's midpoint, with y lifted by half of textWidth.
            TextRenderer.setMode(i);
            SpriteLayout.createButton((short) (word2 + word4 >> 1), (short) (word3 + word5 - TextRenderer.textWidth >> 1), i);
        } else if (word0 == 2) {
            SpriteLayout.balanceSprite(SpriteLayout.createSprite((short) (word2 + 15), (short) (word3 + 10), (short) ((word4 - word2) - 30), (short) ((word5 - word3) - 20), i, 20, 1, word1));
        } else {
            // Text is inset 15 on each side and 10 at top and bottom. For example, edges 20 and
            // 220 give x 35 and width 170.
            TextRenderer.setMode(i);
            SpriteLayout.balanceSprite(SpriteLayout.createSprite((short) (word2 + 15), (short) (word3 + 10), (short) ((word4 - word2) - 30), (short) ((word5 - word3) - 20), i, (short) TextRenderer.textWidth, 1, word1));
        }
        // -32768 in both j and k means no nested button panel. Otherwise the panel's node is
        // passed with the frame to unionWorkRects.
        if (j != -32768 || k != -32768) {
            Util.unionWorkRects(word6, createPanel(j, k));
        }
        byte byte0 = (byte) (basePtr - word6);
        basePtr = word6;
        HEAP[basePtr + 5] = (short) (objectCount - i1);
        objectCount = i1;
        return GameState.linkNode((short) byte0);
    }

    public static short createDialog(int i, int j, int k, int l) {
        HEAP[basePtr + 4] = -32763;
        Util.copyTransformedRect(HEAP, basePtr, 12, 58, 120, 160);
        short word0 = basePtr;
        int i1 = objectCount;
        // The text column starts 30 in from each side: x = left + 30 and width = right - left -
        // 60.
        short word1 = (short) (HEAP[basePtr] + 30);
        short word2 = HEAP[basePtr + 1];
        short word3 = (short) ((HEAP[basePtr + 2] - word1) - 30);
        short word4 = (short) (HEAP[basePtr + 3] - word2);
        // This header is 9 words. Word 7 keeps the body text height and word 8 its line step.
        basePtr += 9;
        HEAP[word0 + 6] = basePtr;
        ObjectSpawner.beginPanel(12, -32768, 58, false, 120, 160);
        TextRenderer.setMode(2);
        // Title i, in mode 2, gets a box two lines tall starting 7 above the top edge.
        SpriteLayout.balanceSprite(SpriteLayout.createSprite(word1, word2 - 7, word3, (short) (2 * TextRenderer.textWidth), 2, TextRenderer.textWidth - 7, 1, i));
        ObjectSpawner.beginPanel(12, -32768, 72, false, 120, 160);
        TextRenderer.setMode(1);
        // The line step is mode 1's textWidth plus 3. It is stored so the body sprite and the
        // measured height use the same value.
        HEAP[word0 + 8] = (short) (TextRenderer.textWidth + 3);
        // Body text j starts at y 80. Its box height is the dialog height less 106.
        SpriteLayout.createSprite(word1, 80, word3, word4 - 106, 1, HEAP[word0 + 8], 1, j);
        ObjectSpawner.beginPanel(12, -32768, 73, false, 120, 160);
        ObjectSpawner.beginPanel(12, -32768, 74, false, 120, 160);
        HEAP[word0 + 7] = (short) TextRenderer.measureString(j, word3, HEAP[word0 + 8]);
        // The button panel, with k on the left and 90 on the right, is spawned as a child and
        // counted like the others.
        createPanel(k, 90);
        short word5 = (short) (basePtr - word0);
        basePtr = word0;
        HEAP[basePtr + 5] = (short) (objectCount - i1);
        objectCount = i1;
        return GameState.linkNode(word5);
    }

    public static void updateChildren() {
        // Makes the node's child list the current list so updateObjects works on the children. The
        // restore must come before the flag is set, because the flag is written at basePtr + 4.
        short word0 = basePtr;
        int i = objectCount;
        objectCount = HEAP[basePtr + 5];
        basePtr = HEAP[basePtr + 6];
        GameState.updateObjects();
        objectCount = i;
        basePtr = word0;
        HEAP[basePtr + 4] |= 0x4000;
    }

    // Flags the node and its direct children with 0x4000.
    public static void markChildren(short word0) {
        short word1 = HEAP[word0 + 5];
        short word2 = HEAP[word0 + 6];
        HEAP[word0 + 4] |= 0x4000;
        for (int i = 0; i < word1; i++) {
            short word3 = HEAP[word2 + 4];
            HEAP[word2 + 4] |= 0x4000;
            // word3 is the type read before flagging, and masking with 0x1fff drops the flag bits
            // anyway.
            word2 += HEAP[word3 & 0x1fff] & 0xffff;
        }

    }

    public static int handleTurn(short word0) {
        // Word 7 holds the turn state. For example, in mode 1 with state 3 and word 14 zero, the
        // state becomes 7 and 0 is returned; the next call passes both checks, advances the day
        // and returns 1.
        if (gameMode != 2 && HEAP[word0 + 7] < 4 && HEAP[word0 + 14] == 0) {
            HEAP[word0 + 7] = 7;
            return 0;
        }
        if (gameMode != 2 && HEAP[word0 + 7] < 6) {
            return 0;
        }
        // In modes 1 and 3, state 9 returns 2 after hiding the node and the selected slot and
        // stepping statePhase back. Any other state adds this session's ticks and level parameter
        // to the totals and saves.
        if (gameMode == 1 || gameMode == 3) {
            if (HEAP[word0 + 7] == 9) {
                GameState.disable(word0);
                GameState.disable(selectedSlot);
                CalendarScreen.statePhase--;
                return 2;
            }
            if (gameMode == 1) {
                CalendarScreen.currentDay++;
                CalendarScreen.statePhase = 2;
            } else {
                CalendarScreen.extraIndex++;
            }
            CalendarScreen.elapsed += CalendarScreen.sessionTicks;
            CalendarScreen.parTime += CalendarScreen.levelParam;
            CalendarScreen.showingDetail = false;
            SaveStore.save();
        }
        // Mode 2 always ends here, as do other modes once the state reaches 6 without taking the
        // state 9 exit.
        StateMachine.seeded = false;
        return 1;
    }

    public static boolean handleSelect(short word0) {
        // Only mode 1 reacts. State 8 becomes 9 after the selected slot is redrawn and flagged,
        // with 8 kept in savedType; the next select from 9 hides the slot and restores 8. Every
        // path returns false.
        if (gameMode == 1) {
            if (HEAP[word0 + 7] == 9) {
                GameState.disable(selectedSlot);
                HEAP[word0 + 7] = savedType;
            } else if (HEAP[word0 + 7] == 8) {
                // A statePhase of -1 blocks entry to state 9.
                if (CalendarScreen.statePhase == -1) {
                    return false;
                }
                GameState.enableRedraw(selectedSlot);
                markChildren(selectedSlot);
                savedType = HEAP[word0 + 7];
                HEAP[word0 + 7] = 9;
                return false;
            }
        }
        return false;
    }

    public static short createHeader() {
        // 0x8006: type 6 with the 0x8000 bit set.
        HEAP[basePtr + 4] = -32762;
        Background.computeBounds(12, 58, 120, 0, Util.tmpRect);
        int i = Util.tmpRect[0] + 10;
        short word0 = Util.tmpRect[1];
        int j = (Util.tmpRect[2] - i) - 10;
        TextRenderer.setMode(1);
        // Both strings 101 and 100 are measured so the layout fits the taller one, though only 101
        // is drawn.
        int k = TextRenderer.measureString(101, j, TextRenderer.textWidth);
        int l = TextRenderer.measureString(100, j, TextRenderer.textWidth);
        k = Math.max(k, l);
        // l is the text's top y, leaving 10 below it on a 320-high screen. For example, k 40 gives
        // 270.
        l = (320 - k) - 10;
        Background.computeBounds(12, 59, 0, 0, Util.rectB);
        // Offsets come from bounds computed at the origin: x is minus their left edge, and y is l
        // minus their bottom edge.
        int i1 = -Util.rectB[0];
        int j1 = l - Util.rectB[3];
        short word1 = basePtr;
        int k1 = objectCount;
        basePtr += 7;
        HEAP[word1 + 6] = basePtr;
        // The first panel's rectangle becomes the header's own, then the second panel's is merged
        // in.
        short word2 = ObjectSpawner.beginPanel(12, -32768, 58, false, 120, l - 15 - word0);
        Util.copyWorkRect(word2, word1);
        word2 = ObjectSpawner.beginPanel(12, -32768, 59, false, i1, j1);
        Util.unionWorkRects(word1, word2);
        SpriteLayout.createSprite(i, l, j, k, 1, TextRenderer.textWidth, 4, 101);
        byte byte0 = (byte) (basePtr - word1);
        basePtr = word1;
        HEAP[basePtr + 5] = (short) (objectCount - k1);
        objectCount = k1;
        return GameState.linkNode((short) byte0);
    }

    public static short drawOffsetItem(short word0, int i) {
        // drawOffsetItem and drawItem differ only in the sub-object offset, 31 or 19. Each widens
        // the clip over that sub-object before re-initialising it with i, and returns the node as
        // given.
        GameState.expandClip(word0 + 31);
        ObjectSpawner.initObject((short) (word0 + 31), 12, -32768, i, false);
        return word0;
    }

    public static short drawItem(short word0, int i) {
        GameState.expandClip(word0 + 19);
        ObjectSpawner.initObject((short) (word0 + 19), 12, -32768, i, false);
        return word0;
    }

    public static void clearDirty(int i) {
        if ((HEAP[i + 4] & 0x2000) != 0) {
            return;
        }
        // After this shift, offsets -13, -12, +7 and +14 reach node words 13, 14, 33 and 40, the
        // words applyChange sets up.
        i += 26;
        short word0;
        // Returns unless applyChange has set 0x40 in word 13.
        if (((word0 = HEAP[i - 13]) & 0x40) == 0) {
            return;
        }
        // 0x20 marks a settled amount: the label at word 26 is shown again and the items at 33 and
        // 40 are hidden.
        if ((word0 & 0x20) != 0) {
            GameState.enableRedraw(i);
            GameState.setAlive((short) (i - 12));
            GameState.disable(i + 14);
            GameState.disable(i + 7);
        }
        // Clearing word 13 makes a repeat call return early.
        HEAP[i - 13] = 0;
    }

    // j == -1 settles the amount above the limit, j == 0 only refreshes.
    public static void applyChange(int i, int j) {
        if ((HEAP[i + 4] & 0x2000) != 0) {
            return;
        }
        // The limit is word 12 times 100, and word 13 holds the flags.
        int k = HEAP[i + 12] * 100;
        int l = HEAP[i + 13];
        int k1 = i + 26;
        if (j == -1) {
            // Only the part above moveDist is settled, shown divided by 1000 and rounded. For
            // example, word 12 of 30 gives 3000; with moveDist 1200 the excess 1800 shows as (1800
            // + 500) / 1000 = 2.
            if (k > moveDist) {
                int j1 = SpriteLayout.setAlignment(i + 40, (k - moveDist + 500) / 1000, 1);
                SpriteLayout.alignText(i + 33, HEAP[j1] - 1, HEAP[j1 + 1] - 1, 8);
                baseX += k - moveDist;
                progress += k - moveDist;
                cacheTick += k - moveDist;
                GameState.disable(k1);
                l |= 0x20;
            }
        } else if (j != 0) {
            baseX += j;
            progress += j;
            cacheTick += j;
        }
        SpriteLayout.setLabel(k1, progress / 100, HEAP[k1 + 2], HEAP[k1 + 1]);
        GameState.expandClip(i + 14);
        // 0x40 tells clearDirty there is something to undo.
        if (j == 0 || j == -1) {
            HEAP[i + 13] = (short) (l | 0x40);
        }
        refreshSlots(i);
    }

    public static void refreshSlots(int i) {
        // Six thresholds in words 7 to 12, times 100, are compared with moveDist + cacheTick. Slot
        // n sits at word 50 + 19n. For example, word 7 of 10 gives 1000, which is below a total of
        // 1500, so the slot at 50 is made alive and its item at +12 hidden.
        int j = moveDist + cacheTick;
        int l = i + 50;
        for (int i1 = 0; i1 < 6; i1++) {
            if (HEAP[i + 7 + i1] * 100 < j) {
                GameState.setAlive((short) l);
                GameState.disable(l + 12);
            }
            l += 19;
        }

    }

    public static void drawButtonPanel(short word0, int i, int j) {
        // Lays out and balances text i in the sub-object at 31, then re-initialises the one at 19
        // with j.
        SpriteLayout.layoutText((short) (word0 + 31), i);
        SpriteLayout.balanceSprite((short) (word0 + 31));
        ObjectSpawner.initObject((short) (word0 + 19), 12, -32768, j, false);
    }

    public static void layoutBox(int i, int j, int k, int l) {
        int i1 = HEAP[i + 2] - HEAP[i];
        TextRenderer.setMode(1);
        // Height of text j wrapped 20 narrower than the box, using the line step in word 29, which
        // is word 10 of the sub-object at 19.
        int j1 = TextRenderer.measureString(j, i1 - 20, HEAP[i + 19 + 10]);
        // With l == 0 the box hangs from the top edge and reaches lower for taller text, otherwise
        // it rises from the bottom of a 320-high screen.
        int k1 = l == 0 ? j1 - 110 : (320 - j1) + 95;
        // For example, with text 150 high, l of 0 gives y 40; any other l gives 320 - 150 + 95 =
        // 265.
        ObjectSpawner.setPosition(i + 7, 120, k1);
        ObjectSpawner.initObject(i + 7, 12, -32768, 58, false);
        Util.copyTransformedRect(HEAP, i, 12, 58, 120, k1);
        Background.computeBounds(12, 58, 120, k1, Util.tmpRect);
        // rectB starts as the 240 by 286 area at the origin, is clipped against the box bounds and
        // inflated by -10 and -8. The result sets the text sub-object's position and size.
        Util.intersectRect(Util.setRectFrom(Util.rectB, 0, 0, 240, 286), Util.tmpRect);
        Util.inflateRect(Util.rectB, -10, -8);
        SpriteLayout.balanceSprite(SpriteLayout.setBounds(i + 19, j, Util.rectB[0], Util.rectB[1], Util.rectB[2] - Util.rectB[0], Util.rectB[3] - Util.rectB[1]));
    }

    private static int lastSlot;
    public static boolean hasFocus;
    /**
     * Slot hidden, redrawn or flagged by handleTurn and handleSelect.
     */
    public static short selectedSlot;
    /**
     * Holds state 8 while handleSelect has the node in state 9, and gives it back on leaving.
     */
    private static short savedType;
}
