/*
 * Generates and runs rounds in which several cells start with random values and replay short lists
 * of random steps, and the player must pick the cell that ends on a drawn center value.
 * loadLevelData copies the level blocks into countTable and records their offsets in fixed heap
 * slots. playRound expands one level into an ordered list of row indices. advanceRound consumes
 * one entry per round and rebuilds the cell, marker and cursor objects from the same heap base.
 * updateState then drives a subState machine each frame, while transitionPending fixes the first
 * two rounds and the target cell and suppresses result recording and the mid-level bonus.
 */
package unnamed;

import java.io.IOException;

public class HerbologyScene extends GameState {

    private static int frameTick;
    /**
     * Number of rounds in the current level, which is the sum of its lane sizes as set by
     * playRound.
     */
    private static int entryTotal;
    /**
     * Bounds for the round's center value, read from bytes 1 and 2 of the current 10-byte row.
     */
    private static byte rangeLow;
    private static byte rangeHigh;
    /**
     * Number of cells this round, from row byte 3; it also selects the layout pair, with the first
     * pair used for three cells.
     */
    private static byte slotCount;
    /**
     * Cell whose steps are built to end on the center value; choosing it counts as a hit.
     */
    private static int targetIndex;
    /**
     * Row index of the current round, taken from the entry list; it selects the 10-byte row at
     * heap[70].
     */
    private static byte selectedIndex;
    private static short panelHandle3;
    /**
     * Cursor cell last copied into every cell's field 11; being static, it carries over between
     * rounds.
     */
    private static short lastLevel = 0;
    /**
     * Number of steps shown so far after a hit, starting at 1, or -1 after a miss.
     */
    private static byte hitStreak = 0;
    /**
     * Result tier 0 to 5 passed to addResult and animateHandle; a miss gives 5.
     */
    private static int selectedTier;
    /**
     * Effect started on a miss; it is set to -1 once stopped in subState 8.
     */
    private static int activeTimerId;

    public static void touch(int i1) {
        frameTick = frameTick;
    }

    /**
     * Reads four consecutive blocks, each starting at the offset the previous readBytes call
     * returned: a layout block (heap[65] to heap[64]), a pair table from heap[64], 10-byte rows
     * from heap[70], and the level table from heap[66]. heap[45] ends just past the level table,
     * where playRound writes its entry list, and heap[46] keeps the object base 71 that each round
     * resets basePtr to.
     */
    public static void loadLevelData() throws IOException {
        // The leading short is consumed but not used.
        Util.readShort();
        int laneCount = 0;
        basePtr = 71;
        heap[65] = 0;
        short slotCount = Util.readBytes(countTable, (short) 0, Util.readUnsignedByte());
        heap[64] = slotCount;
        short dataPtr = Util.readBytes(countTable, slotCount, Util.readUnsignedByte());
        heap[70] = dataPtr;
        // Each row is 10 bytes, so the row count byte is multiplied by 10.
        short levelDataPtr = Util.readBytes(countTable, dataPtr, Util.readUnsignedByte() * 10);
        heap[66] = levelDataPtr;
        // The level count is kept both in heap[53] and as the first byte of the level table.
        short levels = heap[53] = (short) Util.readUnsignedByte();

        // level table: level count, then per level a lane count followed by the lane sizes
        countTable[levelDataPtr++] = (byte) levels;
        for (int level = 0; level < levels; level++) {
            laneCount = Util.readUnsignedByte();
            countTable[levelDataPtr++] = (byte) laneCount;
            // A level with lanes of sizes 2 and 1 is stored as 2, 2, 1.
            levelDataPtr = Util.readBytes(countTable, levelDataPtr, laneCount);
        }
        heap[45] = levelDataPtr;
        heap[46] = basePtr;
    }

    /**
     * Starts a level: clears the six totals in heap[47..52], decides transitionPending, finds the
     * level's lanes, builds the round entry list at heap[45], then sets up the first round. The
     * result screen also calls it to replay the same level.
     */
    public static void playRound(int levelIndex) {
        screenId = 6;
        savedSelection = (byte) levelIndex;
        baseX = 0;
        trackPos = 0;
        progress = 0;
        for (int i6 = 0; i6 < 6; i6++) {
            heap[i6 + 47] = 0;
        }

        // transitionPending holds while save counter 188 for this screen reads zero; the back key
        // in updateState sets that flag. gameMode 4 forces it on and gameMode 2 forces it off.
        transitionPending = SaveStore.readCount(screenId, 188) == 0;
        if (gameMode == 4) {
            transitionPending = true;
        } else if (gameMode == 2) {
            transitionPending = false;
        }

        int prevPtr = 0;
        short prevPtr2 = heap[66];
        int i4 = 0;
        byte levelCount = countTable[prevPtr2++];
        // Skips each earlier level by its lane count; on the wanted level prevPtr is left on its
        // lane-count byte and entryTotal becomes the sum of its lane sizes.
        while (i4 < levelCount) {
            byte i2 = countTable[prevPtr2++];
            if (levelIndex != i4) {
                prevPtr2 = (short) (prevPtr2 + i2);
                i4++;
                continue;
            }
            prevPtr = prevPtr2 - 1;
            int lvlSum = 0; // level sum
            for (int i5 = 0; i5 < i2; i5++) {
                lvlSum += countTable[prevPtr2++];
            }
            entryTotal = lvlSum;
            break;
        }

        int laneIndex = 0;
        short entryIndex = heap[45];
        short i6 = (short) (entryIndex + 1);
        // The entry list starts with a countdown of entryTotal + 1, which advanceRound decrements
        // before each round, followed by one row index per round.
        countTable[entryIndex] = (byte) (entryTotal + 1);
        byte byte2 = countTable[prevPtr++];
        // Each lane adds as many entries as its size, all equal to the lane index, so lanes of
        // sizes 2 and 1 give rows 0, 0, 1; under transitionPending the first two entries become 0
        // and 2, giving 0, 2, 1.
        for (int i5 = 0; i5 < byte2; i5++) {
            byte b1 = countTable[prevPtr + i5];
            for (int k = 0; k < b1; k++) {
                if (transitionPending && laneIndex == 0) {
                    countTable[i6++] = 0;
                } else if (transitionPending && laneIndex == 1) {
                    countTable[i6++] = 2;
                } else {
                    countTable[i6++] = (byte) i5;
                }
                laneIndex++;
            }
        }

        // The cells' start-value area begins right after the entry list.
        heap[68] = i6;

        // Adds the unsigned bytes 4 to 9 of each round's row into the six totals heap[47..52].
        for (int i5 = 0; i5 < entryTotal; i5++) {
            byte i6Tmp2 = countTable[heap[45] + i5 + 1];
            short rowPtr = (short) (heap[70] + i6Tmp2 * 10);
            for (int k = 0; k < 6; k++) {
                heap[k + 47] += countTable[rowPtr + 4 + k] & 0xFF;
            }
        }

        // Builds the first round; it also sets subState to 1 or 10, which the subState = 0 below
        // overrides so the intro runs first.
        advanceRound();

        if (transitionPending) {
            Sequencer.seekSection(2);
        }

        Effects.resetEffects();
        Effects.clearEffects();
        timer = 3000;

        // The title is shown only outside transitionPending; subState 0 waits for a key there, but
        // passes without one under transitionPending.
        if (!transitionPending) {
            enableRedraw(titleHandle);
        }

        kill(panelHandle);
        subState = 0;
    }

    /**
     * Offsets n by Util.randomBelow of the span n2 - n + 1, so randomInRange(-3, 3) asks for one
     * of 7 values.
     */
    public static int randomInRange(int n, int n2) {
        return n + Util.randomBelow((n2 - n) + 1);
    }

    /**
     * Consumes the next entry and builds that round, drawing start values and steps and rebuilding
     * the objects from the base in heap[46]. Returns false with nothing built once the countdown
     * reaches zero. Otherwise it sets subState to 1, or to 10 when the mid-level bonus shows.
     */
    private static boolean advanceRound() {
        basePtr = heap[46];
        short countPtr = heap[45];
        byte b = (byte) (countTable[countPtr] - 1);
        countTable[countPtr] = b;
        if (b == 0) {
            return false;
        }
        // Because the counter starts at entryTotal + 1, this index walks the entries in order: for
        // entryTotal 3, b = 3, 2, 1 reads entries 1, 2, 3 past countPtr, and b = 0 ends the level.
        selectedIndex = countTable[countPtr + 1 - b + entryTotal];

        short rowPtr = (short) (heap[70] + selectedIndex * 10);
        rangeLow = countTable[rowPtr + 1];
        rangeHigh = countTable[rowPtr + 2];
        slotCount = countTable[rowPtr + 3];

        objectCount = 0;
        Util.graphics = offscreenGraphics;
        Background.drawRegion(3, 0, 120, 150);
        Util.graphics = null;
        allocateBlank();
        // Puzzle values use the main random source; the effect source is restored before the
        // layout, which picks tile variants.
        Util.useMainRandom();

        short questionBase = heap[68];

        if (transitionPending) {
            // Under transitionPending the target is always the second-to-last cell, for example
            // cell 2 of 4.
            targetIndex = slotCount - 2;
        } else {
            targetIndex = Util.randomBelow(slotCount);
        }

        // Difficulty is the level index plus one, capped at 3; it sets how many steps each cell
        // replays and how far a start value may lie below the center.
        int difficulty = savedSelection + 1;
        if (difficulty > 3) {
            difficulty = 3;
        }
        int centerVal = randomInRange((int) rangeLow, (int) rangeHigh);
        for (int i5 = 0; i5 < slotCount; i5++) {
            // Start values lie in max(center - 3*difficulty, 0) to center - 1; with center 7 and
            // difficulty 2, the range is 1 to 6.
            countTable[questionBase++] = (byte) randomInRange(Math.max(centerVal - difficulty * 3, 0), centerVal - 1);
        }
        heap[69] = questionBase;

        // per slot: up to three nonzero steps that lead from the start value to the slot's target value
        for (int i5 = 0; i5 < slotCount; i5++) {
            byte prevNum = countTable[heap[68] + i5];
            int opNum;
            if (i5 == targetIndex) {
                opNum = centerVal;
            } else {
                // Non-target cells get an end value in -center to center - 1 that differs from
                // their start, with end - start at least -3*difficulty. Since starts are at least
                // center - 3*difficulty or 0, end - start is also at most 3*difficulty - 1, so
                // difficulty steps of size 1 to 3 can always reach it.
                while ((opNum = randomInRange(-centerVal, centerVal - 1)) - prevNum < -difficulty * 3 || opNum - prevNum == 0) {
                }
            }
            // Each cell owns three step bytes; those beyond difficulty stay zero.
            for (int k = 0; k < 3; k++) {
                countTable[questionBase + k] = 0;
            }
            int totalChange;
            // Redraws difficulty nonzero steps in -3 to 3 until they add up to end - start; for
            // start 4, end 7 and difficulty 2, it accepts 1 and 2, or 2 and 1.
            do {
                totalChange = 0;
                for (int k = 0; k < difficulty; k++) {
                    int change;
                    for (change = 0; change == 0; change = randomInRange(-3, 3)) {
                    }
                    totalChange += change;
                    countTable[questionBase + k] = (byte) change;
                }
            } while (totalChange + prevNum != opNum);
            questionBase += 3;
        }

        Util.useEffectRandom();
        short charIdx = heap[64];
        // The table at heap[64] holds one pair per cell count, starting at three cells. The second
        // byte times 7 is the spacing, and the first byte times 7 plus 120 is the first cell's x.
        // With four cells, the bytes at offsets 2 and 3 are used.
        int selPortWidth = countTable[charIdx + ((slotCount - 3 << 1) + 1)] * 7;
        int selSlotCenterY = 120 + countTable[charIdx + (slotCount - 3 << 1)] * 7;
        int cellW = selPortWidth << 1;
        // Cell objects start here and are 16 shorts apart; heap[55] lets updateState walk them.
        short cellsStart = heap[55] = basePtr;
        short i5 = 0;
        short cellX = (short) selSlotCenterY;
        while (i5 < slotCount) {
            // Field 5 is x, 7 the cell index, 10 the shown value, and 11 the cursor cell compared
            // with 7 for the highlight. Field 9 is the flag subState 9 waits on. Field 12 is the
            // tile key: the value, plus 10 at random for cells after the first.
            byte answer = countTable[heap[68] + i5];
            heap[basePtr + 4] = -32730;
            heap[basePtr + 5] = cellX;
            heap[basePtr + 6] = 235;
            heap[basePtr + 7] = i5;
            heap[basePtr + 11] = 0;
            heap[basePtr + 9] = 0;
            heap[basePtr + 10] = answer;
            int rndOff = 0;
            if (i5 != 0) {
                rndOff = 10 * (Util.activeRandom.nextInt() & 1);
            }
            heap[basePtr + 12] = (short) (rndOff + answer);
            int spriteCount = Background.countTiles(3, heap[basePtr + 12]);
            // Field 13 is the last tile index for the key, and field 14 is the first tile picked.
            heap[basePtr + 13] = (short) (spriteCount - 1);
            heap[basePtr + 14] = Background.pickTile(3, heap[basePtr + 12], 0);
            Util.copyTransformedRect(heap, basePtr, 3, heap[basePtr + 14], heap[basePtr + 5], heap[basePtr + 6]);
            // Field 15 places the marker sprite 5 above the top edge held in field 1.
            heap[basePtr + 15] = (short) (heap[basePtr + 1] - 5);
            Background.drawSpriteAt(7, 33, heap[basePtr + 5] - 2, heap[basePtr + 15], Util.rectB);
            Util.unionWorkRect(basePtr, Util.rectB);
            // Field 11 is 0 here, so only cell 0 starts with the highlight.
            if (heap[basePtr + 11] == heap[basePtr + 7]) {
                Background.drawSpriteAt(7, 35, heap[basePtr + 5], heap[basePtr + 6] - 5, Util.rectB);
                Util.unionWorkRect(basePtr, Util.rectB);
            }

            // Cells are committed hidden; subState 1 shows them.
            disable(allocate((short) 16));
            i5++;
            // cellW is twice the spacing, so halving it steps one spacing.
            cellX += cellW >> 1;
        }

        int gapStep = cellW >> 1;
        // Pre-clears field 22 of the cursor object, which is placed after slotCount 9-short
        // markers.
        heap[basePtr + slotCount * 9 + 22] = 0;
        short slot = 0;
        short cellYOff = (short) selSlotCenterY;
        // One marker per cell, centered on the cell's x at y 246 and three times the size of
        // sprite 3/1; field 8 counts the steps shown, and the handle goes to heap[57 + slot].
        while (slot < slotCount) {
            heap[basePtr + 4] = -24537;
            heap[basePtr + 6] = cellYOff;
            heap[basePtr + 7] = 255;
            heap[basePtr + 5] = slot;
            heap[basePtr + 8] = 0;
            Background.drawSpriteAt(3, 1, 0, 0, Util.tmpRect);
            int width = (Util.tmpRect[2] - Util.tmpRect[0]) * 3;
            int height = (Util.tmpRect[3] - Util.tmpRect[1]) * 3;
            Util.setRect(heap, basePtr, cellYOff - (width >> 1), 246, width, height);
            heap[slot + 57] = allocate((short) 9);
            slot++;
            cellYOff += gapStep;
        }

        cursorHandle = SceneBuilder.createPanel(98, 90);
        short layoutBase = heap[65];
        short layoutLen = (short) (heap[64] - heap[65]);
        // cellsEntry points at field 5 of the first cell, so +1 and +2 reach fields 6 and 7; the
        // cursor walks cells with stride 16 (field 25) over slotCount cells (field 26).
        short cellsEntry = (short) (cellsStart + 5);
        heap[basePtr + 4] = -32757;
        heap[basePtr + 23] = 0;
        heap[basePtr + 24] = cellsEntry;
        heap[basePtr + 25] = 16;
        heap[basePtr + 26] = slotCount;
        heap[basePtr + 27] = 2112;
        heap[basePtr + 28] = 8208;
        // place the pointer on the first cell that is still free
        short cell = 0;
        short cellPtr = cellsEntry;
        while (cell < slotCount) {
            // The test reads field 7, the cell index, and starts the curve from the layout block
            // toward that cell's x and y.
            if (heap[cellPtr + 2] == 0) {
                heap[basePtr + 22] = cell;
                CurvePath.initCurve(layoutBase, layoutLen, heap[cellPtr], heap[cellPtr + 1]);
                break;
            }
            cell++;
            cellPtr += 16;
        }
        CurvePath.stepCurve();
        heap[basePtr + 7] = 0;
        heap[basePtr + 5] = 0;
        Util.copyTransformedRect(heap, basePtr, 12, 63, heap[basePtr + 20], heap[basePtr + 21]);
        // Cursor object handle; its field 22 holds the cell under the cursor, which subState 2
        // reads.
        heap[56] = allocate((short) 29);
        short idxTaken = (short) (heap[70] + selectedIndex * 10);
        heap[54] = SceneBuilder.createButton((short) 116);
        panelHandle3 = Overlay.create(12, 6, 0, false, 240, 320);
        // The result screen receives the round row's six unsigned thresholds.
        buildResultScreen(countTable[idxTaken + 4] & 0xFF, countTable[idxTaken + 5] & 0xFF,
                countTable[idxTaken + 6] & 0xFF, countTable[idxTaken + 7] & 0xFF,
                countTable[idxTaken + 8] & 0xFF, countTable[idxTaken + 9] & 0xFF, 61);
        if (transitionPending) {
            Sequencer.setupItems();
        }

        // Restoring basePtr makes the next round reuse the same object area.
        basePtr = heap[46];
        // Everything starts hidden; subState 1 or 10 reveals it.
        kill(panelHandle);
        disable(heap[56]);
        disable(heap[54]);
        disable(panelHandle3);
        resetClip();

        // The mid-level bonus fires once per level, on the round where the counter equals
        // entryTotal/2 + 1, after at least one round, and never under transitionPending.
        if ((b == (entryTotal >> 1) + 1) && b < entryTotal && !transitionPending) {
            // entryTotal - b is the number of rounds already played, so the bonus is rankSum
            // averaged over them. With entryTotal 6, it shows on the third round, when b is 4, and
            // divides by 2. b < entryTotal keeps the divisor nonzero and rules out levels of one
            // or two rounds.
            int bonus = SaveStore.rankSum / (entryTotal - b);
            timer = 1000;
            openMenu(pointsHandle, bonus);
            subState = 10;
            disable(heap[56]);
        } else {
            subState = 1;
        }

        // Travel distance restarts for the new round; moveDist later sets the hit tier.
        moveDist = 0;
        cacheTick = 0;
        return true;
    }

    /**
     * Draws all objects and applies the clip, adding the sequencer countdown while
     * transitionPending is set and the sequencer runs.
     */
    public static void refreshDisplay() {
        GameState.drawObjectList();
        GameState.applyClip();
        if (transitionPending && Sequencer.running) {
            Sequencer.drawCountdown();
        }
    }

    /**
     * Runs one frame: a back press exits at any time; otherwise the subState machine advances and
     * objects update. States 0 and 6 are the intro, 1 reveals the round, 2 picks a cell, 9 replays
     * steps after a hit, 7 and 8 move on, 10 is the mid-level bonus, and 3 to 5 are the result
     * screen.
     */
    public static void updateState() {
        if (Input.isPressed(65536) && SceneBuilder.getFirstValue() == 90) {
            System.out.println(new StringBuffer().append("Back from Herbology: state = ").append(subState).toString());
            // Leaving clears transitionPending and sets the save flag that playRound reads to
            // decide it.
            if (transitionPending) {
                transitionPending = false;
                SaveStore.setFlag(screenId, 188, 1);
            }
            GameMain.popState();
            Input.keys = 0;
            return;
        }

        switch (subState) {
            default: {
                break;
            }
            case 0: {
                if (!Input.isPressed(49184) && !transitionPending) break;
                subState = 6;
                GameState.disable(titleHandle);
                if (!transitionPending) {
                    GameState.enableRedraw(heap[54]);
                }
                SceneBuilder.drawOffsetItem(cursorHandle, 89);
                Input.keys = 0;
                break;
            }
            case 1: {
                GameState.setAlive(panelHandle);
                subState = 2;
                GameState.enableRedraw(heap[56]);
                int selectionBase = 0;
                int pArray6 = heap[55];
                // Reveals each 16-short cell from heap[55], then each marker from heap[57 + i].
                while (selectionBase < slotCount) {
                    GameState.enableRedraw(pArray6);
                    ++selectionBase;
                    pArray6 += 16;
                }
                for (selectionBase = 0; selectionBase < slotCount; ++selectionBase) {
                    GameState.enableRedraw(heap[57 + selectionBase]);
                }
                hitStreak = 0;
                SceneBuilder.drawItem(cursorHandle, 90);
                break;
            }
            case 2: {
                // When the cursor's field 22 changes, every cell gets the new index in field 11
                // and is redrawn, so the highlight moves.
                if (lastLevel != heap[heap[56] + 22]) {
                    lastLevel = heap[heap[56] + 22];
                    int lane = 0;
                    int entry = heap[55];
                    while (lane < slotCount) {
                        heap[entry + 11] = lastLevel;
                        GameState.expandClip(entry);
                        ++lane;
                        entry += 16;
                    }
                }
                if (Input.isPressed(16416)) {
                    short answerPtr = (short) (heap[70] + selectedIndex * 10 + 4);
                    int worldX = heap[heap[56]] + 25;
                    short worldY = heap[heap[56] + 1];
                    // A set bit in 0x30 of the panel's field 13 counts as a miss even on the
                    // target cell.
                    boolean swapFlag = (heap[panelHandle + 13] & 0x30) != 0;
                    if (swapFlag || targetIndex != lastLevel) {
                        hitStreak = -1;
                        selectedTier = 5;
                        SceneBuilder.applyChange(panelHandle, -1);
                        GameMain.worldView.play(1, false);
                        GameMain.worldView.vibrate(500);
                        // The miss effect is kept in activeTimerId so subState 7 or 8 can stop it.
                        activeTimerId = Effects.createTimedEffect(1, -1024, 1235, (short) worldX, worldY, 100, 800);
                        GameState.animateHandle(selectedTier);
                        SceneBuilder.drawItem(cursorHandle, 98);
                        subState = 7;
                    } else {
                        ++hitStreak;
                        selectedTier = 0;
                        // The tier is how many of row bytes 4 to 9, times 100, moveDist has
                        // reached, capped at 5; thresholds 2, 4, 6 with moveDist 450 give tier 2.
                        while (selectedTier < 6 && moveDist >= (countTable[answerPtr + selectedTier] & 0xFF) * 100) {
                            ++selectedTier;
                        }
                        if (selectedTier == 6) {
                            --selectedTier;
                        }
                        SceneBuilder.applyChange(panelHandle, 0);
                        Effects.createEffect(2, 1235, (short) worldX, worldY, 20, 1200);
                        subState = 9;
                        GameMain.worldView.play(8, false);
                    }
                    // Rounds under transitionPending are not recorded.
                    if (!transitionPending) {
                        SaveStore.addResult(selectedTier);
                    }
                    Input.keys = 0;
                    GameState.enableRedraw(panelHandle3);
                    GameState.setAlive(panelHandle3);
                    // The overlay is shown at the answer's position.
                    heap[panelHandle3 + 10] = (short) worldX;
                    heap[panelHandle3 + 11] = worldY;
                    GameState.disable(heap[56]);
                }
                break;
            }
            case 3: {
                // After the last round, the result screen appears once timer is negative, and the
                // round's cursor and cells are hidden.
                if (timer < 0) {
                    subState = 4;
                    SceneBuilder.setBounds(resultHandle, trackPos, baseX);
                    GameState.enableRedraw(resultHandle);
                    GameState.disable(cursorHandle);
                    int lane = 0;
                    int entry = heap[55];
                    while (lane < slotCount) {
                        GameState.disable(entry);
                        ++lane;
                        entry += 16;
                    }
                    timer = 3000;
                }
                break;
            }
            case 4: {
                if (Input.isPressed(49184)) {
                    int result;
                    // A handleTurn result of 1 leaves through subState 5, and 2 replays the same
                    // level; other results stay here.
                    result = SceneBuilder.handleTurn(resultHandle);
                    if (result == 1) {
                        subState = 5;
                    } else if (result == 2) {
                        playRound(savedSelection);
                    }
                    Input.keys = 0;
                }
                if (Input.isPressed(65536)) {
                    SceneBuilder.handleSelect(resultHandle);
                    Input.keys = 0;
                }
                break;
            }
            case 5: {
                // Returns before updateObjects because the scene has been popped.
                GameMain.popState();
                Input.keys = 0;
                return;
            }
            case 6: {
                if (!Input.isPressed(49184) && !transitionPending) break;
                subState = 1;
                GameState.disable(heap[54]);
                SceneBuilder.drawOffsetItem(cursorHandle, 98);
                Input.keys = 0;
                break;
            }
            case 7: {
                // Moves on only when the timer has run out and menuHandle is offscreen.
                timer -= GameMain.frameTime;
                if (timer < 0) {
                    if (SpriteLayout.isOffscreen(GameState.menuHandle)) {
                        Effects.stopEffect(activeTimerId);
                        subState = 8;
                    }
                }
                break;
            }
            case 8: {
                // True means the next round is built and advanceRound has set subState itself;
                // false means the level is over and the result screen follows.
                if (advanceRound()) {
                    Effects.stopEffect(activeTimerId);
                    activeTimerId = -1;
                    break;
                }
                subState = 3;
                Effects.stopEffect(activeTimerId);
                activeTimerId = -1;
                GameState.disable(panelHandle3);
                break;
            }
            case 9: {
                // i7 stays 1 only if every cell's field 9 is nonzero; steps advance and the timer
                // runs only then.
                int i7 = 1;
                int pArray4 = 0;
                int pArray6 = heap[55];
                while (pArray4 < slotCount) {
                    i7 &= heap[pArray6 + 9];
                    ++pArray4;
                    pArray6 += 16;
                }
                if (i7 != 0) {
                    timer -= GameMain.frameTime;
                }
                if (hitStreak > 0 && i7 != 0) {
                    int selectionTier = savedSelection + 1;
                    if (selectionTier > 3) {
                        selectionTier = 3;
                    }
                    // Once all difficulty steps are shown, hitStreak is difficulty + 1, and the
                    // round ends through subState 7 with a timer of 2000.
                    if (hitStreak > selectionTier) {
                        timer = 2000;
                        GameState.animateHandle(selectedTier);
                        SceneBuilder.drawItem(cursorHandle, 98);
                        subState = 7;
                    } else {
                        GameState.kill(panelHandle);
                        pArray6 = 0;
                        pArray4 = heap[55];
                        while (pArray6 < slotCount) {
                            // Each cell shows its start value plus its first hitStreak steps,
                            // clamped to 0 to 9; start 4 with steps 1 and 2 shows 5, then 7, and
                            // the target cell's sum reaches the center value.
                            int newValue = countTable[heap[68] + pArray6];
                            int tierDiff = 0;
                            while (tierDiff < hitStreak) {
                                newValue += countTable[heap[69] + pArray6 * 3 + tierDiff];
                                ++tierDiff;
                            }
                            heap[pArray4 + 10] = (short) Math.max(0, Math.min(9, newValue));
                            // Each marker's field 8 counts the steps shown.
                            heap[heap[57 + pArray6] + 8]++;
                            GameState.expandClip(heap[57 + pArray6]);
                            ++pArray6;
                            pArray4 += 16;
                        }
                        ++hitStreak;
                    }
                }
                break;
            }
            case 10: {
                // The bonus stays until the timer set by advanceRound runs out, then the cursor
                // returns through subState 1.
                timer -= GameMain.frameTime;
                if (timer < 0) {
                    GameState.disable(pointsHandle);
                    GameState.enableRedraw((int) cursorHandle);
                    subState = 1;
                    GameState.enableRedraw(heap[56]);
                }
                break;
            }
        }

        // Objects update every frame except after subState 5 and the back exit, which both return
        // early.
        GameState.updateObjects();
    }
}
