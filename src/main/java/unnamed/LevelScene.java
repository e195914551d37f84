/*
 * Runs a timed level built from packed tables. loadLevelData reads a stream into
 * GameState.dataBytes and records where each table entry starts in GameState.shorts. buildLevel
 * draws a random list of round records for the chosen level, and startLevel uses up one record per
 * round: it paints the backdrop shape, places marker sprites, links them and places the player.
 * runStateMachine is called each frame and moves GameState.subState through the reveal, play,
 * scoring, interlude and result states. Between rounds it calls startLevel again, and on retry it
 * calls buildLevel. The static fields carry the current record, the draw history and the round
 * count between these calls.
 */
package unnamed;

import java.io.IOException;

public class LevelScene extends GameState
{
    private static int tick;
    
    /**
     * Offset of the current record's six score thresholds (record start plus 4). startLevel sets
     * it and findStep and stepCost read it.
     */
    private static int dataBase;
    /**
     * One bit per link of the current round. A set bit makes startLevel pass false to
     * StarLink.connect; 32 bytes leave room for 256 links.
     */
    private static byte[] flagBits;
    /**
     * Record indices drawn for the last group in buildLevel. They are kept across calls so the
     * next group's draw can mark them; pendingCount says how many are valid.
     */
    private static short[] stepHistory;
    private static int pendingCount;
    /**
     * State that case 5 switches to once its timer runs out.
     */
    private static short nextState;
    /**
     * Index in shorts of the record-group offsets. Records are 10 bytes and contiguous, so record
     * n starts at shorts[offsetBase] + n * 10.
     */
    private static int offsetBase;
    /**
     * Handle of the first marker object built by startLevel. Markers follow each other 13 shorts
     * apart, up to shorts[54].
     */
    public static short spriteBase;
    private static int entryCount;
    /**
     * Number of link bits startLevel sets in flagBits: level + 2, or 2 in first-time mode.
     */
    private static int speedOffset;
    /**
     * Rounds in the current level: the sum of the level's group counts, or 1 in first-time mode.
     */
    private static short totalWidth;
    private static short backdropHandle;
    /**
     * Score step found by findStep for the last finished round.
     */
    private static short stepIndex;
    
    public static void setTick(int value) {
        LevelScene.tick = value;
    }
    
    public LevelScene() {
    }
    
    /**
     * Waits in state 5, which subtracts GameMain.frameTime from the timer each frame and then
     * switches to nextState.
     */
    private static void setTimedState(final int newStateTimer, final int nextState) {
        GameState.timer = newStateTimer;
        LevelScene.nextState = (short)nextState;
        GameState.subState = 5;
    }
    
    /**
     * Returns the first of the six thresholds (each times 1000) that total does not exceed, or 5
     * when total exceeds all six. With thresholds 3, 5, 8 and so on, a total of 4200 passes 3000,
     * stops at 5000 and gives 1.
     */
    private static short findStep(final int total) {
        short i;
        for (i = 0; i < 6; ++i) {
            if (total <= GameState.dataBytes[LevelScene.dataBase + i] * 1000) {
                return i;
            }
        }
        return (short)(i - 1);
    }
    
    /**
     * The same threshold findStep tests, scaled by 10 instead of 1000, for the result screen.
     */
    private static int stepCost(final int index) {
        return GameState.dataBytes[LevelScene.dataBase + index] * 10;
    }
    
    // Writes one 240-pixel row: transparent, then a translucent span, then transparent again.
    private static int fillScanline(final int start, final int width, int offset) {
        int i = 0;
        // Clamping to 240 keeps a span that starts or ends past the right edge inside the row; a
        // negative start leaves no leading pixels. With start 100 and width 50, pixels 0 to 99 and
        // 150 to 239 are cleared and 100 to 149 are filled, and offset advances by 240.
        final int min = Math.min(start, 240);
        while (i < min) {
            GameState.scanline[offset++] = 0;
            ++i;
        }
        final int min2 = Math.min(min + width, 240);
        while (i < min2) {
            GameState.scanline[offset++] = 2130706432;
            ++i;
        }
        while (i < 240) {
            GameState.scanline[offset++] = 0;
            ++i;
        }
        return offset;
    }
    
    // Draws the buffered rows so that the last one lands on lastRow.
    private static int flushRows(final int filled, final int lastRow) {
        // filled counts pixels written by fillScanline, 240 per row. With 720 filled and lastRow
        // 50, rows 48 to 50 are drawn. Returning 0 lets the caller restart the buffer.
        final int rows = filled / 240;
        if (rows > 0) {
            Util.graphics.drawRGB(GameState.scanline, 0, 240, 0, lastRow + 1 - rows, 240, rows, true);
        }
        return 0;
    }
    
    public static void loadLevelData() throws IOException {
        // The leading short is read and dropped.
        Util.readShort();
        // Offset tables start at shorts[63]. Each table gets one start offset per entry plus a
        // closing offset, so entry n spans shorts[t + n] to shorts[t + n + 1]. This first table
        // holds backdrop shapes sized by a short.
        GameState.basePtr = 63;
        short heapTop = 0;
        for (int i = Util.readUnsignedByte(), j = 0; j < i; ++j) {
            GameState.shorts[GameState.basePtr++] = heapTop;
            heapTop = Util.readBytes(GameState.dataBytes, heapTop, Util.readShort());
        }
        GameState.shorts[GameState.basePtr++] = heapTop;
        // shorts[60] marks the spawn-list table, whose entries are sized by one byte.
        GameState.shorts[60] = GameState.basePtr;
        int j = Util.readUnsignedByte();
        for (int k = 0; k < j; ++k) {
            GameState.shorts[GameState.basePtr++] = heapTop;
            heapTop = Util.readBytes(GameState.dataBytes, heapTop, Util.readUnsignedByte());
        }
        GameState.shorts[GameState.basePtr++] = heapTop;
        // shorts[61] marks the link-pair table.
        GameState.shorts[61] = GameState.basePtr;
        int k = Util.readUnsignedByte();
        for (int l = 0; l < k; ++l) {
            GameState.shorts[GameState.basePtr++] = heapTop;
            heapTop = Util.readBytes(GameState.dataBytes, heapTop, Util.readUnsignedByte());
        }
        GameState.shorts[GameState.basePtr++] = heapTop;
        // Record groups: each entry gives a count of 10-byte records. No closing offset is
        // written; the next table's first offset serves as the end of the last group.
        LevelScene.offsetBase = GameState.basePtr;
        LevelScene.entryCount = Util.readUnsignedByte();
        for (int n = 0; n < LevelScene.entryCount; ++n) {
            GameState.shorts[GameState.basePtr++] = heapTop;
            heapTop = Util.readBytes(GameState.dataBytes, heapTop, Util.readUnsignedByte() * 10);
        }
        // shorts[62] marks the per-level table, four bytes per level, each the number of records
        // to draw from one group. shorts[53] keeps the level count.
        GameState.shorts[62] = GameState.basePtr;
        final short count = GameState.shorts[53] = (short)Util.readUnsignedByte();
        for (int l = 0; l < count; ++l) {
            GameState.shorts[GameState.basePtr++] = heapTop;
            heapTop = Util.readBytes(GameState.dataBytes, heapTop, 4);
        }
        GameState.shorts[GameState.basePtr++] = heapTop;
        // shorts[45] is the first free data byte, where buildLevel writes the round list;
        // shorts[46] is where objects start.
        GameState.shorts[45] = heapTop;
        GameState.shorts[46] = GameState.basePtr;
    }
    
    public static void buildLevel(final int level) {
        // Level 0 sets 2 link bits per round, level 1 sets 3, and so on.
        LevelScene.speedOffset = level + 2;
        GameState.savedSelection = (byte)level;
        GameState.screenId = 3;
        final byte[] dataBytes = GameState.dataBytes;
        int cursor = GameState.shorts[45];
        final int countIndex = GameState.shorts[62] + level;
        final int countStart = GameState.shorts[countIndex];
        // The level's count bytes are summed into the round total; counts 2, 2, 1, 1 give 6
        // rounds.
        final int groupCount = GameState.shorts[countIndex + 1] - countStart;
        LevelScene.totalWidth = 0;
        for (int i = 0; i < groupCount; ++i) {
            LevelScene.totalWidth += GameState.dataBytes[GameState.shorts[countIndex] + i];
        }
        GameState.shorts[59] = (short)cursor;
        // First-time mode is on while save key 188 for this screen reads 0. Game mode 4 forces it
        // on and mode 2 forces it off; in this mode one round plays, using record 0.
        GameState.transitionPending = (SaveStore.readCount(GameState.screenId, 188) == 0);
        if (GameState.gameMode == 4) {
            GameState.transitionPending = true;
        }
        else if (GameState.gameMode == 2) {
            GameState.transitionPending = false;
        }
        if (GameState.transitionPending) {
            LevelScene.totalWidth = 1;
        }
        // Round list at cursor: a counter byte holding rounds + 1, then one record index per
        // round. Indices are written from the end backwards, and startLevel reads counter +
        // remaining after decrementing, so rounds play in draw order. With 3 rounds the counter
        // starts at 4, startLevel lowers it to 3 and reads counter + 3, the first index drawn.
        dataBytes[cursor++] = (byte)(LevelScene.totalWidth + 1);
        GameState.baseX = (GameState.progress = 0);
        int group;
        for (group = 0; group < 6; ++group) {
            // shorts[47] to shorts[52] add up, over all drawn records, each of the six thresholds
            // times 10.
            GameState.shorts[group + 47] = 0;
        }
        int base = 0;
        short end = (short)(cursor + LevelScene.totalWidth);
        final short recordStart = GameState.shorts[LevelScene.offsetBase];
        if (GameState.transitionPending) {
            dataBytes[end - 1] = 0;
        }
        else {
            Util.useMainRandom();
            for (group = 0; group < groupCount; ++group) {
                // slots is this group's record count, and base is the global index of its first
                // record, so drawn indices address the contiguous record table.
                final int slots = (GameState.shorts[LevelScene.offsetBase + (group + 1)] - GameState.shorts[LevelScene.offsetBase + group]) / 10;
                Util.initBitSet(slots);
                // Indices kept from the previous draw that fall in this group's range, other than
                // its first slot, are marked in the bit set before drawing.
                for (int i = 0; i < LevelScene.pendingCount; ++i) {
                    final int previous = LevelScene.stepHistory[i] - base;
                    if (previous > 0 && previous < slots) {
                        Util.markBit(previous);
                    }
                }
                // The history is replaced with this group's draws, so the next group, or the next
                // build, marks these.
                LevelScene.pendingCount = dataBytes[GameState.shorts[countIndex] + group];
                for (int i = 0; i < LevelScene.pendingCount; ++i) {
                    dataBytes[--end] = (byte)(Util.nextFreeBit() + base);
                    LevelScene.stepHistory[i] = (short)(dataBytes[end] & 0xFF);
                    for (int j = 0; j < 6; ++j) {
                        final short[] shorts = GameState.shorts;
                        final int slot = j + 47;
                        // A record's six threshold bytes sit at offsets 4 to 9.
                        shorts[slot] += (short)(dataBytes[recordStart + LevelScene.stepHistory[i] * 10 + 4 + j] * 10);
                    }
                }
                base += slots;
            }
            Util.useEffectRandom();
        }
        startLevel();
        if (!GameState.transitionPending) {
            GameState.enableRedraw(GameState.titleHandle);
        }
        // State 4 waits on the title for a key; first-time mode skips the wait and the sequencer
        // jumps to section 7.
        GameState.subState = 4;
        if (GameState.transitionPending) {
            Sequencer.seekSection(7);
        }
        EffectFactory.resetEffects();
        EffectFactory.startEffects();
    }
    
    private static boolean startLevel() {
        GameState.cacheTick = 0;
        GameState.moveDist = 0;
        GameState.basePtr = GameState.shorts[46];
        GameState.objectCount = 0;
        final short counter = GameState.shorts[59];
        final byte[] dataBytes = GameState.dataBytes;
        // Uses up one round. Once the counter reaches zero no rounds are left, and nothing is
        // built.
        --dataBytes[counter];
        final byte remaining = dataBytes[counter];
        if (remaining == 0) {
            return false;
        }
        // Record layout: byte 0 time limit, 1 shape index, 2 spawn list, 3 link list, 4 to 9
        // thresholds.
        LevelScene.dataBase = (GameState.recordOffset = GameState.shorts[LevelScene.offsetBase] + (dataBytes[counter + remaining] & 0xFF) * 10) + 4;
        (Util.graphics = GameState.backBuffer).setColor(0);
        Util.graphics.fillRect(0, 0, 240, 320);
        Background.plot(2, 0, 120, 160);
        final int shapeIndex = 63 + dataBytes[GameState.recordOffset + 1];
        final int shapeEnd = GameState.shorts[shapeIndex + 1];
        int filled = 0;
        int i = GameState.shorts[shapeIndex];
        // Each shape block holds a left edge and top row as signed offsets from the centre, a
        // count of extra rows and a width, then a left edge and width for each extra row. Rows
        // collect in scanline and are drawn once 32 rows are waiting, and again at the end of the
        // block.
        while (i < shapeEnd) {
            final int left = dataBytes[i++] + 120;
            int row = dataBytes[i++] + 160;
            final int rowCount = dataBytes[i++] & 0xFF;
            // Each block's first row writes from offset 0, so the buffer restarts even though the
            // final flush's result is not kept.
            filled = fillScanline(left, dataBytes[i++] & 0xFF, 0);
            if (filled > 7440) {
                filled = flushRows(filled, row);
            }
            for (int j = 0; j < rowCount; ++j) {
                final int nextLeft = dataBytes[i++] + 120;
                ++row;
                filled = fillScanline(nextLeft, dataBytes[i++] & 0xFF, filled);
                if (filled > 7440) {
                    filled = flushRows(filled, row);
                }
            }
            flushRows(filled, row);
        }
        Util.graphics = null;
        LevelScene.backdropHandle = GameState.allocateBlank();
        final int spawnIndex = GameState.shorts[60] + dataBytes[GameState.recordOffset + 2];
        final int spawnEnd = GameState.shorts[spawnIndex + 1];
        LevelScene.spriteBase = GameState.basePtr;
        i = GameState.shorts[spawnIndex];
        // Each spawn pair is a signed x and y from the centre and becomes a 13-short marker.
        // Markers run contiguously from spriteBase to shorts[54], which checkProximity and case 2
        // rely on.
        while (i < spawnEnd) {
            final byte spawnX = dataBytes[i];
            final byte spawnY = dataBytes[i + 1];
            GameState.shorts[GameState.basePtr + 4] = -32742;
            Util.copyTransformedRect(GameState.shorts, GameState.basePtr, 1, 0, GameState.shorts[GameState.basePtr + 8] = (short)(spawnX + 120), GameState.shorts[GameState.basePtr + 9] = (short)(spawnY + 160));
            Util.setSpriteTarget(1, GameState.basePtr, -32768, 0);
            GameState.shorts[GameState.basePtr + 12] = -1;
            GameState.shorts[GameState.basePtr + 10] = 0;
            GameState.allocate((short)13);
            i += 2;
        }
        GameState.shorts[54] = GameState.basePtr;
        final int flagIndex = GameState.shorts[61] + dataBytes[GameState.recordOffset + 3];
        final int flagEnd = GameState.shorts[flagIndex + 1];
        Util.useMainRandom();
        Util.fillBytesDoubling(LevelScene.flagBits, (byte)0);
        if (GameState.transitionPending) {
            LevelScene.flagBits[0] = 3;
            LevelScene.speedOffset = 2;
        }
        else {
            // Two bytes per link give the bit count; speedOffset bits are set among them. In
            // first-time mode the value 3 sets links 0 and 1 instead.
            Util.initBitSet(flagEnd - GameState.shorts[flagIndex] >> 1);
            for (int k = 0; k < LevelScene.speedOffset; ++k) {
                final int bit = Util.nextFreeBit();
                final byte[] flagBits = LevelScene.flagBits;
                final int byteIndex = bit >> 3;
                flagBits[byteIndex] |= (byte)(1 << (bit & 0x7));
            }
        }
        int l = 0;
        i = GameState.shorts[flagIndex];
        while (i < flagEnd) {
            // Link l gets false when its bit is set and true otherwise.
            if ((LevelScene.flagBits[l >> 3] & 1 << (l & 0x7)) != 0x0) {
                StarLink.connect(LevelScene.spriteBase, dataBytes[i], dataBytes[i + 1], false);
            }
            else {
                StarLink.connect(LevelScene.spriteBase, dataBytes[i], dataBytes[i + 1], true);
            }
            i += 2;
            ++l;
        }
        Util.useEffectRandom();
        final short firstSprite = LevelScene.spriteBase;
        // The 18-short player object starts on the first marker and stores that marker's handle at
        // +13, where checkProximity starts its walk. Its own handle goes to shorts[55], so the
        // links lie between shorts[54] and shorts[55].
        GameState.shorts[GameState.basePtr + 4] = -24549;
        GameState.shorts[GameState.basePtr + 13] = firstSprite;
        EffectPool.nearestIndex = firstSprite;
        EffectPool.lastIndex = -32768;
        EffectPool.setPieceState(GameState.basePtr, (short)0);
        GameState.shorts[GameState.basePtr + 16] = -32768;
        GameState.shorts[GameState.basePtr + 17] = -32768;
        GameState.shorts[GameState.basePtr + 10] = 0;
        Util.copyTransformedRect(GameState.shorts, GameState.basePtr, 1, Background.pickColor(1, 3, 0), GameState.shorts[GameState.basePtr + 8] = GameState.shorts[firstSprite + 8], GameState.shorts[GameState.basePtr + 9] = GameState.shorts[firstSprite + 9]);
        GameState.shorts[55] = GameState.allocate((short)18);
        GameState.cursorHandle = SceneBuilder.createPanel(98, 90);
        GameState.buildResultScreen(stepCost(0), stepCost(1), stepCost(2), stepCost(3), stepCost(4), stepCost(5), 58);
        ParticleLayer.create(1);
        if (GameState.transitionPending) {
            Sequencer.setupItems();
        }
        GameState.basePtr = GameState.shorts[46];
        GameState.kill(GameState.panelHandle);
        GameState.disable(GameState.shorts[55]);
        // State 0 starts the round timer on the next frame.
        GameState.subState = 0;
        GameState.resetClip();
        return true;
    }
    
    public static void updateGame() {
        GameState.drawObjectList();
        GameState.applyClip();
        if (GameState.transitionPending && Sequencer.running) {
            Sequencer.drawCountdown();
        }
    }
    
    /**
     * Finds marker number target by stepping 13 shorts from the player's first-marker handle,
     * stopping at shorts[54]. Within 13 pixels (squared distance under 169) it returns true.
     * Otherwise it sets dpadBits toward the marker on each axis whose gap exceeds 9, and returns
     * false. Player at (100, 150) and marker at (130, 160) give 900 + 100 = 1000, so bits 0x800
     * and 0x1000 are set.
     */
    public static boolean checkProximity(final int target) {
        final short end = GameState.shorts[54];
        final short player = GameState.shorts[55];
        int count = 0;
        int entry = GameState.shorts[player + 13];
        while (entry < end && count != target) {
            entry += 13;
            ++count;
        }
        final short targetX = GameState.shorts[entry + 8];
        final short targetY = GameState.shorts[entry + 9];
        final short playerX = GameState.shorts[player + 8];
        final short playerY = GameState.shorts[player + 9];
        // Cleared first, so a true result leaves no direction set.
        Input.dpadBits = 0;
        final int distance = (targetY - playerY) * (targetY - playerY) + (targetX - playerX) * (targetX - playerX);
        if (distance >= 169) {
            if (targetX - playerX < -9) {
                Input.dpadBits |= 0x2000;
            }
            else if (targetX - playerX > 9) {
                Input.dpadBits |= 0x800;
            }
            if (targetY - playerY < -9) {
                Input.dpadBits |= 0x400;
            }
            else if (targetY - playerY > 9) {
                Input.dpadBits |= 0x1000;
            }
            return false;
        }
        return true;
    }
    
    public static void runStateMachine() {
        // The back key with panel value 90 leaves the scene. In first-time mode it also sets key
        // 188, the same key buildLevel reads.
        if (Input.isPressed(65536) && SceneBuilder.getFirstValue() == 90) {
            System.out.println("Back from Astronomy: state = " + GameState.subState + "  nextState = " + LevelScene.nextState);
            if (GameState.transitionPending) {
                GameState.transitionPending = false;
                SaveStore.setFlag(GameState.screenId, 188, 1);
            }
            GameMain.popState();
            Input.keys = 0;
            return;
        }
        switch (GameState.subState) {
            case 0: {
                // Round time is record byte 0 times 1000. After it runs out in state 5, state 2
                // reveals the links.
                GameState.timer = (GameState.dataBytes[GameState.recordOffset] & 0xFF) * 1000;
                setTimedState(GameState.timer, 2);
                break;
            }
            case 2: {
                final short markerEnd = GameState.shorts[54];
                for (int i = LevelScene.spriteBase; i < markerEnd; i += 13) {
                }
                final short end = GameState.shorts[55];
                // Links are 8 shorts each, between shorts[54] and the player. A link whose field 5
                // is 2 is reset to 0; otherwise both of its end markers get field 10 set to 3 and
                // are retargeted. Each link's bounds become the rectangle around its two
                // endpoints, grown by 8 on every side.
                for (int i = GameState.shorts[54]; i < end; i += 8) {
                    GameState.expandClip(i);
                    if (GameState.shorts[i + 5] == 2) {
                        GameState.shorts[i + 5] = 0;
                    }
                    else {
                        GameState.shorts[GameState.shorts[i + 6] + 10] = 3;
                        GameState.shorts[GameState.shorts[i + 7] + 10] = 3;
                        Util.setSpriteTarget(1, GameState.shorts[i + 6], 0, 4);
                        Util.setSpriteTarget(1, GameState.shorts[i + 7], 0, 4);
                    }
                    final int entry = i;
                    final int from = GameState.shorts[entry + 6];
                    final int to = GameState.shorts[entry + 7];
                    Util.copyRectAt(Util.inflateRect(Util.setRectSorted(Util.tmpRect, GameState.shorts[from + 8], GameState.shorts[from + 9], GameState.shorts[to + 8], GameState.shorts[to + 9]), 8, 8), GameState.shorts, entry);
                }
                final short player = GameState.shorts[55];
                // The player returns to the first marker for the play phase.
                Util.copyTransformedRect(GameState.shorts, player, 1, Background.pickColor(1, 3, 0), GameState.shorts[player + 8] = GameState.shorts[LevelScene.spriteBase + 8], GameState.shorts[player + 9] = GameState.shorts[LevelScene.spriteBase + 9]);
                GameState.enableRedraw(GameState.shorts[55]);
                GameState.setAlive(GameState.panelHandle);
                GameState.shorts[LevelScene.backdropHandle + 5] = 0;
                GameState.resetClip();
                EffectFactory.spawnEffect(6, 1235, GameState.shorts[GameState.shorts[55] + 8], GameState.shorts[GameState.shorts[55] + 9], 8, 400);
                GameState.subState = 1;
                break;
            }
            case 1: {
                // Scoring starts only when every link has a non-zero field 5.
                int allDone = 1;
                final short end = GameState.shorts[55];
                for (int i = GameState.shorts[54]; i < end; i += 8) {
                    if (GameState.shorts[i + 5] == 0) {
                        allDone = 0;
                        break;
                    }
                }
                if (allDone != 0) {
                    GameState.subState = 12;
                    break;
                }
                break;
            }
            case 12: {
                final short end = GameState.shorts[55];
                for (int j = GameState.shorts[54]; j < end; j += 8) {
                    final short[] shorts2 = GameState.shorts;
                    final int flagSlot = j + 4;
                    shorts2[flagSlot] |= 0x4000;
                    GameState.shorts[j + 5] = 1;
                }
                GameState.disable(GameState.shorts[55]);
                // The score step compares moveDist + cacheTick with the record's thresholds and is
                // saved unless first-time mode is on.
                LevelScene.stepIndex = findStep(GameState.moveDist + GameState.cacheTick);
                if (!GameState.transitionPending) {
                    SaveStore.addResult(LevelScene.stepIndex);
                }
                SceneBuilder.applyChange(GameState.panelHandle, 0);
                GameState.animateHandle(LevelScene.stepIndex);
                GameState.resetClip();
                SceneBuilder.drawItem(GameState.cursorHandle, 98);
                SceneBuilder.drawOffsetItem(GameState.cursorHandle, 98);
                GameState.subState = 9;
                GameState.playSfx(LevelScene.stepIndex);
                break;
            }
            case 9: {
                if (SpriteLayout.isOffscreen(GameState.menuHandle)) {
                    // remaining is what startLevel will see after its decrement; with 6 rounds,
                    // after round k it is 6 - k. At 0 the result screen follows through state 8.
                    // At 3 (half of 6) the points menu opens with rankSum divided by remaining +
                    // 1. Any other value starts the next round after a wait of 1000.
                    final int counter = GameState.shorts[59];
                    final int remaining = GameState.dataBytes[counter] - 1;
                    if (remaining == 0) {
                        setTimedState(1000, 8);
                        break;
                    }
                    if (remaining == LevelScene.totalWidth >> 1 && !GameState.transitionPending) {
                        final short tempoShare = (short)(SaveStore.rankSum / (remaining + 1));
                        Input.keys = 0;
                        GameState.timer = 1800;
                        GameState.subState = 10;
                        GameState.disable(GameState.menuHandle);
                        GameState.openMenu(GameState.pointsHandle, tempoShare);
                        break;
                    }
                    setTimedState(1000, 11);
                    break;
                }
                break;
            }
            case 10: {
                // Falls through to case 11 when the 1800 timer runs out or key 16384 is pressed.
                GameState.timer -= GameMain.frameTime;
                if (GameState.timer >= 0 && !Input.isPressed(16384)) {
                    break;
                }
            }
            case 11: {
                startLevel();
                break;
            }
            case 4: {
                // The title waits for keys 49184, except in first-time mode.
                if (!Input.isPressed(49184) && !GameState.transitionPending) {
                    break;
                }
                GameState.subState = 0;
                GameState.disable(GameState.titleHandle);
                Input.keys = 0;
                break;
            }
            case 5: {
                GameState.timer -= GameMain.frameTime;
                if (GameState.timer < 0) {
                    GameState.subState = LevelScene.nextState;
                    break;
                }
                break;
            }
            case 6: {
                GameMain.popState();
                return;
            }
            case 7: {
                if (Input.isPressed(49184)) {
                    // Result 1 leaves through state 6; result 2 rebuilds the same level from
                    // savedSelection.
                    final int handleTurn = SceneBuilder.handleTurn(GameState.resultHandle);
                    if (handleTurn == 1) {
                        GameState.subState = 6;
                    }
                    else if (handleTurn == 2) {
                        buildLevel(GameState.savedSelection);
                    }
                    Input.keys = 0;
                }
                if (Input.isPressed(65536)) {
                    SceneBuilder.handleSelect(GameState.resultHandle);
                    Input.keys = 0;
                    break;
                }
                break;
            }
            case 8: {
                SceneBuilder.setBounds(GameState.resultHandle, GameState.progress - GameState.baseX, GameState.baseX);
                GameState.disable(GameState.menuHandle);
                GameState.enableRedraw(GameState.resultHandle);
                GameState.expandClip(GameState.resultHandle);
                GameState.subState = 7;
                break;
            }
        }
        // Objects update every frame, except when the method returns early.
        GameState.updateObjects();
    }
    
    /**
     * Bresenham line from (x1, y1) to (x2, y2) that plots only where the major-axis coordinate is
     * a multiple of spacing, which gives a dotted line. spacing must not be 0, as % would throw
     * ArithmeticException. The walk includes both endpoints and stops on reaching x2 or y2
     * exactly.
     */
    public static void drawLine(final int x1, final int y1, final int x2, final int y2, final int style, final int spacing) {
        int x = x1;
        int y = y1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        final int stepX = (dx > 0) ? 1 : ((dx < 0) ? -1 : 0);
        final int stepY = (dy > 0) ? 1 : ((dy < 0) ? -1 : 0);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        final int dx2 = 2 * dx;
        final int dy2 = 2 * dy;
        // major is 1 when dy is larger than dx. That branch then steps y every time and moves x
        // only when the error term allows.
        final int major = (dy > dx) ? 1 : 0;
        switch (major) {
            case 0: {
                int error = dy2 - dx;
                while (true) {
                    if (x % spacing == 0) {
                        Background.plot(7, style, x, y);
                    }
                    if (x == x2) {
                        break;
                    }
                    if (error >= 0) {
                        error -= dx2;
                        y += stepY;
                    }
                    x += stepX;
                    error += dy2;
                }
                break;
            }
            case 1: {
                int error = dx2 - dy;
                while (true) {
                    if (y % spacing == 0) {
                        Background.plot(7, style, x, y);
                    }
                    if (y == y2) {
                        break;
                    }
                    if (error >= 0) {
                        error -= dy2;
                        x += stepX;
                    }
                    y += stepY;
                    error += dx2;
                }
                break;
            }
        }
    }
    
    static {
        LevelScene.tick = 0;
        LevelScene.flagBits = new byte[32];
        LevelScene.stepHistory = new short[10];
        // Starting at -1 makes the first build mark no history.
        LevelScene.pendingCount = -1;
    }
}
