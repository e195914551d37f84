/*
 * Runs a multiple-choice quiz screen: runRound picks the questions for a round, advanceLine builds
 * each question's screen, and update drives a per-frame state machine in GameState.subState.
 * Picked question record indices are written into GameState.countTable starting at heap[45]. Each
 * record is five bytes: a text id word, the answer count, the 1-based correct answer, and a hint
 * cost in hundreds. Answer text sprites, slot marker pairs and row markers sit in the heap at
 * listStart, slotBase and rowBase, spaced 14, 24 and 12 shorts apart. When transitionPending is
 * set, the run is fixed: the first record of each row is used, answers are not shuffled, prompts
 * advance by themselves, and results are not saved.
 */
package unnamed;

public final class HistoryOfMagicScene extends GameState {
    private static int syncCounter;

    public static void touch(int value) {
        syncCounter = syncCounter;
    }

    public static short frameDataOffset;
    public static short recordBase;
    public static short cursor;
    private static short lineStart;
    private static short lineCount;
    public static short offsetTable;
    public static short energy;
    public static short stepBase;
    public static short count;
    public static int total;
    private static short entryBase;
    private static short lineIndex;
    private static short pendingValue;
    private static short panelHandle2;
    private static short phaseHandle;
    private static short headerHandle;
    private static short listStart;
    private static short slotBase;
    private static short cursorHandle2;
    private static short rowBase;
    private static short savedPointer;
    private static short selectedSlot;
    private static short slotCount;
    private static short targetSlot;
    private static short stepValue;
    private static short usedMask;
    private static short activeHandle;
    private static byte animating;

    /**
     * Builds the question list for a round, then shows the first question. It returns false,
     * without setting up the screen, when the round yields no questions.
     */
    public static boolean runRound(int round) {
        GameState.savedSelection = (byte)round;
        GameState.screenId = 7;
        // Rounds are delimited by consecutive heap[stepBase + n] entries, so the round's rows are
        // start up to, but not including, the next round's start.
        short start = heap[stepBase + round];
        int count = heap[stepBase + round + 1] - start;
        // outPos is the write position in countTable for the picked record indices, and it becomes
        // lineStart.
        short outPos = heap[45];
        GameState.baseX = 0;
        GameState.progress = 0;
        GameState.trackPos = 0;

        // heap[47] to heap[52] collect six totals for the round, each weighted by how many
        // questions its row supplies.
        for (int k = 0; k < 6; ++k) {
            heap[47 + k] = 0;
        }

        // The fixed run is on while the save count for (screen 7, 188) is zero. Mode 4 always
        // forces it and mode 2 always turns it off.
        GameState.transitionPending = SaveStore.readCount(GameState.screenId, 188) == 0;
        if (GameState.gameMode == 4) {
            GameState.transitionPending = true;
        } else if (GameState.gameMode == 2) {
            GameState.transitionPending = false;
        }

        lineStart = outPos;
        lineCount = 0;

        for (int row = 0; row < count; ++row) {
            byte entries = GameState.countTable[start + row];
            short rowStart = heap[offsetTable + row];
            // Records are five bytes long, so the row's byte span divided by 5 gives its record
            // count. The same division turns the row's offset from recordBase into the index of
            // its first record.
            int frames = (heap[offsetTable + row + 1] - rowStart) / 5;
            int baseIndex = (rowStart - recordBase) / 5;
            int freeBit;

            lineCount += entries;
            Util.useMainRandom();
            // The bit set is sized to the row's record count, so each Util.nextFreeBit offset
            // selects a record within this row.
            Util.initBitSet(frames);

            for (int e = 0; e < entries; ++e) {
                if (GameState.transitionPending) {
                    // In the fixed run, every question taken from a row is that row's first
                    // record.
                    GameState.countTable[outPos++] = (byte)baseIndex;
                } else {
                    freeBit = Util.nextFreeBit();
                    GameState.countTable[outPos++] = (byte)(baseIndex + freeBit);
                }
            }

            int src = frameDataOffset + row * 6;
            for (int c = 0; c < 6; ++c) {
                // The & 255 reads the per-row values as unsigned bytes.
                heap[47 + c] += (entries * (GameState.countTable[src + c] & 255));
            }

            Util.useEffectRandom();
        }

        // Starting at -1 makes the first advanceLine call show question 0.
        lineIndex = -1;
        boolean ok;
        if (ok = advanceLine()) {
            GameState.kill(GameState.panelHandle);
            if (!GameState.transitionPending) {
                GameState.enableRedraw(GameState.titleHandle);
            }

            // State 0 waits for the player to start. Until then, the header, every answer sprite
            // and slot marker, and the selection highlight stay hidden.
            GameState.subState = 0;
            GameState.disable(headerHandle);
            int item = listStart;

            {
                for (int n = 0; n < slotCount; ++n) {
                    GameState.disable(item);
                    item += 14;
                }
            }

            item = slotBase;

            {
                for (int m = 0; m < slotCount; ++m) {
                    GameState.disable(item);
                    item += 24;
                }
            }

            // The highlight of slot s is the second object of its pair, at slotBase + (2s + 1) *
            // 12.
            GameState.disable(slotBase + ((selectedSlot << 1) + 1) * 12);
            if (GameState.transitionPending) {
                Sequencer.seekSection(3);
            }
        }

        EffectFactory.clear();
        EffectFactory.refresh();
        return ok;
    }

    /**
     * Builds the screen for the next question and returns false once lineIndex reaches lineCount.
     * Each call resets basePtr to heap[46], so every question reuses the same heap area.
     */
    private static boolean advanceLine() {
        GameState.basePtr = heap[46];
        GameState.objectCount = 0;
        if (++lineIndex == lineCount) {
            return false;
        }
        // The stored byte is a record index, so recordBase + entry * 5 is its byte offset.
        byte entry = GameState.countTable[lineStart + lineIndex];
        int rec = recordBase + entry * 5;
        selectedSlot = 0;
        slotCount = (short)GameState.countTable[rec + 2];
        // The byte in the record is 1-based. For example, 3 becomes slot index 2, before the
        // shuffle below remaps it.
        targetSlot = (short)(GameState.countTable[rec + 3] - 1);
        // A stored 5 becomes a hint cost of 500.
        stepValue = (short)(GameState.countTable[rec + 4] * 100);
        GameState.moveDist = 0;
        GameState.cacheTick = 0;
        usedMask = 0;
        int row;
        // Scans forward to the first row whose end lies past rec, which is the row that holds this
        // record.
        for (row = 0; rec >= heap[offsetTable + row + 1]; ++row) {
        }

        // The row's six values are copied to entryBase. findSlotFor uses them as thresholds, and
        // readSpriteParam passes them to buildResultScreen.
        entryBase = GameState.basePtr;
        int src = frameDataOffset + row * 6;

        int i;
        for (i = 0; i < 6; ++i) {
            heap[GameState.basePtr++] = (short)(GameState.countTable[src + i] & 255);
        }

        short savedBase = GameState.basePtr;
        GameState.allocateBlank();
        (Util.graphics = GameState.offscreenGraphics).setColor(0);
        Util.graphics.fillRect(0, 0, 240, 320);
        Background.draw(8, 0, 120, 160);
        GameState.drawVignette(120, 140);
        GameState.snapshotScene(30, 220, 7);
        Util.graphics = null;
        ObjectSpawner.createObject(4, 0, 0, true, 30, 220);
        ObjectSpawner.createObject(8, 2, 0, true, 30, 220);
        int oldState = rec;
        TextRenderer.setMode(1);
        // The little-endian text id of the question. Answer texts follow it at wordVal + 1 +
        // answer index.
        int wordVal = ((GameState.countTable[oldState]) & 255) | (((GameState.countTable[oldState + 1]) & 255) << 8);
        headerHandle = (short)SpriteLayout.createSprite(58, 66, 143, 320, 1, TextRenderer.textWidth - 4, 1, wordVal);
        int cy = heap[headerHandle + 3] + 4;
        ObjectSpawner.spawnObject(8, -32768, 44, 129, cy);
        cy += 6;
        Util.useMainRandom();
        listStart = GameState.basePtr;
        byte itemCount;
        // Records with more than 127 answers would read as a negative count because the value is a
        // byte.
        Util.initBitSet(itemCount = GameState.countTable[oldState + 2]);
        Util.initBitSet(itemCount);
        int found = 0;

        short j;
        int kind;
        int spriteIdx;
        for (j = 0; j < itemCount; ++j) {
            // kind is the original answer shown at display position j. The fixed run keeps the
            // original order.
            kind = Util.nextFreeBit();
            if (GameState.transitionPending) {
                kind = j;
            }

            // Remember which shuffled position holds the correct answer
            if (kind == targetSlot && found == 0) {
                found = 1;
                // targetSlot changes from an answer index to a display position. found makes sure
                // only the first match is taken.
                targetSlot = j;
            }

            // Each sprite is placed just below the previous one by reading back its field 3.
            spriteIdx = SpriteLayout.createSprite(65, cy, 140, 320, 1, TextRenderer.textWidth - 4, 4, wordVal + 1 + kind);
            cy = heap[spriteIdx + 3] - 2;
        }

        slotBase = GameState.basePtr;

        for (j = 0; j < itemCount; ++j) {
            // Each answer sprite is 14 shorts long, and its field 7 sets the y of that slot's pair
            // of marker objects. The second object of the pair, the highlight, starts hidden.
            kind = listStart + j * 14;
            int appearDelay = heap[kind + 7];
            int mode = 0;
            cy = appearDelay + 7;
            ObjectSpawner.spawnObject(8, -32768, 42, 59, cy);
            int child = ObjectSpawner.spawnObject(8, -32768, 43, 59, cy);
            GameState.disable(child);
        }

        TextRenderer.setMode(1);
        rowBase = GameState.basePtr;

        for (j = 0; j < itemCount; ++j) {
            kind = listStart + j * 14;
            spriteIdx = 4;
            // Fields 0 to 3 are read as a box. A block taller than textWidth uses variant 6,
            // anchored half of textWidth below its top. A block wider than 85 uses variant 5.
            // Otherwise variant 4 is used, centred vertically.
            cy = heap[kind + 1] + (heap[kind + 3] - heap[kind + 1] >> 1);
            if (heap[kind + 3] - heap[kind + 1] > TextRenderer.textWidth) {
                spriteIdx = 6;
                cy = heap[kind + 1] + (TextRenderer.textWidth >> 1);
            } else if (heap[kind + 2] - heap[kind] > 85) {
                spriteIdx = 5;
            }

            int child = ObjectSpawner.createObject(8, spriteIdx, 0, false, 65, cy);
            GameState.disable(child);
        }

        Util.useEffectRandom();
        panelHandle2 = (short)GameState.kill(ObjectSpawner.createObject(8, 0, 0, true, 170, 248));
        cursorHandle2 = GameState.disable(ObjectSpawner.createObject(8, 3, 0, false, 0, 0));
        GameState.cursorHandle = SceneBuilder.createPanel(91, 90);
        phaseHandle = SceneBuilder.createEmptyButton();
        TextRenderer.setMode(0);
        savedPointer = GameState.disable(SceneBuilder.createTile(108, 0, 88, 87));
        // The six values copied at entryBase are passed on to the result screen.
        GameState.buildResultScreen(readSpriteParam(0), readSpriteParam(1), readSpriteParam(2), readSpriteParam(3), readSpriteParam(4), readSpriteParam(5), 62);
        if (GameState.transitionPending) {
            Sequencer.setupItems();
        }

        // basePtr is rolled back to just after the six copied values.
        GameState.basePtr = savedBase;
        GameState.disable(phaseHandle);
        GameState.enableRedraw(slotBase + ((selectedSlot << 1) + 1) * 12);
        GameState.subState = 2;
        // animating stays 1 until every wrong answer has been removed. While it is 1, the hint key
        // can open state 10.
        animating = 1;
        GameState.resetClip();
        return true;
    }

    /**
     * Processes one frame. The states are: 0 waits to start, 1 is the intro timer, 2 is answer
     * selection, 3 and 4 show the right or wrong result, 5 waits for a removal animation, 6 moves
     * on, 7 is the interim score pause, 8 is the result menu, 9 leaves the screen, and 10 is the
     * hint prompt.
     */
    public static void update() {
        // Returning from the HistoryOfMagic screen
        if (Input.isPressed(65536) && SceneBuilder.getFirstValue() == 90) {
            System.out.println("Back from HistoryOfMagic: state = " + GameState.subState);
            // Leaving during the fixed run sets the save flag that readCount checks, so later
            // visits pick records at random.
            if (GameState.transitionPending) {
                GameState.transitionPending = false;
                SaveStore.setFlag(GameState.screenId, 188, 1);
            }

            GameMain.popState();
            Input.keys = 0;
        } else {
            int choice;
            int value;
            int handle;
            short oldSet;
            int baseAddr;
            switch (GameState.subState) {
                case 0:
                    if (Input.isPressed(49184) || GameState.transitionPending) {
                        GameState.subState = 1;
                        GameState.disable(GameState.titleHandle);
                        GameState.timer = 2500;
                        GameState.enableRedraw(phaseHandle);
                        Input.keys = 0;
                    }
                    break;
                case 1:
                    // After 2500 time units the answers and the highlight are revealed and
                    // selection begins.
                    GameState.timer -= GameMain.frameTime;
                    if (GameState.timer < 0) {
                        GameState.setAlive(GameState.panelHandle);
                        GameState.disable(phaseHandle);
                        GameState.subState = 2;
                        SceneBuilder.drawOffsetItem(GameState.cursorHandle, 91);
                        GameState.enableRedraw(headerHandle);
                        handle = listStart;

                        {
                            for (oldSet = 0; oldSet < slotCount; handle += 14) {
                                GameState.enableRedraw(handle);
                                ++oldSet;
                            }
                        }

                        handle = slotBase;

                        {
                            for (oldSet = 0; oldSet < slotCount; handle += 24) {
                                GameState.enableRedraw(handle);
                                ++oldSet;
                            }
                        }

                        GameState.enableRedraw(slotBase + ((selectedSlot << 1) + 1) * 12);
                    }
                    break;
                default:
                    break;
                case 2:
                    // Left and right move the highlight to the previous or next slot that has not
                    // been removed.
                    if (Input.isPressed(1028)) {
                        Input.keys = 0;
                        selectedSlot = prevAvailableSlot();
                    } else if (Input.isPressed(4352)) {
                        Input.keys = 0;
                        selectedSlot = nextAvailableSlot();
                    } else if (!Input.isPressed(32768) || animating != 1) {
                        if (Input.isPressed(16416)) {
                            Input.keys = 0;
                            // Confirming a slot that has already been removed does nothing.
                            if ((usedMask & 1 << selectedSlot) == 0) {
                                int panelAddress;
                                if (selectedSlot == targetSlot) {
                                    GameState.subState = 3;
                                    GameMain.worldView.play(8, false);
                                    panelAddress = slotBase + (selectedSlot << 1) * 12;
                                    ObjectSpawner.setPosition(cursorHandle2, heap[panelAddress + 10], heap[panelAddress + 11]);
                                    ObjectSpawner.initObject(cursorHandle2, 8, 3, 0, false);
                                    GameState.enableRedraw(cursorHandle2);
                                    // The score level for a correct answer comes from the hint
                                    // cost spent on this question, since moveDist was reset to 0
                                    // in advanceLine. A wrong answer always records level 5.
                                    pendingValue = findSlotFor(GameState.moveDist + GameState.cacheTick);
                                    SceneBuilder.applyChange(GameState.panelHandle, 0);
                                } else {
                                    GameState.subState = 4;
                                    GameMain.worldView.play(1, false);
                                    GameMain.worldView.vibrate(500);
                                    GameState.enableRedraw(rowBase + selectedSlot * 12);
                                    pendingValue = 5;
                                    SceneBuilder.applyChange(GameState.panelHandle, -1);
                                }

                                GameState.animateHandle(pendingValue);
                                ObjectSpawner.initObject(panelHandle2, 8, 1, 0, true);
                                SceneBuilder.drawOffsetItem(GameState.cursorHandle, 98);
                                SceneBuilder.drawItem(GameState.cursorHandle, 98);
                            }
                        }
                    } else {
                        Input.keys = 0;
                        GameState.subState = 10;
                        GameState.enableRedraw(savedPointer);
                        GameState.expandClip(savedPointer);
                        SceneBuilder.applyChange(GameState.panelHandle, 0);
                    }
                    break;
                case 3:
                case 4: {
                    int panelAddress = rowBase + selectedSlot * 12;
                    // Slot 5 equal to -32768 marks an object whose animation has finished. The
                    // screen waits for that and for the menu to go off screen.
                    if ((heap[cursorHandle2 + 5] == -32768 || heap[panelAddress + 5] == -32768) && SpriteLayout.isOffscreen(GameState.menuHandle)) {
                        GameState.expandClip(cursorHandle2);
                        GameState.expandClip(panelAddress);
                        GameState.subState = 6;
                        GameState.disable(GameState.menuHandle);
                        GameState.expandClip(panelHandle2);
                        ObjectSpawner.initObject(panelHandle2, 8, 0, 0, false);
                        GameState.kill(panelHandle2);
                    }
                    break;
                }
                case 5:
                    // After a removal animation, control goes back to selection.
                    if (heap[activeHandle + 5] == -32768) {
                        GameState.subState = 2;
                        SceneBuilder.clearDirty(GameState.panelHandle);
                        activeHandle = -1;
                        ObjectSpawner.initObject(panelHandle2, 8, 0, 0, false);
                    }
                    break;
                case 6:
                    if (!GameState.transitionPending) {
                        SaveStore.addResult(pendingValue);
                    }

                    boolean hasNext = lineIndex + 1 < lineCount;
                    if (hasNext) {
                        // After the middle question, for example the second of four, a pause shows
                        // the average rank so far and then moves on.
                        if (lineIndex == (lineCount >> 1) - 1 && !GameState.transitionPending) {
                            short perTurn = (short)(SaveStore.rankSum / (lineIndex + 1));
                            GameState.timer = 1800;
                            GameState.subState = 7;
                            GameState.openMenu(GameState.pointsHandle, perTurn);
                        } else {
                            advanceLine();
                        }
                    } else {
                        // After the last question, the result menu is shown and every question
                        // object is hidden.
                        GameState.subState = 8;
                        SceneBuilder.setBounds(GameState.resultHandle, GameState.trackPos, GameState.baseX);
                        GameState.enableRedraw(GameState.resultHandle);
                        GameState.enableRedraw(GameState.cursorHandle);
                        SceneBuilder.drawItem(GameState.cursorHandle, 98);
                        SceneBuilder.drawOffsetItem(GameState.cursorHandle, 87);
                        GameState.disable(headerHandle);
                        handle = listStart;

                        {
                            for (oldSet = 0; oldSet < slotCount; handle += 14) {
                                GameState.disable(handle);
                                ++oldSet;
                            }
                        }

                        handle = slotBase;

                        {
                            for (oldSet = 0; oldSet < slotCount; handle += 24) {
                                GameState.disable(handle);
                                ++oldSet;
                            }
                        }

                        handle = rowBase;

                        {
                            for (oldSet = 0; oldSet < slotCount; handle += 12) {
                                GameState.disable(handle);
                                ++oldSet;
                            }
                        }
                    }
                    break;
                case 7:
                    GameState.timer -= GameMain.frameTime;
                    // The pause ends when its 1800-unit timer runs out or the key is pressed.
                    if (GameState.timer < 0 || Input.isPressed(16384)) {
                        advanceLine();
                        Input.keys = 0;
                    }
                    break;
                case 8:
                    if (Input.isPressed(49184)) {
                        // Choice 1 leaves the screen and choice 2 replays the same round with a
                        // fresh pick.
                        if ((choice = SceneBuilder.handleTurn(GameState.resultHandle)) == 1) {
                            GameState.subState = 9;
                        } else if (choice == 2) {
                            runRound(GameState.savedSelection);
                        }

                        Input.keys = 0;
                    }

                    if (Input.isPressed(65536)) {
                        SceneBuilder.handleSelect(GameState.resultHandle);
                        Input.keys = 0;
                    }
                    break;
                case 9:
                    GameMain.popState();
                    Input.keys = 0;
                    return;
                case 10:
                    if (Input.isPressed(32768)) {
                        Input.keys = 0;
                        // Pick a wrong, not yet removed answer to eliminate
                        Util.initBitSet(slotCount);
                        // Seeding with usedMask and marking targetSlot leaves only wrong answers
                        // that have not been removed. A result of -1 means none remain.
                        Util.bitSet = usedMask;
                        Util.markBit(targetSlot);
                        value = Util.nextFreeBit();
                        // The fixed run always removes slot 0.
                        if (GameState.transitionPending) {
                            value = 0;
                        }

                        if (value != -1) {
                            usedMask |= 1 << value;
                            // If the removed slot was the selected one, the highlight moves to the
                            // previous free slot, or to the next one if the previous search came
                            // back unchanged.
                            if (value == selectedSlot) {
                                oldSet = selectedSlot;
                                selectedSlot = prevAvailableSlot();
                                if (selectedSlot == oldSet) {
                                    selectedSlot = nextAvailableSlot();
                                }
                            }

                            activeHandle = (short)(rowBase + value * 12);
                            GameState.enableRedraw(activeHandle);
                            int selectedSlotHandle = GameState.panelHandle;
                            short step = stepValue;
                            handle = selectedSlotHandle;
                            // The cost is charged only while bit 0x2000 of the panel's field 4 is
                            // clear. For example, with a cost of 500, progress rises by 500 and
                            // the label shows progress / 100.
                            if ((heap[selectedSlotHandle + 4] & 0x2000) == 0) {
                                baseAddr = handle + 26;
                                if ((heap[handle + 13] & 0x20) == 0) {
                                    GameState.disable(baseAddr);
                                }

                                GameState.baseX += step;
                                GameState.progress += step;
                                GameState.cacheTick += step;
                                int entry = SpriteLayout.setAlignment(handle + 40, step / 1000, 1);
                                SpriteLayout.alignText(handle + 33, heap[entry], heap[entry + 1], 8);
                                SpriteLayout.setLabel(baseAddr, GameState.progress / 100, heap[baseAddr + 2], heap[baseAddr + 1]);
                                heap[handle + 13] = 32;
                                SceneBuilder.refreshSlots(handle);
                            }

                            SceneBuilder.clearDirty(GameState.panelHandle);
                            GameState.subState = 5;
                            ObjectSpawner.initObject(panelHandle2, 8, 1, 0, false);
                        }

                        // The mask holds every slot except the correct one. For example, with 4
                        // slots and target 2, it is 15 - 4 = 11, binary 1011. Once it is reached,
                        // no more hints can be taken.
                        if (usedMask == (1 << slotCount) - 1 - (1 << targetSlot)) {
                            SceneBuilder.drawOffsetItem(GameState.cursorHandle, 98);
                            animating = 0;
                        }

                        // With nothing left to remove, selection resumes at once.
                        if (value == -1) {
                            GameState.subState = 2;
                        }
                        GameState.disable(savedPointer);
                    }

                    // The back key closes the hint prompt without removing anything.
                    if (Input.isPressed(65536)) {
                        GameState.subState = 2;
                        SceneBuilder.clearDirty(GameState.panelHandle);
                        GameState.disable(savedPointer);
                        Input.keys = 0;
                    }
            }

            GameState.updateObjects();
        }
    }

    /**
     * Returns the first of the six levels whose threshold times 100 is at least value, and 5 when
     * none is. For example, thresholds 3 and 6 with value 450 fail at 300 and pass at 600, giving
     * 1.
     */
    private static short findSlotFor(int value) {
        short level;
        for (level = 0; level < 6; ++level) {
            if (value <= heap[entryBase + level] * 100) {
                return level;
            }
        }

        return (short)(level - 1);
    }

    private static short readSpriteParam(int index) {
        return heap[entryBase + index];
    }

    /**
     * Searches backwards, wrapping around, for a slot that has not been removed. For example, with
     * 4 slots, slot 0 selected and usedMask 1000, it passes 3 and returns 2. If the search wraps
     * back to the selected slot, it returns that slot and redraws nothing.
     */
    private static short prevAvailableSlot() {
        int candidate = selectedSlot;

        do {
            if (--candidate < 0) {
                candidate = slotCount - 1;
            }

            if (candidate == selectedSlot) {
                return selectedSlot;
            }
        } while ((usedMask & 1 << candidate) != 0);

        int addr;
        // The highlight moves from the old slot's pair to the new one. Both regions are added to
        // the clip so that both are redrawn.
        GameState.expandClip(addr = slotBase + ((selectedSlot << 1) + 1) * 12);
        GameState.disable(addr);
        GameState.expandClip(addr = slotBase + ((candidate << 1) + 1) * 12);
        GameState.enableRedraw(addr);
        return (short)candidate;
    }

    /**
     * Mirrors prevAvailableSlot but searches forwards, wrapping from the last slot to 0.
     */
    private static short nextAvailableSlot() {
        int candidate = selectedSlot;

        do {
            ++candidate;
            if (candidate >= slotCount) {
                candidate = 0;
            }

            if (candidate == selectedSlot) {
                return selectedSlot;
            }
        } while ((usedMask & 1 << candidate) != 0);

        int addr;
        GameState.expandClip(addr = slotBase + ((selectedSlot << 1) + 1) * 12);
        GameState.disable(addr);
        GameState.expandClip(addr = slotBase + ((candidate << 1) + 1) * 12);
        GameState.enableRedraw(addr);
        return (short)candidate;
    }
}
