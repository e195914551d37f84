/*
 * Runs the arithmetic-question level screen. loadLevelData packs question records into countTable
 * and offset tables into heap, and must run before enterLevel, which reads those offsets.
 * enterLevel fills a countdown list of randomly drawn record indices. Each startRound call takes
 * one index, builds the screen objects and generates a left value, an answer and a right value.
 * updateState compares typed digits with targetValue, records a rank and moves on to the next
 * round or to the result menu. Most state is shared through static fields and fixed heap slots,
 * 45, 46 and 53 to 58.
 */
package unnamed;

import java.io.IOException;

/**
 * In-game level screen. Reads the level tables, builds each round's
 * question from the level data, checks the digits the player enters and
 * shows the result screen when the rounds run out.
 */
public final class CreatureScene extends GameState {
    private static int sceneCounter;
    public static void touch(int tick) { sceneCounter = sceneCounter; }


    // ===== Data-driven level definitions =====

    private static int levelCount;
    
    
    /**
     * startRound moves this on by 13, so in updateState it names the second type-34 object. That
     * object's field +11 holds the digits typed so far, or -32768 while it is empty.
     */
    private static int listOffset;         // heap offset of the answer-entry objects
    /**
     * Offset of the type-35 object built first in startRound; states 9 and 10 animate it and set
     * its flag at +10.
     */
    private static int selectedOffset;
    private static boolean useAltLayout;
    /**
     * Walks the two type-34 objects in steps of 13 while state 9 reveals them; once it reaches
     * heap[54] + 26, both have been revealed.
     */
    private static int slotCursor;
    private static int baseIndex;          // countTable offset of the current round's rank thresholds
    /**
     * Index of the first heap entry of the group offset table, 59 once loadLevelData has run;
     * entry g holds the countTable start of group g.
     */
    private static int headerStart;
    /**
     * Sub-state that state 4 switches to once timer drops below zero.
     */
    private static short nextState;
    /**
     * Type byte of the chosen variant, 0 to 3, which selects the formula in startRound and the
     * operator panel.
     */
    private static short variantType;
    public static short targetValue;   // The value to match. 

    /**
     * Number of rounds in the current level, the sum of the level's four per-group round counts.
     */
    private static short totalWeight;
    /**
     * One bit per left value shown in this level, values 0 to 799; enterLevel clears it, so values
     * can repeat across levels but startRound steps past ones already used.
     */
    private static byte[] usedBitmap = new byte[100];


    /** Reads the level tables into heap and countTable. */
    public static void loadLevelData() throws IOException {
        Util.readShort();   // unused
        // Tables start at heap[59]; the fixed slots 45, 46, 53 and 58 are filled below.
        basePtr = 59;
        short prev = 0;

        headerStart = basePtr;
        levelCount = Util.readUnsignedByte();
        for (int i = 0; i < levelCount; i++) {
            // Start of this group's records in countTable; the next entry, or the end marker
            // written after the loop, bounds the group.
            heap[basePtr++] = prev;
            int levelRows = Util.readUnsignedByte();
            for (int d = 0; d < levelRows; d++) {
                // Each record is laid out as a 2-byte stride to the next record, a byte minimum
                // total at +2, a short maximum total at +3, six rank-threshold bytes at +5, a
                // variant count at +11, then 5 bytes per variant. The stored stride is the read
                // value plus 2. Walking code adds this stride to reach the next record.
                int l = Util.readShort();
                l += 2;
                byte tmp = (byte) l;
                countTable[prev++] = tmp;
                countTable[prev++] = (byte) (l >> 8);
                tmp = (byte) Util.readUnsignedByte();
                countTable[prev++] = tmp;
                int m = Util.readShort();
                tmp = (byte) m;
                countTable[prev++] = tmp;
                countTable[prev++] = (byte) (m >> 8);
                // The result of readBytes becomes the next write offset, so prev keeps advancing
                // through countTable.
                prev = Util.readBytes(countTable, prev, 6);
                // variant count, then five bytes per variant
                tmp = (byte) Util.readUnsignedByte();
                countTable[prev++] = tmp;
                // Each variant is a type byte, a weight byte, a minimum operand byte and a maximum
                // operand short.
                for (int k = 0; k < (int) tmp; k++) {
                    prev = Util.readBytes(countTable, prev, 5);
                }
            }
        }
        // End marker, so that the entry after the last group still gives that group's end offset.
        heap[basePtr++] = prev;
        heap[58] = basePtr; // the level table

        // Second table: heap[53] entries, each pointing to 4 bytes in countTable that enterLevel
        // reads as round counts for groups 0 to 3.
        heap[53] = (short) Util.readUnsignedByte();
        for (int d = 0; d < heap[53]; d++) {
            heap[basePtr++] = prev;
            prev = Util.readBytes(countTable, prev, 4);
        }
        heap[basePtr++] = prev;

        // Free space after the tables: heap[45] is the next unused countTable byte and heap[46] is
        // the next unused heap index. enterLevel and startRound build from these.
        heap[45] = prev;
        heap[46] = basePtr;
    }

    /** Sets timer and schedules a jump to the given sub-state. */
    private static void scheduleState(int t, int s) {
        // Case 4 of updateState counts timer down by frame time and then sets subState to s.
        timer = t;
        nextState = (short) s;
        subState = 4;
    }

    /** Maps a score to a rank 0..5 using the current round's thresholds. */
    private static short pickStepIndex(int neogeoStepValue) {
        short j;
        // Returns the first rank whose threshold times 1000 is at least the score, and 5 if none
        // is. With thresholds 2 and 4 first, a score of 3500 fails 2000 and passes 4000, giving
        // rank 1.
        for (j = 0; j < 6; j++) {
            if (neogeoStepValue <= countTable[baseIndex + j] * 1000) {
                return j;
            }
        }
        return (short) (j - 1);
    }

    private static int scaledByTen(int i) {
        return countTable[baseIndex + i] * 10;
    }

    private static int createNumberSprite(int value, int x, int y) {
        // Draws value as decimal text at (x, y) with the current font; callers here ignore the
        // returned value.
        Animation anim = new Animation(Integer.toString(value), (byte) 2);
        DataArchive.useFont(TextRenderer.currentFont);
        DataArchive.useGraphics(Util.graphics);
        DataArchive.drawAt(anim, x, y, 1);
        return DataArchive.finish(anim);
    }

    /** Starts the given level: picks the question sets for its rounds,
     *  sets up the first round and shows the intro. */
    public static void enterLevel(int i) {
        // clear the bitmap of already used questions
        Util.fillBytesDoubling(usedBitmap, (byte) 0);

        // The round list is built in free countTable space, after the loaded tables.
        int j = heap[45];

        savedSelection = (byte) i;
        screenId = 5;

        // Entry i of the second table gives k3, the start of this level's 4 count bytes; i4 is the
        // distance to the next entry, which is 4 as loadLevelData builds it.
        int l5 = heap[58] + i;
        int k3 = heap[l5];
        int i4 = heap[(l5 + 1)] - k3;

        baseX = 0;
        progress = 0;
        // heap[47..52] collect, over every drawn round, ten times each of the six rank thresholds.
        for (int k4 = 0; k4 < 6; k4++) {
            heap[k4 + 47] = (short) 0;
        }
        totalWeight = 0;
        for (int l4 = 0; l4 < i4; l4++) {
            totalWeight += (int) countTable[k3 + l4];
        }
        // Layout is a counter byte at heap[57], then totalWeight round indices. The counter holds
        // totalWeight + 1 because startRound decrements it before use. j jumps to the end of the
        // list because the indices are written backwards.
        heap[57] = (short) j;
        countTable[j++] = (byte) (totalWeight + 1);
        j = (short) (j + totalWeight);
        int j5 = 0;
        for (int l1 = 0; l1 < i4; l1++) {
            short neogeoDropIndexA = heap[headerStart + l1];
            short neogeoDropIndexB = heap[headerStart + l1 + 1];
            int j2 = 0;
            // Counts the records in group l1 by stepping through their strides, giving j2.
            for (int l3 = neogeoDropIndexA; l3 < neogeoDropIndexB; l3 += ((int) (countTable[l3] & 0xff)) 
                    | ((int) countTable[l3 + 1] & 0xff) << 8) {
                j2++;
            }
            for (int k2 = 0; k2 < countTable[k3 + l1]; k2++) {
                // Stores a global record index: j5 records from earlier groups plus a random
                // record of this group.
                countTable[--j] = (byte) (j5 + Util.randomBelow(j2));

                // Walks from the first record of group 0 to the drawn record so that its
                // thresholds can be added into heap[47..52].
                int i3 = heap[headerStart];
                int i5 = 0;
                while (i5 < countTable[j]) {
                    i5++;
                    i3 += Util.getShortAt(countTable, i3);
                }
                for (int j4 = 0; j4 < 6; j4++) {
                    heap[j4 + 47] += (short) (countTable[i3 + 5 + j4] * 10);
                }
            }
            j5 += j2;
        }
        // Set when the save count read for this screen and key 188 is zero; game mode 4 forces it
        // on and mode 2 forces it off. It is cleared and the flag written when the player backs
        // out.
        transitionPending = SaveStore.readCount(screenId, 188) == 0;
        if (gameMode == 4) {
            transitionPending = true;
        } else if (gameMode == 2) {
            transitionPending = false;
        }
        // Only modes 1, 2 and 3 can use the alternate layout, chosen by CalendarScreen.sideIndex.
        if (gameMode == 1 || gameMode == 3 || gameMode == 2) {
            useAltLayout = CalendarScreen.sideIndex != 0;
        } else {
            useAltLayout = false;
        }
        // startRound sets subState to 0, so subState = 3 below must come after it so the level
        // opens on the intro wait.
        startRound();
        if (!transitionPending) {
            enableRedraw(titleHandle);
        }
        subState = 3;
        if (transitionPending) {
            Sequencer.seekSection(5);
        }
        EffectFactory.clear();
        EffectFactory.start();
    }

    /** Sets up the next round: uses up one remaining round, builds the
     *  screen objects and picks a new question. Returns false when no
     *  round is left. */
    private static boolean startRound() {
        Util.useMainRandom();
        cacheTick = 0;
        moveDist = 0;

        // Screen objects are rebuilt from the first free heap index each round, which overwrites
        // the previous round's objects.
        basePtr = heap[46];
        objectCount = 0;
        short i = heap[57];
        // Decrements the counter and uses it as the list index. With totalWeight 3 the counter
        // starts at 4, rounds read entries 3, 2 and 1, and the fourth call finds 0 and returns
        // false.
        byte byte9 = (byte) (countTable[i] - 1);
        countTable[i] = byte9;
        byte byte10 = byte9;
        if (byte10 == 0) {
            return false;
        }
        // Walks from group 0's first record by the stored index, so spawnIndex is the question
        // record for this round.
        spawnIndex = heap[headerStart];
        for (int l2 = 0; l2 < (int) (countTable[i + byte10] & 0xff); l2++) {
            spawnIndex += Util.getShortAt(countTable, spawnIndex);
        }
        // The six rank thresholds at record offset +5, used by pickStepIndex and scaledByTen.
        baseIndex = spawnIndex + 5;
        Util.graphics = offscreenGraphics;
        Background.draw(5, 0, 0, -15);
        Util.graphics = null;
        allocateBlank();
        if (useAltLayout) {
            int nxMax = 135;
            int archiveId = 15;
            short i3 = basePtr;
            heap[35] = 11;
            // -32733 masked with 0x1fff gives 35, the case drawObject and updateObject handle for
            // this object; heap[35] = 11 matches the 11-entry stride added below.
            heap[basePtr + 4] = -32733;
            heap[basePtr + 8] = 15;
            heap[basePtr + 9] = 135;
            heap[basePtr + 10] = 0;
            Util.copyTransformedRect(heap, basePtr, 5, 19, (int) heap[basePtr + 8],
                    (int) heap[basePtr + 9]);
            Util.setSpriteTarget(5, basePtr, 2, 0);
            basePtr += 11;
            objectCount++;
            selectedOffset = (int) i3;
        } else {
            int nxMax = 195;
            int archiveId = 127;
            short i3 = basePtr;
            heap[35] = 11;
            heap[basePtr + 4] = -32733;
            heap[basePtr + 8] = 127;
            heap[basePtr + 9] = 195;
            heap[basePtr + 10] = 0;
            Util.copyTransformedRect(heap, basePtr, 5, 14, (int) heap[basePtr + 8],
                    (int) heap[basePtr + 9]);
            Util.setSpriteTarget(5, basePtr, -32768, 14);
            Util.inflateWorkRect(basePtr, 48, 106);
            basePtr += 11;
            objectCount++;
            selectedOffset = (int) i3;
        }

        Panels.add(7, -32768, 6, false, 76, 255);
        Panels.add(7, -32768, 6, false, 162, 255);
        // heap[54] keeps the first answer slot for state 9, while listOffset moves on to the
        // typed-answer slot.
        listOffset = heap[54] = (short) basePtr;

        Util.initBitSet(4);

        for (int k3 = 0; k3 < 2; k3++) {
            int nyOffset = k3;
            short j3 = basePtr;
            heap[34] = 13;
            heap[basePtr + 4] = -32734;
            // Two type-34 slots at x 34 and 120, y 255; +11 is -32768 until a number is placed,
            // and +12 takes a graphic index from the next free bit.
            heap[basePtr + 9] = (short) (nyOffset * 86 + 11 + 23);
            heap[basePtr + 10] = 255;
            heap[basePtr + 11] = -32768;
            heap[basePtr + 12] = (short) (2 + Util.nextFreeBit());
            // Slot 0 starts in state 2, which draws its number; slot 1 starts in state 0 and
            // receives the typed answer.
            if (nyOffset == 0) {
                heap[basePtr + 8] = 2;
                Util.setSpriteTarget(5, basePtr, -32768, 9);
            } else {
                heap[basePtr + 8] = 0;
                Util.setSpriteTarget(5, basePtr, 0, 0);
            }
            Util.copyTransformedRect(heap, basePtr, 5, 9, (int) heap[basePtr + 9], (int) heap[basePtr + 10]);
            Background.getBounds(5, heap[basePtr + 12], (int) heap[basePtr + 9], (int) heap[basePtr + 10] + 22, Util.rectB);
            Util.unionWorkRect(basePtr, Util.rectB);
            basePtr += 13;
            objectCount++;
        }
        // Type 36 object at (218, 255); field +10, resultSlot, later receives rightValue, which
        // drawObject prints.
        short resultObject = basePtr;
        heap[36] = 11;
        heap[basePtr + 4] = -32732;
        heap[basePtr + 8] = 218;
        heap[basePtr + 9] = 255;
        Util.copyTransformedRect(heap, basePtr, 5, 1, (int) heap[basePtr + 8], (int) heap[basePtr + 9]);
        Util.setSpriteTarget(5, basePtr, -32768, 1);
        int resultSlot = basePtr + 10;
        int leftValue = 0;
        int answer = 0;
        int rightValue = 0;
        byte minTotal = countTable[spawnIndex + 2];
        short maxTotal = Util.getShortAt(countTable, spawnIndex + 3);
        byte variantCount = countTable[spawnIndex + 11];
        // Picks the first variant whose running weight total reaches roll. With weights 30 and 70,
        // rolls 0 to 30 give variant 0 and 31 to 99 give variant 1.
        int roll = Util.randomBelow(100);
        int weightSum = 0;
        int variantPtr = spawnIndex + 12;
        // pick a question variant by cumulative weight
        for (int v = 0; v < variantCount
                && (weightSum += countTable[spawnIndex + 12 + v * 5 + 1]) < roll; v++) {
            variantPtr += 5;
        }
        byte minOperand = countTable[variantPtr + 2];
        int maxOperand = Util.getShortAt(countTable, variantPtr + 3);
        switch (variantType = (short) countTable[variantPtr]) {
            // Left plus answer equals right, with both left and answer inside the operand range.
            // Right starts in twice that range clipped to the totals. It is bumped by one,
            // wrapping at high, before each left is drawn, so a used left moves the search to the
            // next right.
            case 0: {
                int low = Math.max(minOperand << 1, minTotal);
                int high = Math.min(maxOperand << 1, maxTotal);
                rightValue = Util.randomInRange(low, high);
                // Example: operands 1 to 9, totals 2 to 18, right drawn as 10 becomes 11, left is
                // drawn from 2 up to the bound 10 + 1, and answer is 11 minus left.
                for (leftValue = -1; leftValue == -1
                        || (usedBitmap[leftValue >> 3] & 1 << (leftValue & 7)) != 0;
                        leftValue = Util.randomInRange(Math.max(minOperand, rightValue - maxOperand),
                                Math.min(maxOperand, rightValue - minOperand) + 1)) {
                    if (++rightValue >= high) {
                        rightValue = low;
                    }
                }
                answer = rightValue - leftValue;
                break;
            }
            case 1: {
                // Left minus answer equals right: right is a drawn difference, and left is drawn
                // so that the answer falls in the operand range.
                int high = Math.min(maxOperand - minOperand, maxTotal);
                rightValue = Util.randomInRange(minTotal, high);
                for (leftValue = -1; leftValue == -1
                        || (usedBitmap[leftValue >> 3] & 1 << (leftValue & 7)) != 0;
                        leftValue = Util.randomInRange(Math.max(minOperand, rightValue + minOperand),
                                Math.min(maxOperand, rightValue + maxOperand) + 1)) {
                    if (++rightValue >= high) {
                        rightValue = minTotal;
                    }
                }
                answer = leftValue - rightValue;
                break;
            }
            case 2: {
                // Left times answer equals right. Example: operands 2 to 9, totals 10 to 50 give
                // low 10, high 50, highLeft 9 and lowLeft 2; left 5 lets answer range 2 to 9, and
                // right is 5 times answer.
                int low = Math.max(minOperand * minOperand, minTotal);
                int high = Math.min(maxOperand * maxOperand, maxTotal);
                int highLeft = Math.min(maxOperand, high / minOperand);
                int lowLeft = Math.max(minOperand, low / highLeft + 1);
                leftValue = Util.randomInRange(lowLeft, highLeft);
                while ((usedBitmap[leftValue >> 3] & 1 << (leftValue & 7)) != 0) {
                    if (++leftValue >= highLeft) {
                        leftValue = lowLeft;
                    }
                }
                int lowFactor = low / leftValue;
                int highFactor = high / leftValue;
                answer = Util.randomInRange(Math.max(lowFactor, minOperand), Math.min(highFactor, maxOperand));
                rightValue = leftValue * answer;
                break;
            }
            case 3: {
                // Left divided by answer equals right. The top of the product range is capped so
                // that a quotient fits maxTotal. With operands 2 to 40 and totals 2 to 10, 40 / 2
                // exceeds 10, so the cap becomes 20.
                if (maxOperand / minOperand > maxTotal) {
                    maxOperand = maxTotal * minOperand;
                }
                // Addition binds tighter than the shift, so this is the midpoint of the operand
                // range; in the example, (20 + 2) >> 1 = 11.
                int lowProduct = maxOperand + minOperand >> 1;
                int product = Util.randomInRange(lowProduct, maxOperand);
                while ((usedBitmap[product >> 3] & 1 << (product & 7)) != 0) {
                    if (++product >= maxOperand) {
                        product = lowProduct;
                    }
                }
                // Continuing the example with product 15: answer is between 2 and 7. Answer 4
                // gives right 15 / 4 = 3 and left 3 * 4 = 12, so the product is rounded down to a
                // multiple of answer.
                answer = Util.randomInRange(Math.max(product / maxTotal, minOperand),
                        Math.min(product / minTotal, maxOperand));
                leftValue = (rightValue = product / answer) * answer;
                break;
            }
            default:
                break;
        }
        // listOffset still names slot 0 here, so the left value is shown there before the offset
        // moves on to the answer slot.
        heap[listOffset + 11] = (short) leftValue;
        usedBitmap[leftValue >> 3] |= 1 << (leftValue & 7);
        targetValue = (short) answer;
        listOffset += 13;
        heap[resultSlot] = (short) rightValue;
        basePtr += 11;
        objectCount++;
        heap[55] = resultObject;

        // The operator panel graphic depends on the variant type; the second panel at x 162 is the
        // same for every type.
        Panels.add(5, -32768, (short) (variantType == 0 ? 12
                : variantType == 1 ? 10 : variantType == 2 ? 13 : variantType == 3 ? 20 : 12), false, 76,
                256);

        Panels.add(5, -32768, 11, false, 162, 256);

        cursorHandle = SceneBuilder.createPanel(98, 90);

        // Result-screen values are the six thresholds times ten, built fresh for this round's
        // record.
        buildResultScreen(scaledByTen(0), scaledByTen(1), scaledByTen(2),
                scaledByTen(3), scaledByTen(4), scaledByTen(5), 60);

        if (transitionPending) {
            Sequencer.setupItems();
        }
        // basePtr served as the build cursor and is reset; the objects stay in the heap for
        // drawing and updating.
        basePtr = heap[46];
        kill(panelHandle);
        subState = 0;
        resetClip();
        Util.useEffectRandom();
        return true;
    }

    public static void drawObject(int object) {
        // Reads the object at basePtr. The low 13 bits of the type word give the kind, so types
        // stored with the 0x8000 flag still match 34 to 36.
        switch (object & 0x1fff) {
            case 34:
                // States 2 and 3 draw the slot's number 6 pixels above its position, but only once
                // +11 holds a value.
                switch (heap[basePtr + 8]) {
                    case 0x00:
                    case 0x01:
                        Util.moveSpriteTo(5, basePtr, (int) heap[basePtr + 9],
                                (int) heap[basePtr + 10]);
                        break;
                    case 0x02:
                    case 0x03:
                        Util.moveSpriteTo(5, basePtr, (int) heap[basePtr + 9],
                                (int) heap[basePtr + 10]);
                        if (heap[basePtr + 11] != -32768) {
                            TextRenderer.setMode(0);
                            createNumberSprite((int) heap[basePtr + 11], (int) heap[basePtr + 9],
                                    (int) heap[basePtr + 10] - 6);
                        }
                        break;
                }
                // Graphic 6 is drawn 22 pixels below every slot; state 3, set in state 9, leaves
                // out the slot's own graphic at +12.
                Background.draw(5, 6, heap[basePtr + 9],
                        heap[(basePtr + 10)] + 22);
                if (heap[basePtr + 8] != 3) {
                    Background.draw(5, (int) heap[(basePtr + 12)], heap[basePtr + 9],
                            heap[basePtr + 10] + 22);
                }
                return;
            case 35:
                // Graphic 17 at (130, 243) appears while field +10 is 1, set in state 9 and
                // cleared in state 10, and only when +6 is below 3 or the alternate layout is in
                // use.
                if (heap[basePtr + 10] == 1
                        && (heap[basePtr + 6] < 3 || useAltLayout)) {
                    Background.draw(5, 17, 130, 243);
                }
                Util.moveSpriteTo(5, basePtr, (int) heap[(basePtr + 8)],
                        (int) heap[(basePtr + 9)]);
                return;
            case 36:
                Util.moveSpriteTo(5, basePtr, (int) heap[(basePtr + 8)],
                        (int) heap[(basePtr + 9)]);
                TextRenderer.setMode(0);
                createNumberSprite((int) heap[basePtr + 10], (int) heap[basePtr + 8],
                        (int) heap[(basePtr + 9)] - 6);
                return;
            default:
                return;
        }
    }

    /** Per-frame draw: the object list, the clip, and the sequencer
     *  overlay while it runs. */
    public static void updateFrame() {
        GameState.drawObjectList();

        applyClip();

        if (transitionPending && Sequencer.running) {
            Sequencer.drawCountdown();
        }
    }

    /* Updating the individual game objects */
    public static void updateObject(int object) {
        // Objects 34..36 are handled here; all others go to GameState.
        switch (object & 0x1fff) {
            case 34:
                switch (heap[basePtr + 8]) {
                    case 0x01:
                        // A slot in state 1 animates until updateSprite returns false, then moves
                        // to state 2 so its number is drawn.
                        if (!Util.updateSprite(5, basePtr, false)) {
                            heap[basePtr + 8] = 2;
                        }
                        expandClip(basePtr);
                        break;
                }
                return;
            case 35:
                // The type-35 object animates only in the alternate layout; otherwise state 10
                // drives its sprite.
                if (useAltLayout) {
                    Util.updateSprite(5, basePtr, true);
                    expandClip(basePtr);
                }
                return;
            case 36:
                return;
            default:
                GameState.updateObject(object);
                return;
        }
    }

    /** Advances the level screen: reads the player's digits, checks the
     *  answer, and moves to the next round or to the result screen. */
    public static void updateState() {
        // Leaving with the back key writes flag 188 when transitionPending was set and clears the
        // keys so the popped-to state does not see the press; updateObjects is skipped this frame.
        if (Input.isPressed(1 << 16)
                && SceneBuilder.getFirstValue() == 90) {
            System.out.println("Back from Creature: state = " + subState + "  nextState = "
                    + nextState);
            if (transitionPending) {
                transitionPending = false;
                SaveStore.setFlag(screenId, 188, 1);
            }
            GameMain.popState();
            Input.keys = 0;
            return;
        }
        switch (subState) {
            case 0:
                setAlive(panelHandle);
                // State 1 on the answer slot starts its animation in updateObject.
                heap[(listOffset + 8)] = 1;
                subState = 1;
                break;

            // Reads a digit; two-digit answers take two key presses
            case 1:
                if (!Input.isPressed(1023)) {
                    break;
                }
                // Key bit 1 is ignored while the answer slot is empty.
                if (Input.isPressed(1)
                        && heap[(listOffset + 11)] == -32768) {
                    return;
                }
                int i = Input.pressedDigit();
                boolean flag = false;
                // Two-digit answers: the first digit is kept, and play waits only if it matches
                // the tens digit. With target 42, pressing 4 then 2 builds 4 * 10 + 2 = 42;
                // pressing 3 first is marked wrong at once.
                if (targetValue > 9) {
                    if (heap[(listOffset + 11)] == -32768) {
                        heap[(listOffset + 11)] = (short) i;
                        expandClip(listOffset);
                        Input.keys = 0;
                        if (targetValue / 10 == i) {
                            return;
                        }
                    } else {
                        heap[(listOffset + 11)] *= 10;
                        heap[(listOffset + 11)] += i;
                        expandClip(listOffset);
                        flag = targetValue
                                == heap[(listOffset + 11)];
                    }
                } else {
                    heap[(listOffset + 11)] = (short) i;
                    expandClip(listOffset);
                    flag = targetValue
                            == heap[(listOffset + 11)];
                }
                // Correct: state 9 reveals both slots starting from heap[54]. Wrong: state 12
                // follows after 1000 ms and records rank 5.
                if (flag) {
                    GameMain.worldView.playSound(8, false);
                    SceneBuilder.applyChange(panelHandle, 0);
                    subState = 9;
                    slotCursor = heap[54];
                    EffectFactory.spawn(6, 1235,
                            heap[slotCursor + 9],
                            heap[slotCursor + 10] + 22, 8, 400);
                } else {
                    SceneBuilder.applyChange(panelHandle, -1);
                    scheduleState(1000, 12);
                    GameMain.worldView.playSound(1, false);
                    GameMain.worldView.vibrate(300);
                }
                Input.keys = 0;
                break;
            default:
                break;

            case 3:
                // The intro ends on one of the keys in mask 49184, or at once while
                // transitionPending is set.
                if (Input.isPressed(49184) || transitionPending) {
                    subState = 0;
                    disable((int) titleHandle);
                    Input.keys = 0;
                }
                break;

            case 4:
                timer -= GameMain.frameTime;
                if (timer < 0) {
                    subState = nextState;
                }
                break;
            case 5:
                GameMain.popState();
                break;

            case 6:
                if (Input.isPressed(49184)) {
                    int i3;
                    // handleTurn returning 1 closes the screen and 2 replays the same level; any
                    // other value keeps the menu open.
                    if ((i3 = SceneBuilder.handleTurn(resultHandle)) == 1) {
                        subState = 5;
                    } else if (i3 == 2) {
                        enterLevel(savedSelection);
                    }
                    Input.keys = 0;
                }
                if (Input.isPressed(1 << 16)) {
                    SceneBuilder.handleSelect(resultHandle);
                    Input.keys = 0;
                }
                break;

            case 7:
                SceneBuilder.setBounds((int) resultHandle, progress - baseX, baseX);
                disable((int) menuHandle);
                enableRedraw(resultHandle);
                expandClip(resultHandle);
                subState = 6;
                Input.keys = 0;
                break;

            case 8:
                if (SpriteLayout.isOffscreen(menuHandle)) {
                    // j4 is the number of rounds still to play. With totalWeight 4 the counter
                    // reads 4 after round 1, giving j4 = 3, and reaching 0 after round 4 opens the
                    // results.
                    short i4 = heap[57];
                    int j4 = countTable[i4] - 1;
                    if (j4 == 0) {
                        scheduleState(1000, 7);
                    } else {
                        // Halfway, j4 = totalWeight >> 1, for example after round 2 of 4, a points
                        // panel showing rankSum / (j4 + 1) appears for 1800 ms; transitionPending
                        // skips it.
                        if (j4 == totalWeight >> 1
                                && !transitionPending) {
                            short neogeoTotalTimer = (short) (SaveStore.rankSum / (j4 + 1));
                            Input.keys = 0;
                            timer = 1800;
                            subState = 11;
                            disable((int) menuHandle);
                            openMenu(pointsHandle, neogeoTotalTimer);
                        } else {
                            scheduleState(1000, 13);
                        }
                    }
                }
                break;

            case 9:
                // Once both slots, 13 entries apart, have been revealed, the selected object is
                // flagged and state 10 waits 1000 ms.
                if (slotCursor >= heap[54] + 26) {
                    if (!useAltLayout) {
                        Util.setSpriteTarget(5, selectedOffset, 1, 0);
                    }
                    heap[selectedOffset + 10] = 1;
                    expandClip(selectedOffset);
                    EffectFactory.spawn(6, 1235, 130, 243,
                            8, 400);
                    subState = 10;
                    timer = 1000;
                    break;
                }
                // State 3 drops the slot's +12 graphic; the next slot follows 250 ms later through
                // state 4.
                heap[slotCursor + 8] = 3;
                expandClip(slotCursor);
                EffectFactory.spawn(6, 1235,
                        heap[slotCursor + 9],
                        heap[slotCursor + 10] + 22, 8, 400);
                slotCursor += 13;
                scheduleState(250, 9);
                break;

            case 10:
                // Waits for the timer and, in the normal layout, for the selected sprite to stop.
                // The rank comes from moveDist + cacheTick, which startRound resets to zero each
                // round.
                if ((useAltLayout || !Util.updateSprite(5, selectedOffset, false)) && timer < 0) {
                    heap[selectedOffset + 10] = 0;
                    short i1 = pickStepIndex(moveDist + cacheTick);

                    if (!transitionPending) {
                        SaveStore.addResult(i1);
                    }
                    animateHandle(i1);
                    SceneBuilder.drawItem(cursorHandle, 98);
                    subState = 8;
                }
                timer -= GameMain.frameTime;
                expandClip(selectedOffset);
                break;

            case 11:
                timer -= GameMain.frameTime;
                if (timer < 0 || Input.isPressed(16384)) {
                    // startRound sets subState to 0, which ends this wait.
                    startRound();
                }
                break;

            case 12:
                // A wrong answer records rank 5, the highest value pickStepIndex returns; as in
                // state 10, nothing is saved while transitionPending is set.
                if (!transitionPending) {
                    SaveStore.addResult(5);
                }

                animateHandle(5);
                SceneBuilder.drawItem(cursorHandle, 98);
                subState = 8;
                break;

            case 13:
                startRound();
                break;
        }
        // Runs after every sub-state except the early returns above, so objects keep animating
        // while timers count down.
        updateObjects();
    }

}
