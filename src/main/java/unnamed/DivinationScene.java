/*
 * Builds and steps through a divination page made of several randomly chosen 8-byte entries.
 * loadPage draws the entries row by row into countTable from heap[45] and sums their six stats
 * into heap[47..52]. It then resets pageIndex and calls decodeNextPage. decodeNextPage copies the
 * next entry's stats to stateBase and deals four track images into heap[54..57], choosing one as
 * the answer in heap[58]. It then renders the backdrop, builds the rippled preview, and creates
 * the panels and the result screen. findLevel and getStateAt read the copied stats, so they need
 * decodeNextPage to have run first.
 */
package unnamed;

public class DivinationScene extends GameState {
    private static int counter;
    public static short lineWeight, shiftIndex, dataOffset, trackCount;
    private static short pageStart;
    public static short pageCount, levelTable, slotCount, rowTable, pageTableBase;
    public static short choiceHandle, wheelHandle, spriteBase, resultSprite, displaySprite;
    public static int choice;
    public static short pageIndex;
    private static short stateBase;
    public static short cursorX, cursorY;
    public static short lastSlot;
    public static int sumSteps;

    public static void touch(int n) {
        counter = counter;
    }

    public static boolean loadPage(int index) {
        savedSelection = (byte) index;
        screenId = 0;
        // Row count is the gap between this page pointer and the next one, so index + 1 must be
        // valid; for example, pointers 10 and 13 give three rows.
        short curRowPtr = Field.heap[pageTableBase + index];
        int numRows = Field.heap[pageTableBase + index + 1] - curRowPtr;
        short scratch = Field.heap[45];
        baseX = 0;
        trackPos = 0;
        progress = 0;
        for (int xx = 0; xx < 6; xx++) {
            Field.heap[xx + 47] = 0;
        }
        pageStart = scratch;
        pageCount = 0;
        // Pick random entries for each row and add their six stats into heap[47..52].
        int chW = 0;
        while (chW < numRows) {
            byte chH = countTable[curRowPtr + chW];
            pageCount = (short) (pageCount + chH);
            short xx = Field.heap[rowTable + chW];
            // Each row spans a range of 8-byte entries. api is how many entries the range holds,
            // and baseColor is the first one's number counted from dataOffset. For example, a
            // range from dataOffset+16 to dataOffset+40 gives api 3 and baseColor 2, so the picks
            // fall in 2..4.
            int api = ((Field.heap[rowTable + chW + 1] - xx) / 8);
            int baseColor = ((xx - dataOffset) / 8);
            for (int chIdx = 0; chIdx < chH; ) {
                int palIdx = baseColor + Util.randomBelow(api);
                // Chosen entry numbers are stored one after another from pageStart, so the list
                // holds exactly pageCount entries for decodeNextPage to walk.
                countTable[scratch++] = (byte) palIdx;
                int entry = dataOffset + (palIdx << 3);
                for (int stat = 0; stat < 6; stat++) {
                    // Bytes 1..6 of an entry are its six stats, and each chosen entry's stats are
                    // added into the page totals.
                    Field.heap[stat + 47] = (short) (Field.heap[stat + 47] + countTable[entry + 1 + stat]);
                }
                chIdx++;
            }
            chW++;
        }
        // With -1 here, the decodeNextPage call below moves to entry 0.
        pageIndex = -1;
        // Transition runs when the stored count is zero. Game mode 4 forces it on and mode 2
        // forces it off.
        transitionPending = SaveStore.readCount(screenId, 188) == 0;
        if (gameMode == 4) {
            transitionPending = true;
        } else if (gameMode == 2) {
            transitionPending = false;
        }
        boolean decoded;
        if (decoded = DivinationScene.decodeNextPage()) {
            GameState.kill(panelHandle);
            if (!transitionPending) {
                GameState.enableRedraw(titleHandle);
            }
            subState = 0;
            if (transitionPending) {
                Sequencer.seekSection(1);
            }
        }
        Effects.refreshEffects();
        Effects.resetEffects();
        return decoded;
    }

    public static boolean decodeNextPage() {
        basePtr = Field.heap[46];
        objectCount = 0;
        // Pre-increment moves to the next entry. Once all pageCount entries are used, it returns
        // false and leaves pageIndex equal to pageCount.
        if (++pageIndex == pageCount) {
            return false;
        }
        byte curPage = countTable[pageStart + pageIndex];
        int idx = dataOffset + curPage * 8;
        moveDist = 0;
        cacheTick = 0;
        // The entry's six stats are written at the old basePtr, and basePtr moves past them so
        // later allocations follow.
        stateBase = basePtr;
        for (int i = 0; i < 6; ) {
            Field.heap[basePtr++] = (short) countTable[idx + 1 + i];
            i++;
        }
        Util.useMainRandom();
        // Give each of the four tracks a distinct random base, an unused pick from it and a free slot in heap[54..57].
        {
            for (int ni = 0; ni < 4; ni++) {
                Field.heap[ni + 62] = -1;
                Field.heap[ni + 54] = -1;
                Field.heap[ni + 66] = 0;
            }
            int seenBases = 0;
            for (int ti = 0; ti < 4; ti++) {
                // Byte 7 packs four 2-bit group numbers, one per track. For example, 27 gives
                // groups 3, 2, 1, 0 for tracks 0..3. Tracks in the same group share one base.
                int uid = countTable[idx + 7] >> (ti << 1) & 3;
                if (Field.heap[uid + 62] == -1) {
                    int bp = Util.randomBelow(slotCount);
                    // Linear probing over the seenBases mask keeps bases distinct. It needs at
                    // least as many bases as distinct groups, or the loop never ends.
                    while ((seenBases & 1 << bp) != 0) {
                        bp = (bp + 1) % slotCount;
                    }
                    seenBases |= 1 << bp;
                    Field.heap[uid + 62] = (byte) bp;
                }
                short bi = Field.heap[uid + 62];
                int bb = levelTable + bi;
                int lc = Field.heap[bb + 1] - Field.heap[bb];
                short picks = Field.heap[uid + 66];
                int p = Util.randomBelow(lc);
                // The per-group mask stops two tracks of one group getting the same item. This
                // needs lc to be at least the group's track count.
                while ((picks & 1 << p) != 0) {
                    p = (p + 1) % lc;
                }
                Field.heap[uid + 66] |= 1 << p;
                int ar = Util.randomBelow(4);
                // Four tracks fill the four positions, so a free one always exists; the random
                // start shuffles which position each track lands in.
                while (Field.heap[ar + 54] != -1) {
                    ar = (ar + 1) & 3;
                }
                Field.heap[ar + 54] = (short) countTable[Field.heap[levelTable + bi] + p];
                // The entry's byte 0 says how many leading tracks are candidate answers. Their
                // positions are kept in heap[70..] so one can be drawn into heap[58].
                if (ti < countTable[idx]) {
                    Field.heap[ti + 70] = (byte) ar;
                }
            }
        }
        int pickPick = Util.randomBelow(countTable[idx]);
        Field.heap[58] = Field.heap[pickPick + 70];
        Util.useEffectRandom();
        Util.graphics = offscreenGraphics;
        Util.graphics.setColor(0);
        Util.graphics.fillRect(0, 0, 240, 320);
        Background.draw(0, 21, 120, 160);
        GameState.drawVignette(120, 160);
        int j = 0;
        while (j < 4) {
            // countTable[0..7] holds an (x, y) offset pair for each position around the centre
            // (120, 160).
            Background.draw(0, Field.heap[j + 54], 120 + countTable[0 + (j << 1)],
                    160 + countTable[0 + (j << 1) + 1]);
            j++;
        }
        Background.draw(0, 0, 140, 148);
        Util.graphics = null;
        short savedBase = basePtr;
        GameState.allocateBlank();
        short previewSprite = Field.heap[54 + Field.heap[58]];
        Field.heap[basePtr + 4] = -32731;
        Field.heap[basePtr + 5] = previewSprite;
        Background.fitRect(0, previewSprite, 0, 0, Util.tmpRect);
        HelpScreen.width = Util.tmpRect[2] - Util.tmpRect[0];
        HelpScreen.height = Util.tmpRect[3] - Util.tmpRect[1];
        // The preview box is the sprite size plus a 5-pixel margin on each side, shifted off
        // centre. For example, width 40 gives (200 >> 1) - 74 - 5 = 21.
        HelpScreen.offsetX = (((240 - HelpScreen.width) >> 1) - 74) - 5;
        HelpScreen.offsetY = (((320 - HelpScreen.height) >> 1) + 86) - 5;
        Util.setRect(Field.heap, basePtr, HelpScreen.offsetX, HelpScreen.offsetY,
                HelpScreen.width + 10, HelpScreen.height + 10);
        Util.fillIntsDoubling(pixels, 0);
        Background.getTilePixels(0, previewSprite, pixels, 0, HelpScreen.width, pixels, 70 * 64);
        // Clearing 70 rows of 64 pixels makes every sample outside the sprite read as 0 once rows
        // are repacked there.
        for (int k = 70 * 64; k < 140 * 64; k++) {
            pixels[k] = 0;
        }
        // Repack the sprite rows to a 64-pixel stride starting at 70 * 64.
        int dest = 70 * 64;
        int src = 0;
        // Rows are copied from index 0 at stride width to stride 64, so the sprite must fit in 64
        // by 70 pixels.
        for (int yy = 0; yy < HelpScreen.height; yy++) {
            int d2 = dest + (yy << 6);
            for (int xx = 0; xx < HelpScreen.width; xx++) {
                int c2 = pixels[src];
                pixels[d2] = c2;
                src++;
                d2++;
            }
        }
        HelpScreen.applyRipple();
        choiceHandle = GameState.allocate((short) 6);
        GameState.disable(choiceHandle);
        spriteBase = basePtr;
        for (int i = 0; i < 4; i++) {
            short x = (short) (countTable[0 + (i << 1)] + 120);
            short y = (short) (countTable[0 + (i << 1) + 1] + 160);
            GameState.disable(Panels.buildPanel(0, -32768, 54, false, x, y));
            GameState.disable(Panels.buildPanel(0, -32768, 55, false, x, y));
        }
        ParticleLayer.create(1);
        wheelHandle = GameState.disable(SceneBuilder.createEmptyButton());
        cursorHandle = SceneBuilder.createPanel(98, 90);
        displaySprite = GameState.disable(Panels.buildPanel(12, 5, 0, false, 240, 320));
        GameState.buildResultScreen(DivinationScene.getStateAt(0), DivinationScene.getStateAt(1),
                DivinationScene.getStateAt(2), DivinationScene.getStateAt(3), DivinationScene.getStateAt(4),
                DivinationScene.getStateAt(5), 55);
        GameState.kill(panelHandle);
        if (transitionPending) {
            Sequencer.setupItems();
        }
        // Restores basePtr to its value from before allocateBlank.
        basePtr = savedBase;
        resultSprite = -1;
        subState = 13;
        GameState.resetClip();
        return true;
    }

    /**
     * Returns the first level whose stat times 100 is at least the score, or 5 if none is. For
     * example, stats 2 and 5 with score 300 give level 1.
     */
    public static short findLevel(int score) {
        int l = 0;
        while (l < 6) {
            if (score <= Field.heap[stateBase + l] * 100) {
                return (short) l;
            }
            l++;
        }
        return (short) (l - 1);
    }

    public static short getStateAt(int index) {
        return Field.heap[stateBase + index];
    }

}
