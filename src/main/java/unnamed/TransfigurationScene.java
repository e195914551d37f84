/*
 * Runs a shape puzzle in which seven pieces are moved and turned in 45-degree steps until their
 * triangles cover a target outline. loadLevel copies the level stream into GameState.bytes and
 * records section offsets in GameState.vars. playTurn draws the layouts of one turn, and
 * layoutBoard builds the target and piece records, 16 shorts each, plus marker, hint and overlay
 * records, on the GameState.vars stack. tick moves a subState machine through intro, cut
 * animation, play, hints and results, while onSpriteUpdate handles each record type's input and
 * paint draws cuts on top. Piece geometry is stored relative to each piece's x, y and is rebuilt
 * from level data whenever a piece turns.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Shape puzzle scene: pieces are moved and rotated until they cover the target outline.
 */
public class TransfigurationScene extends GameState {
    private static int elapsed;

    /**
     * Number of option lists in the last loaded level; loadLevel uses it as the bound of the loop
     * that copies them.
     */
    private static int count;

    public static void syncTimer(int timeStep) {
        TransfigurationScene.elapsed = TransfigurationScene.elapsed;
    }

    /**
     * Reads one level through Util into GameState.bytes from offset 45 in five sections: triangle
     * groups, outline groups, layouts, option lists and turns. Each section starts with a count
     * byte and its entries lie back to back, so later code reaches entry n by hopping over earlier
     * entries by their length bytes. Section starts go to vars[89], vars[90], a pointer table
     * found through vars[88], vars[91] and vars[71], and vars[45] ends up at the first unused
     * byte. The sections must be read in this order because each is written where the previous one
     * stopped.
     */
    public static void loadLevel() throws IOException {
        // The leading short only advances the stream; its value is not kept.
        Util.readShort();
        int zero = 0;
        // vars[89] is the offset of the triangle section's count byte; buildShape starts its walk
        // at vars[89] + 1.
        GameState.vars[89] = 45;

        byte[] data = GameState.bytes;
        short sp = 46;
        // The count lands at byte 45 and groups start at 46. A group is an id byte, a triangle
        // count n and n triangles of three x, y shorts, which is n * 6 << 1 = 12n bytes; a group
        // of 2 triangles takes 2 + 24 = 26 bytes.
        byte groupCount = data[45] = (byte) Util.readUnsignedByte();

        for (int g = 0; g < groupCount; g++) {
            byte[] data1 = GameState.bytes;
            short pos1 = (short) (sp + 1);
            data1[sp] = (byte) Util.readUnsignedByte();

            byte[] data2 = GameState.bytes;
            short pos2 = (short) (pos1 + 1);
            byte kind = data2[pos1] = (byte) Util.readUnsignedByte();
            // The value returned by Util.readBytes is used as the write position of the next
            // group, just past the bytes it copied.
            sp = Util.readBytes(GameState.bytes, pos2, kind * 6 << 1);
        }

        // vars[90] is the offset of the outline section's count byte, which buildOutline starts
        // from.
        GameState.vars[90] = sp;

        byte[] data3 = GameState.bytes;
        short sp3 = (short) (sp + 1);
        // Outline groups have the same shape: id byte, point count n, then n points of two shorts,
        // n << 1 << 1 = 4n bytes. Group k, counting from 1, serves piece kind k in both this
        // section and the triangle section.
        byte shapeCount = data3[sp] = (byte) Util.readUnsignedByte();

        for (int s = 0; s < shapeCount; s++) {
            byte[] data4 = GameState.bytes;
            short pos3 = (short) (sp3 + 1);
            data4[sp3] = (byte) Util.readUnsignedByte();
            byte[] data5 = GameState.bytes;
            short pos4 = (short) (pos3 + 1);
            byte kind2 = data5[pos3] = (byte) Util.readUnsignedByte();
            sp3 = Util.readBytes(GameState.bytes, pos4, kind2 << 1 << 1);
        }
        // Layout offsets are kept in GameState.vars from slot 93 on: vars[93] holds the offset of
        // the layout count byte and each following slot the offset of one layout, so layout i is
        // found at vars[vars[88] + 1 + i].
        GameState.basePtr = 93;
        GameState.vars[88] = GameState.basePtr;

        byte announceCount = (byte) Util.readUnsignedByte();

        GameState.vars[GameState.basePtr++] = sp3;

        byte[] data6 = GameState.bytes;
        short sp6 = (short) (sp3 + 1);
        data6[sp3] = announceCount;

        // A layout holds five bytes (a base value read by sumUpTo, a key byte, a tile byte, a
        // solution count s, an outline point count p), then p points of 4 bytes and s solutions of
        // seven x, y, frame shorts, 42 bytes each. With p = 6 and s = 2 it takes 5 + 24 + 84 = 113
        // bytes.
        for (int a = 0; a < announceCount; a++) {
            GameState.vars[GameState.basePtr++] = sp6;
            byte[] data7 = GameState.bytes;
            short pos5 = (short) (sp6 + 1);
            data7[sp6] = (byte) Util.readUnsignedByte();
            byte[] data8 = GameState.bytes;
            short pos6 = (short) (pos5 + 1);
            data8[pos5] = (byte) Util.readUnsignedByte();
            byte[] data9 = GameState.bytes;
            short pos7 = (short) (pos6 + 1);
            data9[pos6] = (byte) Util.readUnsignedByte();
            byte[] data10 = GameState.bytes;
            short pos8 = (short) (pos7 + 1);
            byte valueCount = data10[pos7] = (byte) Util.readUnsignedByte();
            byte pointCount = (byte) Util.readUnsignedByte();
            byte[] data11 = GameState.bytes;
            short pos9 = (short) (pos8 + 1);
            data11[pos8] = pointCount;
            sp6 = Util.readBytes(GameState.bytes, pos9, pointCount << 1 << 1);
            // Each solution is copied as seven 6-byte records, one x, y, frame triple for each
            // piece in slot order 1 to 7.
            for (int v = 0; v < valueCount * 7; v++) {
                sp6 = Util.readBytes(GameState.bytes, sp6, 6);
            }
        }

        // Option lists follow, each a length byte and that many layout indexes; vars[91] marks the
        // first. playTurn draws the layouts of a turn's row r from list r.
        TransfigurationScene.count = Util.readUnsignedByte();
        GameState.vars[91] = sp6;

        for (int c = 0; c < TransfigurationScene.count; c++) {
            byte[] data12 = GameState.bytes;
            short pos10 = (short) (sp6 + 1);
            byte len = data12[sp6] = (byte) Util.readUnsignedByte();
            sp6 = Util.readBytes(GameState.bytes, pos10, len);
        }

        // Turns: vars[53] is the turn count and vars[71] the offset of the first turn. A turn is a
        // length byte and that many bytes, namely a row count and one amount per row, the number
        // of layouts drawn from the matching option list.
        short turnCount = GameState.vars[53] = (short) Util.readUnsignedByte();
        GameState.vars[71] = sp6;

        for (int c = 0; c < turnCount; c++) {
            int len = Util.readUnsignedByte();
            byte[] data13 = GameState.bytes;
            short pos11 = (short) (sp6 + 1);
            data13[sp6] = (byte) len;
            sp6 = Util.readBytes(GameState.bytes, pos11, len);
        }
        // vars[45] is the end of the level bytes; vars[46] and vars[92] both point at the first
        // free GameState.vars slot after the layout pointer table, where playTurn stores its
        // picks.
        GameState.vars[45] = sp6;
        GameState.vars[46] = GameState.basePtr;
        GameState.vars[92] = GameState.basePtr;
    }

    /**
     * Starts turn turnIndex: draws layouts for every row into the slots after vars[92], keeps
     * their number in vars[72] (still to build) and vars[vars[92]] (total), computes thresholds
     * and builds the first board. Returns false without building a board when the turn yields no
     * layouts. Transition mode is on when SaveStore.readCount(1, 188) is 0 or gameMode is 4, and
     * off when gameMode is 2; with it, picks are fixed and the title menu is not shown.
     */
    public static boolean playTurn(int turnIndex) {
        // Slot vars[92] itself is kept for the total count written after the loop, so picks start
        // one slot later.
        GameState.basePtr = (short) (GameState.vars[92] + 1);
        GameState.objectCount = 0;
        int startIdx = GameState.vars[71];
        GameState.vars[72] = 0;
        GameState.savedSelection = (byte) turnIndex;
        GameState.screenId = 1;
        GameState.transitionPending = SaveStore.readCount(1, 188) == 0;
        if (GameState.gameMode == 4) {
            GameState.transitionPending = true;
        } else if (GameState.gameMode == 2) {
            GameState.transitionPending = false;
        }
        // Turns differ in length, so turn turnIndex is found by hopping over each earlier turn by
        // its length byte; turn 2 costs two hops.
        for (int t = 0; t < turnIndex; t++) {
            byte skip = GameState.bytes[startIdx++];
            startIdx += skip;
        }
        int row = 0;
        byte rows = GameState.bytes[startIdx++];
        for (int r = 0; r < rows; r++) {
            byte amount = GameState.bytes[startIdx + r];
            GameState.vars[72] += amount;
            // Option list r is located the same way, hopping over r earlier lists from vars[91];
            // the separate row counter always equals r.
            int options = GameState.vars[91];
            for (int k = 0; k < row; k++) {
                options += GameState.bytes[options];
                options++;
            }
            Util.useMainRandom();
            // The list's length byte seeds Util's bit set, and options then points at the list's
            // first layout index.
            Util.initBitSet(GameState.bytes[options++]);
            for (int k = 0; k < amount; k++) {
                int base = GameState.vars[88] + 1;
                // In transition mode every pick of the row takes the list's first index; otherwise
                // Util.nextFreeBit supplies the position inside the list. The index becomes a
                // layout offset through the pointer table at vars[88] + 1.
                if (GameState.transitionPending) {
                    GameState.vars[GameState.basePtr] = GameState.vars[base + GameState.bytes[options]];
                } else {
                    GameState.vars[GameState.basePtr] = GameState.vars[base + GameState.bytes[options + Util.nextFreeBit()]];
                }
                GameState.basePtr++;
            }
            row++;
        }
        // Rows with amounts 2 and 1 leave vars[72] at 3, so the total slot reads 3 and the three
        // picks sit in the slots after it.
        GameState.vars[GameState.vars[92]] = GameState.vars[72];
        // vars[46] now marks the free space past the picks; layoutBoard allocates its records from
        // there.
        GameState.vars[46] = GameState.basePtr;
        GameState.progress = 0;
        Util.useEffectRandom();
        Effects.clearEffects();
        Effects.initEffects();
        GameState.vars[70] = -1;
        // vars[47] to vars[52] receive, for levels 0 to 5, ten times the sum of sumUpTo(level,
        // layout) over every picked layout. The * 1000 and / 1000 cancel, so two layouts with base
        // bytes 20 and 30 give level 1 a value of (24 + 34) * 10 = 580.
        for (int level = 0; level <= 5; level++) {
            short[] vars = GameState.vars;
            int target = level + 47;
            int entry = 1;
            int cursor = GameState.vars[71];
            for (int t = 0; t < GameState.savedSelection; t++) {
                byte skip2 = GameState.bytes[cursor++];
                cursor += skip2;
            }
            byte rows2 = GameState.bytes[cursor++];
            int total = 0;
            for (int r = 0; r < rows2; r++) {
                byte amount2 = GameState.bytes[cursor + r];
                for (int k = 0; k < amount2; k++) {
                    total += sumUpTo(level, GameState.vars[GameState.vars[92] + entry]) * 1000;
                    entry++;
                }
            }
            vars[target] = (short) (total / 1000 * 10);
        }
        // Outside transition mode the title menu is shown and tick state 0 waits for a key; in
        // transition mode state 0 moves on by itself.
        if (hasPuzzlesLeft()) {
            layoutBoard();
            if (!GameState.transitionPending) {
                GameState.showMenu(GameState.titleHandle);
            }
            GameState.subState = 0;
            GameState.disable(GameState.vars[62]);
            GameState.disable(GameState.cursorHandle);
            if (GameState.transitionPending) {
                Sequencer.seekSection(0);
            }
            return true;
        }
        return false;
    }

    /**
     * vars[72] counts layouts of the turn not yet built; layoutBoard lowers it, so it reaches 0
     * after the last one.
     */
    private static boolean hasPuzzlesLeft() {
        if (GameState.vars[72] <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Builds the board for the next layout of the turn: picks the layout, allocates the target and
     * seven piece records plus the overlay, marker and hint records, fills their geometry, places
     * pieces in the start picture and primes the state tick uses from state 1 on. Records are
     * allocated from vars[46] in a fixed order, so the offsets stored in vars[55] to vars[68],
     * vars[84] and vars[86] are replaced on the next call.
     */
    private static void layoutBoard() {
        GameState.basePtr = GameState.vars[46];
        GameState.objectCount = 0;
        short rootSlot = GameState.vars[92];
        Util.useMainRandom();
        short total;
        // Picks are used in order: with 3 picks and vars[72] still 3, offset is 3 - 3 + 1 = 1 and
        // the first pick is taken; with 1 left, offset 3 takes the last.
        int offset = (total = GameState.vars[rootSlot]) - GameState.vars[72] + 1;
        short chosen = GameState.vars[rootSlot + offset];
        GameState.vars[69] = chosen;
        // The chosen layout's key byte is compared with the tile byte of every layout. vars[69]
        // ends as a matching layout, or the chosen one if none matches, and its outline and first
        // solution form the start picture the pieces begin in.
        byte matchKey = GameState.bytes[chosen + 1];
        byte firstTile = GameState.bytes[chosen + 2];
        int candidate = GameState.vars[88] + 1;
        byte candidateCount = GameState.bytes[GameState.vars[GameState.vars[88]]];
        for (int k = 0; k < candidateCount; k++) {
            if (matchKey == GameState.bytes[GameState.vars[candidate++] + 2]) {
                GameState.vars[69] = GameState.vars[candidate - 1];
                // randomBelow(7) % (candidateCount - k) == 0 stops at a match with a chance that
                // rises as fewer candidates remain; at k = candidateCount - 1 the modulus is 1 and
                // it always stops. In transition mode the first match is kept.
                if (Util.randomBelow(7) % (candidateCount - k) == 0 || GameState.transitionPending) {
                    break;
                }
            }
        }
        // vars[70] is the layout the player has to solve; vars[69] only supplies the start
        // picture.
        GameState.vars[70] = chosen;
        Util.useEffectRandom();
        Util.graphics = GameState.backdropGraphics;
        byte secondTile = GameState.bytes[GameState.vars[69] + 2];
        // The backdrop is reset to tile 0 of sheet 9 while the board is built; state 3 later draws
        // the start picture's tile over it.
        Background.drawTile(9, 0, 120, 160);
        Util.graphics = null;
        GameState.allocateBlank();
        // vars[55] is the target record and the seven pieces follow in 16-short steps, so piece i
        // sits at vars[55] + 16 * i. The kind order 0, 1, 1, 2, 3, 3, 4, 5 is what pairedSlot and
        // sameOrientation rely on when they work by slot number.
        short firstSlot = GameState.vars[55] = GameState.basePtr;
        addPiece((short) 0);
        addPiece((short) 1);
        addPiece((short) 1);
        addPiece((short) 2);
        addPiece((short) 3);
        addPiece((short) 3);
        addPiece((short) 4);
        addPiece((short) 5);

        short[] vars = GameState.vars;
        Image backdrop = GameState.backdrop;
        int centerY = 160;
        int centerX = 120;
        int height = 280;
        int width = 176;
        Image image = backdrop;
        // Masked with 0x1fff, the type -32724 gives 44, the onSpriteUpdate case that fades this
        // overlay; -32726, -32725 and -32727 likewise give 42, 43 and 41.
        GameState.vars[GameState.basePtr + 4] = -32724;
        // The overlay is a 176 by 280 area centred on (120, 160), so setRect stores its top-left
        // corner (32, 20) and its size in the record.
        Overlay.centerX = centerX;
        Overlay.centerY = centerY;
        // timer is the starting radius of the fading diamond in case 44, and dirty false means the
        // fade is not finished.
        Overlay.timer = 24;
        Overlay.width = width;
        Overlay.height = height;
        Overlay.dirty = false;
        Overlay.captureImage(image);
        Util.setRect(GameState.vars, GameState.basePtr, Overlay.centerX - (Overlay.width >> 1), Overlay.centerY
                - (Overlay.height >> 1), Overlay.width, Overlay.height);
        vars[56] = GameState.allocate((short) 5);
        // The marker record, 6 shorts, keeps the selected piece's slot in field 5; -1 means none,
        // which case 42 skips since it acts only on values above 0. vars[42] receives 6, the
        // record's length.
        GameState.vars[57] = GameState.basePtr;
        GameState.vars[42] = 6;
        GameState.vars[GameState.basePtr + 5] = -1;
        GameState.vars[GameState.basePtr + 4] = -32726;
        GameState.basePtr += 6;
        GameState.objectCount++;
        // The hint record, 9 shorts, gets the suggested slot in field 5 and the target x, y, frame
        // in fields 6 to 8 from findHint; vars[43] receives its length 9.
        GameState.vars[58] = GameState.basePtr;
        GameState.vars[43] = 9;
        GameState.vars[GameState.basePtr + 5] = -1;
        GameState.vars[GameState.basePtr + 4] = -32725;
        GameState.vars[GameState.basePtr + 6] = 0;
        GameState.vars[GameState.basePtr + 7] = 0;
        GameState.vars[GameState.basePtr + 8] = 0;
        GameState.basePtr += 9;
        GameState.objectCount++;

        GameState.vars[59] = Panels.createSpriteFor(12, 5, 0, false, 120, 160);
        // moveDist and cacheTick restart at 0 for each layout; their sum is the score rankFor and
        // state 11 compare with the thresholds.
        GameState.moveDist = 0;
        GameState.cacheTick = 0;
        Background.drawTileInto(9, firstTile, 0, 0, Util.rectA);
        Background.drawTileInto(9, secondTile, 0, 0, Util.rectB);
        int gap;
        // gap is the sum of the two tiles' half widths, raised to at least 240 so the first tile
        // starts well left of the second: halves of 70 and 80 give 150, raised to 240, and the
        // first tile starts at x = -120.
        if ((gap = (Util.rectA[2] - Util.rectA[0] >> 1) + (Util.rectB[2] - Util.rectB[0] >> 1)) < 240) {
            gap = 240;
        }
        GameState.vars[61] = Panels.spawnObject(9, -32768, firstTile, 120 - gap, 160);
        GameState.vars[60] = Panels.spawnObject(9, -32768, secondTile, 120, 160);
        GameState.cursorHandle = SceneBuilder.createPanel(98, 90);
        GameState.vars[63] = SceneBuilder.createTile(113, 0, 88, 87);

        GameState.vars[82] = 1;
        // The result screen receives the chosen layout's six thresholds, each sumUpTo * 10; a base
        // byte of 20 gives 200, 240, 300, 380, 480 and 600.
        GameState.buildResultScreen(sumUpTo(0, GameState.vars[70]) * 10, sumUpTo(1, GameState.vars[70]) * 10,
                sumUpTo(2, GameState.vars[70]) * 10, sumUpTo(3, GameState.vars[70]) * 10,
                sumUpTo(4, GameState.vars[70]) * 10, sumUpTo(5, GameState.vars[70]) * 10, 56);
        GameState.vars[62] = SceneBuilder.createHeader();
        SceneBuilder.drawButtonPanel(GameState.vars[62], 196, 97);

        if (GameState.transitionPending) {
            Sequencer.setupItems();
        }
        // Each buildOutline and buildShape call appends to the stack in slot order, so the
        // target's reserved areas come first; vars[64] and vars[65] mark where the outlines and
        // the triangles begin.
        GameState.vars[64] = GameState.basePtr;
        buildOutline((short) 0, firstSlot);
        buildOutline((short) 1, firstSlot + 16);
        buildOutline((short) 1, firstSlot + 32);
        buildOutline((short) 2, firstSlot + 48);
        buildOutline((short) 3, firstSlot + 64);
        buildOutline((short) 3, firstSlot + 80);
        buildOutline((short) 4, firstSlot + 96);
        buildOutline((short) 5, firstSlot + 112);
        GameState.vars[65] = GameState.basePtr;
        buildShape((short) 0, firstSlot);
        buildShape((short) 1, firstSlot + 16);
        buildShape((short) 1, firstSlot + 32);
        buildShape((short) 2, firstSlot + 48);
        buildShape((short) 3, firstSlot + 64);
        buildShape((short) 3, firstSlot + 80);
        buildShape((short) 4, firstSlot + 96);
        buildShape((short) 5, firstSlot + 112);

        // The start picture's first solution follows the five header bytes and 4 bytes per outline
        // point; the point count is the byte at vars[69] + 4.
        int cursor = GameState.vars[69];
        int piece = GameState.vars[55] + 16;
        cursor += 4;
        byte skipCount = GameState.bytes[cursor++];
        for (int k = 0; k < skipCount; k++) {
            cursor += 4;
        }
        for (int k = 1; k <= 7; k++) {
            GameState.vars[piece + 6] = readShort(cursor);
            cursor += 2;
            GameState.vars[piece + 7] = readShort(cursor);
            cursor += 2;
            short target = readShort(cursor);
            cursor += 2;
            // Pieces leave addPiece at frame 0, so this turns each forward until the solution
            // frame is reached; every cycleFrame call rebuilds geometry from level data, so the
            // result depends only on the final frame.
            while (GameState.vars[piece + 8] != target) {
                cycleFrame(piece, 1);
            }

            updateBounds(piece);
            piece += 16;
        }
        // The target's outline and triangles come from the start picture for now; state 8 rebuilds
        // them from vars[70].
        loadTarget(GameState.vars[69]);

        // vars[66] is 32 flags, one per target triangle, that isSolved uses to mark coverage.
        GameState.vars[66] = GameState.basePtr;

        GameState.basePtr += 32;
        // vars[67] keeps each piece's start x, y, frame, 21 shorts, so state 7 knows where each
        // journey begins.
        GameState.vars[67] = GameState.basePtr;
        int saved = GameState.vars[55] + 16;
        for (int k = 1; k <= 7; k++) {
            GameState.vars[GameState.basePtr++] = GameState.vars[saved + 6];
            GameState.vars[GameState.basePtr++] = GameState.vars[saved + 7];
            GameState.vars[GameState.basePtr++] = GameState.vars[saved + 8];
            saved += 16;
        }
        // vars[68] holds the scatter places for state 7: a fixed x, y per piece and the start
        // frame plus 2, capped at 7, so frame 3 becomes 5 and frame 6 becomes 7.
        GameState.vars[68] = GameState.basePtr;
        int start = GameState.vars[55] + 16;
        GameState.vars[GameState.basePtr++] = -362;
        GameState.vars[GameState.basePtr++] = -680;
        GameState.vars[GameState.basePtr] = (short) (GameState.vars[start + 8] + 2);
        if (GameState.vars[GameState.basePtr] > 7) {
            GameState.vars[GameState.basePtr] = 7;
        }
        GameState.basePtr++;
        start += 16;
        GameState.vars[GameState.basePtr++] = 126;
        GameState.vars[GameState.basePtr++] = -780;
        GameState.vars[GameState.basePtr] = (short) (GameState.vars[start + 8] + 2);
        if (GameState.vars[GameState.basePtr] > 7) {
            GameState.vars[GameState.basePtr] = 7;
        }
        GameState.basePtr++;
        start += 16;
        GameState.vars[GameState.basePtr++] = 672;
        GameState.vars[GameState.basePtr++] = -578;
        GameState.vars[GameState.basePtr] = (short) (GameState.vars[start + 8] + 2);
        if (GameState.vars[GameState.basePtr] > 7) {
            GameState.vars[GameState.basePtr] = 7;
        }
        GameState.basePtr++;
        start += 16;
        GameState.vars[GameState.basePtr++] = -378;
        GameState.vars[GameState.basePtr++] = 720;
        GameState.vars[GameState.basePtr] = (short) (GameState.vars[start + 8] + 2);
        if (GameState.vars[GameState.basePtr] > 7) {
            GameState.vars[GameState.basePtr] = 7;
        }
        GameState.basePtr++;
        start += 16;
        GameState.vars[GameState.basePtr++] = 294;
        GameState.vars[GameState.basePtr++] = 720;
        GameState.vars[GameState.basePtr] = (short) (GameState.vars[start + 8] + 2);
        if (GameState.vars[GameState.basePtr] > 7) {
            GameState.vars[GameState.basePtr] = 7;
        }
        GameState.basePtr++;
        start += 16;
        GameState.vars[GameState.basePtr++] = 714;
        GameState.vars[GameState.basePtr++] = 294;
        GameState.vars[GameState.basePtr] = (short) (GameState.vars[start + 8] + 2);
        if (GameState.vars[GameState.basePtr] > 7) {
            GameState.vars[GameState.basePtr] = 7;
        }
        GameState.basePtr++;
        start += 16;
        GameState.vars[GameState.basePtr++] = -680;
        GameState.vars[GameState.basePtr++] = 0;
        GameState.vars[GameState.basePtr] = (short) (GameState.vars[start + 8] + 2);
        if (GameState.vars[GameState.basePtr] > 7) {
            GameState.vars[GameState.basePtr] = 7;
        }
        GameState.basePtr++;
        // vars[73] is the cooldown for turn and selection keys, which act once it reaches 196;
        // vars[83] and vars[85] are the vertex and cut counts filled in state 4.
        GameState.vars[73] = 0;
        GameState.vars[74] = 0;
        GameState.vars[75] = 0;
        GameState.vars[83] = 0;
        GameState.vars[85] = 0;
        // The 96 shorts hold 48 vertices: the target outline's full 24 points plus the pieces' 3 +
        // 3 + 4 + 3 + 3 + 4 + 4 = 24, the most collectVertices can add. Cuts begin at vars[86], 6
        // shorts each.
        GameState.vars[84] = GameState.basePtr;
        GameState.basePtr += 96;
        GameState.vars[86] = GameState.basePtr;
        // basePtr goes back to vars[46], its value on entry, while the records built above stay
        // where they are.
        GameState.basePtr = GameState.vars[46];
        GameState.disable(GameState.vars[56]);
        GameState.disable(GameState.vars[57]);
        GameState.disable(GameState.vars[58]);
        GameState.disable(GameState.vars[59]);
        GameState.disable(GameState.panelHandle);
        GameState.showMenu(GameState.cursorHandle);
        GameState.disable(GameState.vars[63]);
        // State 1 starts with 2500 time units; tick subtracts Engine.frameTime on every call.
        GameState.timer = 2500;
        GameState.subState = 1;
        // All eight records are hidden here; state 4 shows them again.
        int slot = firstSlot;
        for (int k = 0; k <= 7; k++) {
            GameState.disable((short) slot);
            slot += 16;
        }
        // vars[87] becomes 1 once the mid-play points menu has opened for this layout, so state 11
        // opens it at most once.
        GameState.vars[87] = 0;
        GameState.redraw();
        // This layout is consumed, so the next call to hasPuzzlesLeft sees one fewer.
        GameState.vars[72]--;
    }

    /**
     * Appends one 16-short record at basePtr. Fields used in this file: 0 to 3 the screen box, 4
     * the type, 5 the kind, 6 and 7 the x, y origin in world units, 8 the frame 0 to 7, 9 the
     * outline point count, 10 the triangle count, 11 and 12 the outline and triangle offsets, 13
     * the selected flag, 14 a tick counter for turning, 15 the snapped flag. Kind 0, the target,
     * gets room for 24 points and 32 triangles.
     */
    private static void addPiece(short kind) {
        // vars[41] receives 16, the length of this record.
        GameState.vars[41] = 16;
        GameState.vars[GameState.basePtr + 5] = kind;
        GameState.vars[GameState.basePtr + 4] = -32727;
        GameState.vars[GameState.basePtr + 8] = 0;
        GameState.vars[GameState.basePtr + 14] = 0;
        GameState.vars[GameState.basePtr + 15] = 0;
        // The counts have to agree with the level data of each kind: kind 1 has 3 outline points
        // and 2 triangles, kind 2 has 4 and 4, kind 3 has 3 and 4, kinds 4 and 5 have 4 and 8.
        switch (kind) {
        case 0:
            GameState.vars[GameState.basePtr + 6] = 0;
            GameState.vars[GameState.basePtr + 7] = 0;
            GameState.vars[GameState.basePtr + 9] = 24;
            GameState.vars[GameState.basePtr + 10] = 32;
            GameState.vars[GameState.basePtr + 13] = 0;
            break;
        case 1:
            GameState.vars[GameState.basePtr + 6] = 0;
            GameState.vars[GameState.basePtr + 7] = 0;
            GameState.vars[GameState.basePtr + 9] = 3;
            GameState.vars[GameState.basePtr + 10] = 2;
            GameState.vars[GameState.basePtr + 13] = 0;
            break;
        case 2:
            GameState.vars[GameState.basePtr + 6] = 0;
            GameState.vars[GameState.basePtr + 7] = 0;
            GameState.vars[GameState.basePtr + 9] = 4;
            GameState.vars[GameState.basePtr + 10] = 4;
            GameState.vars[GameState.basePtr + 13] = 0;
            break;
        case 3:
            GameState.vars[GameState.basePtr + 6] = 0;
            GameState.vars[GameState.basePtr + 7] = 0;
            GameState.vars[GameState.basePtr + 9] = 3;
            GameState.vars[GameState.basePtr + 10] = 4;
            GameState.vars[GameState.basePtr + 13] = 0;
            break;
        case 4:
            GameState.vars[GameState.basePtr + 6] = 0;
            GameState.vars[GameState.basePtr + 7] = 0;
            GameState.vars[GameState.basePtr + 9] = 4;
            GameState.vars[GameState.basePtr + 10] = 8;
            GameState.vars[GameState.basePtr + 13] = 0;
            break;
        case 5:
            GameState.vars[GameState.basePtr + 6] = 0;
            GameState.vars[GameState.basePtr + 7] = 0;
            GameState.vars[GameState.basePtr + 9] = 4;
            GameState.vars[GameState.basePtr + 10] = 8;
            GameState.vars[GameState.basePtr + 13] = 0;
            break;
        default:
            break;
        }
        GameState.basePtr += 16;
        GameState.objectCount++;
    }

    // Copies the outline points of the given piece kind into the stack and stores their offset at slot + 11.
    private static void buildOutline(short kind, int slot) {
        GameState.vars[slot + 11] = GameState.basePtr;
        switch (kind) {
        case 0:
            // Kind 0 is the target; it only reserves space, 48 shorts, filled later by loadTarget.
            GameState.basePtr += 48;
            break;
        default:
            // Walks the outline section to group kind, hopping over each earlier group's id byte,
            // count byte and 4 bytes per point; kind 3 hops over groups 1 and 2.
            int cursor = GameState.vars[90] + 1;
            for (int k = 1; k < kind; k++) {
                cursor++;
                int skip = GameState.bytes[cursor++] << 1 << 1;
                cursor += skip;
            }
            cursor++;
            byte n = GameState.bytes[cursor++];
            int count = n << 1;
            for (int k = 0; k < count; k++) {
                GameState.vars[GameState.basePtr++] = readShort(cursor);
                cursor += 2;
            }
            break;
        }
        // updateBounds takes the point count from field 9, so it must already be set, as addPiece
        // does, before this call.
        updateBounds(slot);
    }

    // Copies the triangles of the given piece kind into the stack and stores their offset at slot + 12.
    private static void buildShape(short kind, int slot) {
        GameState.vars[slot + 12] = GameState.basePtr;
        switch (kind) {
        case 0:
            // The target reserves 192 shorts, room for 32 triangles of 6 shorts, filled by
            // loadTarget.
            GameState.basePtr += 192;
            return;
        default:
            // Same walk over the triangle section with 12 bytes per triangle; the n * 6 shorts
            // copied are n triangles of three x, y corners. Unlike buildOutline it leaves the box
            // alone.
            int cursor = GameState.vars[89] + 1;
            for (int k = 1; k < kind; k++) {
                cursor++;
                int skip = GameState.bytes[cursor++] * 6 << 1;
                cursor += skip;
            }
            cursor++;
            byte n = GameState.bytes[cursor++];
            int count = n * 6;
            for (int k = 0; k < count; k++) {
                GameState.vars[GameState.basePtr++] = readShort(cursor);
                cursor += 2;
            }
            return;
        }
    }

    /**
     * Shifts a piece by dx, dy world units while its origin is on screen: right only while its
     * screen x is below 240, left only while above 0, down while screen y is below 286, up while
     * above 0. The test uses the position before the move, so a 24-unit step, 2 pixels, can end
     * just past a limit. updateBounds keeps fields 0 to 3 current for overlaps and drawing.
     */
    private static void movePiece(int slot, short dx, short dy) {
        GameState.selectSprite(slot);
        short x = GameState.vars[slot + 6];
        short y = GameState.vars[slot + 7];
        // World to screen is x * 24 >> 8 + 120 and y * 24 >> 8 + 160, so world (256, -512) is
        // screen (144, 112); the same conversion recurs throughout.
        int px = x * 24 >> 8;
        px += 120;
        int py, qy = (py = y * 24 >> 8) + 160;
        if (dx > 0) {
            if (px < 240) {
                GameState.vars[slot + 6] += dx;
            }
        } else if (px > 0) {
            GameState.vars[slot + 6] += dx;
        }
        if (dy > 0) {
            if (qy < 286) {
                GameState.vars[slot + 7] += dy;
            }
        } else if (qy > 0) {
            GameState.vars[slot + 7] += dy;
        }
        updateBounds(slot);
    }

    // Rotates a piece by one of eight 45 degree steps, rebuilding its geometry from the level data.
    private static void cycleFrame(int slot, int dir) {
        // Every turn restarts the key cooldown, so the next turn waits for vars[73] to climb back
        // to 196.
        GameState.vars[73] = 0;
        // A negative slot means the record at basePtr, which onSpriteUpdate uses for the record
        // being updated.
        if (slot < 0) {
            slot = GameState.basePtr;
        }
        GameState.selectSprite(slot);
        short frame = GameState.vars[slot + 8];
        short next;
        // Frames wrap, so 7 + 1 gives 0 and 0 - 1 gives 7.
        if (dir > 0) {
            if ((next = (short) (frame + 1)) > 7) {
                next = 0;
            }
        } else if ((next = (short) (frame - 1)) < 0) {
            next = 7;
        }
        GameState.vars[slot + 8] = next;
        // basePtr is pointed at the piece's own areas so buildShape and buildOutline overwrite
        // them in place and store the same offsets again, then it is restored. Turning unrotated
        // data each time keeps rounding errors from piling up over many turns.
        short savedTop = GameState.basePtr;
        GameState.basePtr = GameState.vars[slot + 12];
        buildShape(GameState.vars[slot + 5], slot);
        GameState.basePtr = GameState.vars[slot + 11];
        buildOutline(GameState.vars[slot + 5], slot);
        GameState.basePtr = savedTop;
        // Frame 0 is the unrotated data just rebuilt, whose box buildOutline has already
        // refreshed.
        if (next == 0) {
            return;
        }
        short pointCount = GameState.vars[slot + 10];
        int cursor = GameState.vars[slot + 12];
        for (int k = 0; k < pointCount; k++) {
            short x1 = GameState.vars[cursor];
            short y1 = GameState.vars[cursor + 1];
            short x2 = GameState.vars[cursor + 2];
            short y2 = GameState.vars[cursor + 3];
            short x3 = GameState.vars[cursor + 4];
            short y3 = GameState.vars[cursor + 5];
            // Turns by next * 45 degrees in 16.16 fixed point: frame 2 maps (256, 0) to (0, 256)
            // and frame 1 maps it to (181, 181). With screen y growing downward this is a
            // clockwise turn.
            int rx1 = x1 * cosFixed(next) - y1 * sinFixed(next) >> 16;
            int ry1 = y1 * cosFixed(next) + x1 * sinFixed(next) >> 16;
            int nx1 = rx1, ny1 = ry1;
            int rx2 = x2 * cosFixed(next) - y2 * sinFixed(next) >> 16;
            int ry2 = y2 * cosFixed(next) + x2 * sinFixed(next) >> 16;
            int nx2 = rx2, ny2 = ry2;
            int rx3 = x3 * cosFixed(next) - y3 * sinFixed(next) >> 16;
            int ry3 = y3 * cosFixed(next) + x3 * sinFixed(next) >> 16;
            int nx3 = rx3, ny3 = ry3;
            int abs;
            // Corners closer than 16 units on an axis are made equal, so nearly axis-aligned
            // triangle edges left by the 45-degree rounding become exact; the six checks go round
            // the triangle's corners in turn.
            if ((abs = Math.abs(nx1 - nx3)) < 16) {
                nx1 = nx3;
            }
            int abs1;
            if ((abs1 = Math.abs(ny1 - ny3)) < 16) {
                ny1 = ny3;
            }
            int abs2;
            if ((abs2 = Math.abs(nx2 - nx1)) < 16) {
                nx2 = nx1;
            }
            int abs3;
            if ((abs3 = Math.abs(ny2 - ny1)) < 16) {
                ny2 = ny1;
            }
            int abs4;
            if ((abs4 = Math.abs(nx3 - nx2)) < 16) {
                nx3 = nx2;
            }
            int abs5;
            if ((abs5 = Math.abs(ny3 - ny2)) < 16) {
                ny3 = ny2;
            }
            GameState.vars[cursor] = (short) nx1;
            GameState.vars[cursor + 1] = (short) ny1;
            GameState.vars[cursor + 2] = (short) nx2;
            GameState.vars[cursor + 3] = (short) ny2;
            GameState.vars[cursor + 4] = (short) nx3;
            GameState.vars[cursor + 5] = (short) ny3;
            cursor += 6;
        }
        short pointCount2 = GameState.vars[slot + 9];
        int cursor2 = GameState.vars[slot + 11];
        // Outline points are turned the same way but without that snapping.
        for (int k = 0; k < pointCount2; k++) {
            short x = GameState.vars[cursor2];
            short y = GameState.vars[cursor2 + 1];
            int rx = x * cosFixed(next) - y * sinFixed(next) >> 16;
            int ry = y * cosFixed(next) + x * sinFixed(next) >> 16;
            GameState.vars[cursor2] = (short) rx;
            GameState.vars[cursor2 + 1] = (short) ry;
            cursor2 += 2;
        }
        updateBounds(slot);
    }

    /**
     * Moves selection from the selected piece (field 13 equal to 1) to the next piece in slot
     * order whose field 15 is 0, settling the old piece first, and writes the new slot into marker
     * field 5. If the walk comes back to the old piece, it stays selected. Setting vars[75] to 255
     * keeps the new piece from settling until it moves.
     */
    private static void selectNext(boolean force) {
        int slot = 1;
        for (; slot <= 7; slot++) {
            int cur = GameState.vars[55] + slot * 16;
            if (GameState.vars[cur + 13] != 1) {
                continue;
            }
            settle(cur, false);
            GameState.vars[cur + 13] = 0;
            int next = cur;
            int nextSlot = slot;
            if (slot < 7) {
                next += 16;
                nextSlot++;
            } else {
                next = GameState.vars[55] + 16;
                nextSlot = 0;
            }
            for (; next != cur && GameState.vars[next + 15] != 0;) {
                if (nextSlot < 7) {
                    next += 16;
                    nextSlot++;
                } else {
                    next = GameState.vars[55] + 16;
                    nextSlot = 0;
                }
            }
            GameState.vars[next + 13] = 1;
            GameState.vars[GameState.vars[57] + 5] = (short) next;
            break;
        }
        GameState.vars[74] = 0;
        GameState.vars[75] = 255;
    }

    /**
     * Backward twin of selectNext, wrapping from slot 1 to slot 7 at vars[55] + 112, and settling
     * the old piece only when force is set. settle calls it with false right after a snap, since
     * that piece has just been settled.
     */
    private static void selectPrev(boolean force) {
        int slot = 1;
        for (; slot <= 7; slot++) {
            int cur = GameState.vars[55] + slot * 16;
            if (GameState.vars[cur + 13] != 1) {
                continue;
            }
            if (force) {
                settle(cur, false);
            }
            GameState.vars[cur + 13] = 0;
            int next = cur;
            int nextSlot = slot;
            if (slot > 1) {
                next -= 16;
                nextSlot--;
            } else {
                next = GameState.vars[55] + 112;
                nextSlot = 7;
            }
            for (; next != cur && GameState.vars[next + 15] != 0;) {
                if (nextSlot > 1) {
                    next -= 16;
                    nextSlot--;
                } else {
                    next = GameState.vars[55] + 112;
                    nextSlot = 7;
                }
            }
            GameState.vars[next + 13] = 1;
            GameState.vars[GameState.vars[57] + 5] = (short) next;

            break;
        }
        GameState.vars[74] = 0;
        GameState.vars[75] = 255;
    }

    /**
     * Draws one record's tile from sheet 13 at its screen origin. Without force the target (kind
     * 0), the selected piece and snapped pieces are skipped and tile (kind - 1) * 8 + frame is
     * used, 0 to 39 for kinds 1 to 5; with force the tile 40 further on is used and only the
     * target is skipped. Kind 3 at frame 2 gives tile 18, or 58 with force.
     */
    public static void drawPiece(int slot, boolean force) {
        if (slot < 0) {
            return;
        }
        if (GameState.vars[slot + 13] == 1 && !force) {
            return;
        }
        short kind;
        if ((kind = GameState.vars[slot + 5]) == 0) {
            return;
        }
        short frame = GameState.vars[slot + 8];
        if (!force) {
            if (GameState.vars[slot + 15] == 1) {
                return;
            }
            short x = GameState.vars[slot + 6];
            short y = GameState.vars[slot + 7];
            int px = x * 24 >> 8;
            px += 120;
            int py;
            int qy = (py = y * 24 >> 8) + 160;
            Background.drawTile(13, (kind - 1 << 3) + frame, px, qy);
            return;
        }
        short x = GameState.vars[slot + 6];
        short y = GameState.vars[slot + 7];
        int px = x * 24 >> 8;
        px += 120;
        int py, qy = (py = y * 24 >> 8) + 160;
        Background.drawTile(13, (kind - 1 << 3) + frame + 40, px, qy);
    }

    /**
     * Draws a record's triangles into the current Util.graphics, offset by its origin, then its
     * outline edges. The target's triangles are filled and outlined in one colour and its edges
     * drawn; other records get a different fill and no edges. Here it is only called for the
     * target, with Util.graphics set to the backdrop.
     */
    private static void drawPieces(int slot) {
        if (slot < 0) {
            return;
        }
        short pointCount = GameState.vars[slot + 10];
        int cursor = GameState.vars[slot + 12];
        short ox = GameState.vars[slot + 6];
        short oy = GameState.vars[slot + 7];
        Util.graphics.setColor(0);
        for (int k = 0; k < pointCount; k++) {
            int x1 = ox + GameState.vars[cursor];
            int y1 = oy + GameState.vars[cursor + 1];
            int x2 = ox + GameState.vars[cursor + 2];
            int y2 = oy + GameState.vars[cursor + 3];
            int x3 = ox + GameState.vars[cursor + 4];
            int y3 = oy + GameState.vars[cursor + 5];
            int sx1 = x1 * 24 >> 8;
            sx1 += 120;
            int sy1, sy1b = (sy1 = y1 * 24 >> 8) + 160;
            int sx2 = x2 * 24 >> 8;
            sx2 += 120;
            int sy2, sy2b = (sy2 = y2 * 24 >> 8) + 160;
            int sx3 = x3 * 24 >> 8;
            sx3 += 120;
            int sy3, sy3b = (sy3 = y3 * 24 >> 8) + 160;
            if (slot == GameState.vars[55]) {
                Util.fillTriangle(sx1, sy1b, sx2, sy2b, sx3, sy3b, Integer.MIN_VALUE, null, 0);
                Util.drawTriangleOutline(sx1, sy1b, sx2, sy2b, sx3, sy3b, Integer.MIN_VALUE, null, 0);
            } else {
                Util.fillTriangle(sx1, sy1b, sx2, sy2b, sx3, sy3b, 1610612736, null, 0);
            }
            cursor += 6;
        }
        short edgeCount = GameState.vars[slot + 9];
        int edgeCursor;
        short lastEdge = (short) (edgeCursor = GameState.vars[slot + 11]);
        Util.graphics.setColor(65280);
        for (int k = 0; k < edgeCount; k++) {
            int x1 = ox + GameState.vars[edgeCursor];
            int y1 = oy + GameState.vars[edgeCursor + 1];
            // The last edge closes the polygon by pairing the final point with the first.
            int nextIdx = k < edgeCount - 1 ? edgeCursor + 2 : (int) lastEdge;
            int x2 = ox + GameState.vars[nextIdx];
            int y2 = oy + GameState.vars[nextIdx + 1];
            int sx1 = x1 * 24 >> 8;
            sx1 += 120;
            int sy1, sy1b = (sy1 = y1 * 24 >> 8) + 160;
            int sx2 = x2 * 24 >> 8;
            sx2 += 120;
            int sy2, sy2b = (sy2 = y2 * 24 >> 8) + 160;
            if (slot == GameState.vars[55]) {
                Util.drawLine(sx1, sy1b, sx2, sy2b, -10389749, null, 0);
            }
            edgeCursor += 2;
        }
    }

    /**
     * Writes the outline's screen bounding box, widened by 3 pixels on each side, into fields 0 to
     * 3 of the record, which overlaps reads as left, top, right, bottom. Points spanning screen x
     * 100 to 140 give 97 to 143.
     */
    private static void updateBounds(int slot) {
        short edgeCount = GameState.vars[slot + 9];
        int cursor = GameState.vars[slot + 11];
        int minX = 1024;
        int maxX = -1024;
        int minY = 1024;
        int maxY = -1024;
        for (int k = 0; k < edgeCount; k++) {
            int x = GameState.vars[slot + 6] + GameState.vars[cursor];
            int y = GameState.vars[slot + 7] + GameState.vars[cursor + 1];
            int px = x * 24 >> 8;
            px += 120;
            int py, qy = (py = y * 24 >> 8) + 160;
            if (px < minX) {
                minX = px;
            }
            if (px > maxX) {
                maxX = px;
            }
            if (qy < minY) {
                minY = qy;
            }
            if (qy > maxY) {
                maxY = qy;
            }
            cursor += 2;
        }

        Util.copyRectAt(Util.setRectSorted(Util.tmpRect, minX - 3, minY - 3, maxX + 3, maxY + 3), GameState.vars, slot);
    }

    // Builds the target outline and its triangles from the solution stored at the given level data offset.
    private static void loadTarget(int start) {
        int piece = GameState.vars[55] + 16;
        short slot = GameState.vars[55];
        // bytes[start + 4] is the layout's outline point count, which has to fit the 24 points
        // reserved for the target.
        start += 4;
        GameState.vars[slot + 9] = (short) GameState.bytes[start++];
        int cursor = GameState.vars[slot + 11];
        for (int k = 0; k < GameState.vars[slot + 9]; k++) {
            GameState.vars[cursor++] = readShort(start);
            start += 2;
            GameState.vars[cursor++] = readShort(start);
            start += 2;
        }
        int out = GameState.vars[slot + 12];
        // For each piece the solution supplies x, y, frame: the piece is turned to that frame, its
        // triangles are copied shifted by (x, y) into the target's triangle area, and it is turned
        // back. The seven pieces supply 2 + 2 + 4 + 4 + 4 + 8 + 8 = 32 triangles, exactly the 192
        // shorts reserved.
        for (int s = 1; s <= 7; s++) {
            int in = GameState.vars[piece + 12];
            short pointCount = GameState.vars[piece + 10];
            short dx = readShort(start);
            start += 2;
            short dy = readShort(start);
            start += 2;
            short savedFrame = GameState.vars[piece + 8];
            short target = readShort(start);
            start += 2;
            while (GameState.vars[piece + 8] != target) {
                cycleFrame(piece, 1);
            }
            for (int t = 0; t < pointCount; t++) {
                for (int c = 0; c < 3; c++) {
                    GameState.vars[out++] = (short) (GameState.vars[in++] + dx);
                    GameState.vars[out++] = (short) (GameState.vars[in++] + dy);
                }
            }
            // Turning back also uses forward steps, wrapping past 7, so each piece ends with its
            // old frame, outline and box.
            while (GameState.vars[piece + 8] != savedFrame) {
                cycleFrame(piece, 1);
            }
            piece += 16;
        }
        updateBounds(slot);
    }

    /**
     * Maps value, the number of the current layout within the turn counted from 1, to the row it
     * came from by adding row amounts until value fits. Amounts 2 and 1 give row 0 for values 1
     * and 2 and row 1 for value 3; a value past every row leaves row equal to the row count.
     */
    private static int givenPieceCount(int value) {
        int cursor = GameState.vars[71];
        for (int t = 0; t < GameState.savedSelection; t++) {
            byte skip = GameState.bytes[cursor++];
            cursor += skip;
        }
        int sum = 0;
        byte rows = GameState.bytes[cursor++];
        int row;
        for (row = 0; row < rows; row++) {
            sum += GameState.bytes[cursor + row];
            if (value <= sum) {
                break;
            }
        }
        // The first row of turn entries gives 4, the second 2, later rows 0; the value is how many
        // solution pieces are shown placed.
        switch (row) {
        case 0:
            return 4;
        case 1:
            return 2;
        case 2:
            return 0;
        default:
            return 0;
        }
    }

    /**
     * Prepares the journey of state 10: vars[67] and vars[68] both receive every piece's current
     * x, y, frame, then steps entries of vars[68] are replaced by their places in the chosen
     * layout's first solution. Pieces left out have equal start and end, so moveToward finishes
     * them at once.
     */
    private static void placeGivenPieces(int steps) {
        int piece = GameState.vars[55] + 16;
        int from = GameState.vars[67];
        for (int s = 1; s <= 7; s++) {
            GameState.vars[from++] = GameState.vars[piece + 6];
            GameState.vars[from++] = GameState.vars[piece + 7];
            GameState.vars[from++] = GameState.vars[piece + 8];
            piece += 16;
        }
        int piece2 = GameState.vars[55] + 16;
        int to = GameState.vars[68];
        for (int s = 1; s <= 7; s++) {
            GameState.vars[to++] = GameState.vars[piece2 + 6];
            GameState.vars[to++] = GameState.vars[piece2 + 7];
            GameState.vars[to++] = GameState.vars[piece2 + 8];
            piece2 += 16;
        }
        Util.useMainRandom();
        Util.initBitSet(7);
        int cursor = GameState.vars[70];
        cursor += 4;
        byte rows = GameState.bytes[cursor++];
        for (int k = 0; k < rows; k++) {
            cursor += 4;
        }
        int solutionStart = cursor;
        for (int step = 0; step < steps; step++) {
            // Outside transition mode Util.nextFreeBit, seeded with 7, chooses which piece to
            // place; in transition mode pieces 1, 2 and so on are placed in order.
            int pick = Util.nextFreeBit();
            if (GameState.transitionPending) {
                pick = step;
            }
            int entry = GameState.vars[68];
            // entry and cursor advance together, 3 shorts and 6 bytes per piece, and cursor goes
            // back to the solution start after each step.
            for (int k = 0; k < pick; k++) {
                entry += 3;
                cursor += 6;
            }
            GameState.vars[entry++] = readShort(cursor);
            cursor += 2;
            GameState.vars[entry++] = readShort(cursor);
            cursor += 2;
            GameState.vars[entry] = readShort(cursor);
            cursor = solutionStart;
        }
        Util.useEffectRandom();
    }

    /**
     * Draws, with the forced tile set, the piece whose slot is in field 5 of the record at
     * basePtr; for the marker record that is the selected piece.
     */
    public static void drawSelectedPiece() {
        short slot;
        drawPiece(slot = GameState.vars[GameState.basePtr + 5], true);
    }

    // Returns the slot of the piece that may swap places with the given one in a solution, or -1.
    private static short pairedSlot(int index) {
        short base = GameState.vars[55];
        int paired = -1;
        // Slots 1 and 2 hold the two kind 1 pieces and slots 4 and 5 the two kind 3 pieces, so
        // each pair may trade solution places; slots 3, 6 and 7 pair with themselves, which
        // callers detect as paired == slot. Index 2 with vars[55] = 500 returns 516.
        switch (index) {
        case 1:
            paired = 2;
            break;
        case 2:
            paired = 1;
            break;
        case 3:
            paired = 3;
            break;
        case 4:
            paired = 5;
            break;
        case 5:
            paired = 4;
            break;
        case 6:
            paired = 6;
            break;
        case 7:
            paired = 7;
            break;
        default:
            break;
        }
        if (paired > 0) {
            return (short) (base + paired * 16);
        }
        return -1;
    }

    // Symmetric pieces match in more than one rotation.
    private static boolean sameOrientation(int frame, int otherFrame, int index) {
        // Slots 3 and 6 count as matching after any 90-degree turn, frames equal mod 2 such as 1
        // and 3; slot 7 after 180 degrees, frames equal mod 4 such as 1 and 5; every other slot
        // needs the same frame.
        switch (index) {
        case 3:
        case 6:
            if (frame % 2 == otherFrame % 2) {
                return true;
            }
            return false;
        case 7:
            if (frame % 4 == otherFrame % 4) {
                return true;
            }
            return false;
        default:
            if (frame == otherFrame) {
                return true;
            }
            return false;
        }
    }

    // Picks the solution closest to the current board and stores the target place of the given piece in the hint record.
    private static void findHint(int index) {
        // A negative index, as from a marker field 5 of -1, leaves the hint untouched.
        if (index < 0) {
            return;
        }
        short base = GameState.vars[55];
        short hint = GameState.vars[58];
        short layout = GameState.vars[70];
        // Solutions start after the five header bytes and 4 bytes per outline point, and each
        // takes 42 bytes, seven 6-byte entries.
        byte solutionCount = GameState.bytes[layout + 3];
        short pos = (short) (layout + 4);
        byte[] data = GameState.bytes;
        short cursor = (short) (pos + 1);
        byte skipCount = data[pos];
        for (int k = 0; k < skipCount; k++) {
            cursor += 4;
        }
        int best = 0;
        short bestSolution = cursor;
        // The first pass counts, per solution, only snapped pieces; the second also counts the
        // selected piece. A solution replaces the best only with strictly more matches, so ties
        // keep the earlier one, and with no matches at all the first solution is used.
        for (int k = 0; k < solutionCount; k++) {
            int matches = countMatches(cursor, true);
            if (best < matches) {
                best = matches;
                bestSolution = cursor;
            }
            cursor += 42;
        }
        short layout2;
        short pos2;
        short cursor2 = (short) ((pos2 = (short) ((layout2 = GameState.vars[70]) + 4)) + 1);
        for (int k = 0; k < skipCount; k++) {
            cursor2 += 4;
        }
        for (int k = 0; k < solutionCount; k++) {
            int matches = countMatches(cursor2, false);
            if (best < matches) {
                best = matches;
                bestSolution = cursor2;
            }
            cursor2 += 42;
        }
        short solution = bestSolution;
        GameState.selectSprite(hint);
        int slot = base + index * 16;
        short paired = pairedSlot(index);
        int offset;
        // Piece index's entry is 6 * (index - 1) bytes into the solution; after the three reads
        // offset points at the entry of index + 1.
        short x = readShort(offset = solution + 6 * (index - 1));
        offset += 2;
        short y = readShort(offset);
        offset += 2;
        short frame = readShort(offset);
        offset += 2;
        int far = 1;
        int dx = (GameState.vars[slot + 6] * 24 >> 8) - (x * 24 >> 8);
        int dy = (GameState.vars[slot + 7] * 24 >> 8) - (y * 24 >> 8);
        // A piece counts as in place when both axes differ by under 6 screen pixels (64 world
        // units make 6) and its orientation matches by sameOrientation.
        if (Math.abs(dx) < 6 && Math.abs(dy) < 6 && sameOrientation(frame, GameState.vars[slot + 8], index)) {
            far = 0;
        }
        int usePaired;
        // If the twin already sits on this entry's place, the hint follows it: with the twin in a
        // matching orientation there, this piece is sent to the twin's entry; with a different
        // orientation and this piece already in place, the hint is where this piece stands.
        if (paired != slot) {
            int pdx = (GameState.vars[paired + 6] * 24 >> 8) - (x * 24 >> 8);
            int pdy = (GameState.vars[paired + 7] * 24 >> 8) - (y * 24 >> 8);
            if (Math.abs(pdx) < 6 && Math.abs(pdy) < 6) {
                if (!sameOrientation(frame, GameState.vars[paired + 8], index)) {
                    if (far == 0) {
                        GameState.vars[hint + 5] = (short) slot;
                        GameState.vars[hint + 6] = (short) x;
                        GameState.vars[hint + 7] = (short) y;
                        GameState.vars[hint + 8] = (short) frame;
                        return;
                    }
                    usePaired = 0;
                } else {
                    usePaired = 1;
                }
            } else {
                usePaired = 0;
            }
        } else {
            usePaired = 0;
        }
        if (usePaired != 0 && paired != slot) {
            // offset points past this entry; for a lower twin (slot 2 with 1, slot 5 with 4) 12
            // bytes back reaches the twin's entry, for a higher twin the next entry already is it.
            // Index 2 has read bytes 6 to 11 and steps back to 0.
            if (paired < slot) {
                offset -= 12;
            }
            short px = readShort(offset);
            offset += 2;
            short py = readShort(offset);
            offset += 2;
            short pframe = readShort(offset);
            GameState.vars[hint + 5] = (short) slot;
            GameState.vars[hint + 6] = (short) px;
            GameState.vars[hint + 7] = (short) py;
            GameState.vars[hint + 8] = (short) pframe;
            return;
        }
        // By default the hint is this piece's own entry; it switches to the twin's entry only when
        // the twin is not on its own place but this piece already is.
        GameState.vars[hint + 5] = (short) slot;
        GameState.vars[hint + 6] = (short) x;
        GameState.vars[hint + 7] = (short) y;
        GameState.vars[hint + 8] = (short) frame;
        if (paired != slot) {
            if (paired < slot) {
                offset -= 12;
            }
            short px = readShort(offset);
            offset += 2;
            short py = readShort(offset);
            offset += 2;
            short pframe = readShort(offset);
            int pdx = (GameState.vars[paired + 6] * 24 >> 8) - (px * 24 >> 8);
            int pdy = (GameState.vars[paired + 7] * 24 >> 8) - (py * 24 >> 8);
            if (Math.abs(pdx) < 6 && Math.abs(pdy) < 6 && sameOrientation(pframe, GameState.vars[paired + 8], index)) {
                return;
            }
            int sdx = (GameState.vars[slot + 6] * 24 >> 8) - (px * 24 >> 8);
            int sdy = (GameState.vars[slot + 7] * 24 >> 8) - (py * 24 >> 8);
            if (Math.abs(sdx) < 6 && Math.abs(sdy) < 6 && sameOrientation(pframe, GameState.vars[slot + 8], index)) {
                GameState.vars[hint + 5] = (short) slot;
                GameState.vars[hint + 6] = (short) px;
                GameState.vars[hint + 7] = (short) py;
                GameState.vars[hint + 8] = (short) pframe;
                return;
            }
        }
    }

    // Snaps a piece onto its solution place when close enough and stamps it in grey onto the backdrop.
    private static boolean trySnap(int slot) {
        int index;
        // index is the piece number 1 to 7, (slot - vars[55]) / 16, which findHint needs to read
        // the right solution entry.
        findHint(index = (slot - GameState.vars[55]) / 16);
        short hint = GameState.vars[58];
        short x = GameState.vars[hint + 6];
        short y = GameState.vars[hint + 7];
        short frame = GameState.vars[hint + 8];
        int dx = (GameState.vars[slot + 6] * 24 >> 8) - (x * 24 >> 8);
        int dy = (GameState.vars[slot + 7] * 24 >> 8) - (y * 24 >> 8);
        // On a match the piece jumps exactly to the hinted x, y; its frame is kept, as
        // sameOrientation has already accepted it.
        if (Math.abs(dx) < 6 && Math.abs(dy) < 6 && sameOrientation(frame, GameState.vars[slot + 8], index)) {
            GameState.selectSprite(slot);
            GameState.vars[slot + 6] = (short) x;
            GameState.vars[slot + 7] = (short) y;
            updateBounds(slot);
            GameState.selectSprite(slot);
            // Only a piece whose field 15 is still 0 is stamped, and field 15 is set to 1 below,
            // so repeated snaps do not stamp again until a failed snap clears it.
            if (GameState.vars[slot + 15] == 0) {
                Util.graphics = GameState.backdropGraphics;
                int piece = slot;
                short kind;
                if (slot >= 0 && (kind = GameState.vars[piece + 5]) != 0) {
                    int tile = (kind - 1 << 3) + GameState.vars[piece + 8];
                    short px = GameState.vars[piece + 6];
                    short py = GameState.vars[piece + 7];
                    // sx and sy are screen offsets with 8 fraction bits, rounded to the nearest
                    // pixel: sx = 1000 lies between 768 and 1024, nearer 1024, and draws at 4 +
                    // 120 = 124; for -1000 the >> 8 floor gives -1024 and -768, and -4 is chosen.
                    int sx = px * 24;
                    int sy = py * 24;
                    int floorX = sx >> 8 << 8;
                    int floorY = sy >> 8 << 8;
                    int ceilX = (sx >> 8) + 1 << 8;
                    int ceilY = (sy >> 8) + 1 << 8;
                    int distFloorX = Math.abs(sx - floorX);
                    int distCeilX = Math.abs(sx - ceilX);
                    int distFloorY = Math.abs(sy - floorY);
                    int distCeilY = Math.abs(sy - ceilY);
                    int drawX;
                    if (distCeilX < distFloorX) {
                        drawX = ceilX >> 8;
                    } else {
                        drawX = floorX >> 8;
                    }
                    int drawY;
                    if (distCeilY < distFloorY) {
                        drawY = ceilY >> 8;
                    } else {
                        drawY = floorY >> 8;
                    }
                    drawX += 120;
                    drawY += 160;
                    Background.drawTileInto(13, tile, drawX, drawY, Util.tmpRect);
                    int width = Util.tmpRect[2] - Util.tmpRect[0];
                    int height = Util.tmpRect[3] - Util.tmpRect[1];
                    short left = Util.tmpRect[0];
                    short topY = Util.tmpRect[1];
                    // pixels is cleared, then filled with the tile's pixels for its box; drawRGB
                    // with processAlpha set blends them onto the backdrop at the box's top-left.
                    Util.fillIntsDoubling(GameState.pixels, 0);
                    Background.getTilePixels(13, tile, GameState.pixels, 0, width, GameState.pixels, 38400);
                    int p = 0;
                    for (int row = 0; row < height; row++) {
                        int col = 0;
                        while (col < width) {
                            int argb;
                            // Each pixel's red channel is copied into green and blue while alpha
                            // is kept, so 0xFF804020 becomes 0xFF808080.
                            int red = (argb = GameState.pixels[p]) >> 16 & 0xff;
                            GameState.pixels[p] = argb & ~0xffffff | red << 16 | red << 8 | red;
                            col++;
                            p++;
                        }
                    }
                    Util.graphics.drawRGB(GameState.pixels, 0, width, left, topY, width, height, true);
                }
                Util.graphics = null;
            }
            GameState.vars[slot + 15] = 1;
            return true;
        }
        // A failed snap clears field 15, so countPlaced, countMatches and selection treat the
        // piece as loose again.
        GameState.vars[slot + 15] = 0;
        return false;
    }

    /**
     * True when the piece at slot sits on the solution entry at offset in a matching orientation,
     * unless otherSlot, its twin, also sits there matching, so two twins on one place count once.
     * index and pairedIndex choose the orientation rule for each piece.
     */
    private static boolean matchesTarget(int offset, int index, int pairedIndex, int slot, int otherSlot) {
        boolean matches = false;
        short x = readShort(offset);
        offset += 2;
        short y = readShort(offset);
        offset += 2;
        short frame = readShort(offset);
        int dx = (GameState.vars[slot + 6] * 24 >> 8) - (x * 24 >> 8);
        int dy = (GameState.vars[slot + 7] * 24 >> 8) - (y * 24 >> 8);
        if (Math.abs(dx) < 6 && Math.abs(dy) < 6 && sameOrientation(frame, GameState.vars[slot + 8], index)) {
            matches = true;
            if (otherSlot != slot) {
                int pdx = (GameState.vars[otherSlot + 6] * 24 >> 8) - (x * 24 >> 8);
                int pdy = (GameState.vars[otherSlot + 7] * 24 >> 8) - (y * 24 >> 8);
                if (Math.abs(pdx) < 6 && Math.abs(pdy) < 6 && sameOrientation(frame, GameState.vars[otherSlot + 8], pairedIndex)) {
                    matches = false;
                }
            }
        }
        return matches;
    }

    /**
     * Counts pieces on the board that agree with one solution. With all true only snapped pieces
     * (field 15 set) count; with all false the selected piece (field 13 set) joins them. A twin
     * may match either its own entry or its twin's, since identical pieces can trade places.
     */
    private static int countMatches(int solution, boolean all) {
        int slot = GameState.vars[55] + 16;
        int matched = 0;
        for (int k = 1; k <= 7; k++) {
            if (GameState.vars[slot + 15] == 0 && (all || GameState.vars[slot + 13] == 0)) {
                slot += 16;
            } else {
                short paired;
                // pairedIndex is the twin's piece number, or the piece's own number for slots that
                // pair with themselves.
                int pairedIndex = ((paired = pairedSlot(k)) - GameState.vars[55]) / 16;
                int offset;
                if (matchesTarget(offset = solution + 6 * (k - 1), k, pairedIndex, slot, paired)) {
                    matched++;
                } else if (paired != slot) {
                    int pairedOffset;
                    if (matchesTarget(pairedOffset = solution + 6 * (pairedIndex - 1), k, pairedIndex, slot, paired)) {
                        matched++;
                    }
                }
                slot += 16;
            }
        }
        return matched;
    }

    // The puzzle is solved when every target triangle has a piece triangle on top of it.
    private static boolean isSolved() {
        short target = GameState.vars[55];
        short triCount = GameState.vars[target + 10];
        for (int k = 0; k < triCount; k++) {
            // Coverage flags at vars[66] are cleared for the target's triangle count, 32 with the
            // kinds used here.
            GameState.vars[GameState.vars[66] + k] = 0;
        }
        int piece = GameState.vars[55] + 16;
        int allCovered = 0;
        // Piece by piece, each target triangle not yet covered is tested against every triangle of
        // this piece; it counts as covered when all three corners of the piece triangle lie within
        // 6 screen pixels of some corner of the target triangle.
        for (int p = 1; p <= 7; p++) {
            int targetTri = GameState.vars[target + 12];
            short pieceTriCount = GameState.vars[piece + 10];
            // allCovered stays 1 only if every flag was already set when this piece began, which
            // ends the scan early.
            allCovered = 1;
            for (int t = 0; t < triCount; t++) {
                if (GameState.vars[GameState.vars[66] + t] == 0) {
                    allCovered = 0;
                    int pieceTri = GameState.vars[piece + 12];
                    for (int q = 0; q < pieceTriCount; q++) {
                        int pieceCorner = pieceTri;
                        int targetOrigin = target + 6;
                        int pieceOrigin = piece + 6;
                        int targetCursor = targetTri;
                        int corner = 0;
                        int inside;
                        while (true) {
                            if (corner >= 3) {
                                inside = 1;
                                break;
                            }
                            // Corners are compared in screen pixels, so the tolerance matches the
                            // 6 pixels used for snapping.
                            int wx = GameState.vars[pieceOrigin] + GameState.vars[pieceCorner];
                            int wy = GameState.vars[pieceOrigin + 1] + GameState.vars[pieceCorner + 1];
                            int sx = wx * 24 >> 8;
                            sx += 120;
                            int sy0;
                            int sy = (sy0 = wy * 24 >> 8) + 160;
                            int found = 0;
                            int cursor = targetCursor;
                            for (int c = 0; c < 3; c++) {
                                int tx = GameState.vars[targetOrigin] + GameState.vars[cursor];
                                int ty = GameState.vars[targetOrigin + 1] + GameState.vars[cursor + 1];
                                int tsx = tx * 24 >> 8;
                                tsx += 120;
                                int tsy0;
                                int tsy = (tsy0 = ty * 24 >> 8) + 160;
                                if (Math.abs(sx - tsx) < 6 && Math.abs(sy - tsy) < 6) {
                                    found = 1;
                                    break;
                                }
                                cursor += 2;
                            }
                            if (found == 0) {
                                inside = 0;
                                break;
                            }
                            pieceCorner += 2;
                            corner++;
                        }
                        if (inside != 0) {
                            GameState.vars[GameState.vars[66] + t] = 1;
                            break;
                        }
                        pieceTri += 6;
                    }
                }
                targetTri += 6;
            }
            if (allCovered != 0) {
                break;
            }
            piece += 16;
        }
        // Without the early exit, a final pass over the flags decides: any uncovered target
        // triangle means the puzzle is not solved.
        if (allCovered != 0) {
            return true;
        }
        for (int k = 0; k < triCount; k++) {
            if (GameState.vars[GameState.vars[66] + k] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the object list and, in states 5 and 6, the cut lines over it; in state 5 only once
     * the timer is 0 or below, which follows the first state 5 tick that rewinds the cuts. In
     * transition mode the Sequencer countdown is drawn while it runs.
     */
    public static void paint() {
        GameState.drawObjectList();
        GameState.applyClip();
        switch (GameState.subState) {
        case 5:
            if (GameState.timer <= 0) {
                drawCuts();
            }
            break;
        case 6:
            drawCuts();
            break;
        default:
            break;
        }
        if (GameState.transitionPending && Sequencer.running) {
            Sequencer.drawCountdown();
        }
    }

    /**
     * Advances the scene one frame: key mask 65536 while SceneBuilder's first value is 90 leaves
     * for the menu; otherwise the subState switch runs, then the timer drops by Engine.frameTime
     * and objects update. States 0 to 3 handle title, header and tile slide, 4 to 6 the cut
     * animation and shake, 7 to 10 scattering and given pieces, 11 to 14 play, hints and the
     * points menu, 15 to 18 the solved sequence and results.
     */
    public static void tick() {
        if (Input.isPressed(65536) && SceneBuilder.getFirstValue() == 90) {
            System.out.println(new StringBuffer().append("Back from Transfiguration: state = ").append(GameState.subState).toString());
            // Leaving in transition mode ends it and sets flag 188 for screenId, which playTurn
            // set to 1, the same pair playTurn passes to SaveStore.readCount.
            if (GameState.transitionPending) {
                GameState.transitionPending = false;
                SaveStore.setFlag(GameState.screenId, 188, 1);
            }
            Engine.exitToMenu();
            Input.keys = 0;
            return;
        }
        int slot = GameState.vars[55];
        switch (GameState.subState) {
        case 0: {
            // Key mask 49184 moves on; in transition mode the state moves on without a key.
            if (!Input.isPressed(49184) && !GameState.transitionPending) {
                break;
            }
            GameState.disable(GameState.titleHandle);
            GameState.subState = 1;
            GameState.showMenu(GameState.cursorHandle);
            GameState.redraw();
            Input.keys = 0;
            GameState.timer = 2500;
            if (!GameState.transitionPending) {
                GameState.showMenu(GameState.vars[62]);
            }
            break;
        }
        case 1: {
            // In transition mode key 128 reopens the header, and while the header record's field 4
            // has bit 0x2000 set the timer is held at 2500, so state 1 waits.
            if (GameState.transitionPending) {
                if (Input.isPressed(128)) {
                    GameState.showMenu(GameState.vars[62]);
                }
                if ((GameState.vars[GameState.vars[62] + 4] & 0x2000) != 0) {
                    GameState.timer = 2500;
                }
            }
            if (GameState.timer >= 0 && !Input.isPressed(16416)) {
                break;
            }
            GameState.disable(GameState.vars[62]);
            GameState.subState = 2;
            GameState.timer = 2500;
            GameState.redraw();
            Input.keys = 0;
            break;
        }
        case 2: {
            int arrived = 0;
            // Both tiles move right 2 pixels per tick, field 10 of each sprite record serving as
            // its x; the first tile, started gap pixels left of centre, arrives when its x reaches
            // 120. With gap 240 that takes 120 ticks unless key mask 16416 skips ahead.
            Panels.moveTo(GameState.vars[60], GameState.vars[GameState.vars[60] + 10] + 2, 160);
            Util.copyTransformedRect(GameState.vars, GameState.vars[60], 9, GameState.vars[GameState.vars[60] + 6],
                    GameState.vars[GameState.vars[60] + 10], 160);
            Panels.moveTo(GameState.vars[61], GameState.vars[GameState.vars[61] + 10] + 2, 160);
            Util.copyTransformedRect(GameState.vars, GameState.vars[61], 9, GameState.vars[GameState.vars[61] + 6],
                    GameState.vars[GameState.vars[61] + 10], 160);
            if (GameState.vars[GameState.vars[61] + 10] >= 120) {
                arrived = 1;
            }
            GameState.redraw();
            if (arrived == 0 && !Input.isPressed(16416)) {
                break;
            }
            // On arrival or skip the first tile is pinned at x 120 and the second tile is hidden.
            Panels.moveTo(GameState.vars[61], 120, 160);
            Util.copyTransformedRect(GameState.vars, GameState.vars[61], 9, GameState.vars[GameState.vars[61] + 6],
                    GameState.vars[GameState.vars[61] + 10], 160);
            GameState.disable(GameState.vars[60]);
            GameState.showMenu(GameState.vars[62]);
            SceneBuilder.drawButtonPanel(GameState.vars[62], 197, 97);
            GameState.subState = 3;
            GameState.timer = 2500;
            Input.keys = 0;
            break;
        }
        case 3: {
            if (GameState.timer >= 0 && !Input.isPressed(16416)) {
                break;
            }
            GameState.disable(GameState.vars[61]);
            GameState.disable(GameState.vars[62]);
            Util.graphics = GameState.backdropGraphics;
            // The backdrop is redrawn with tile 0 and then the start picture's tile from vars[69].
            byte tile = GameState.bytes[GameState.vars[69] + 2];
            Background.drawTile(9, 0, 120, 160);
            Background.drawTile(9, tile, 120, 160);
            Util.graphics = null;
            GameState.redraw();
            GameState.subState = 4;
            GameState.timer = 2500;
            Input.keys = 0;
            break;
        }
        case 4:
            // Once under 512 time units remain, all eight records are shown, the target's
            // triangles and outline are drawn onto the backdrop, and the vertices and cut lines
            // between pieces are collected.
            if (GameState.timer < 512) {
                for (int k = 0; k <= 7; k++) {
                    GameState.showMenu((short) slot);
                    slot += 16;
                }
                Util.graphics = GameState.backdropGraphics;
                byte tile = GameState.bytes[GameState.vars[69] + 2];
                Background.drawTile(9, 0, 120, 160);
                Background.drawTile(9, tile, 120, 160);
                drawPieces(GameState.vars[55]);
                Util.graphics = null;
                GameState.redraw();
                GameState.subState = 5;
                collectVertices();
                collectCuts();
                GameState.timer = 512;
            }
            break;
        case 5:
            // The first tick in state 5 only zeroes the timer and rewinds the cuts, so paint
            // starts drawing them from their start points.
            if (GameState.timer > 0) {
                GameState.timer = 0;
                resetCuts(true);
                break;
            }
            // When every cut is fully drawn, the shake starts with 24 world units horizontal and
            // none vertical, and vibrate receives the new 512 timer.
            if (animateCuts(Engine.frameTime)) {
                GameState.vars[76] = 24;
                GameState.vars[77] = 0;
                GameState.vars[78] = 0;
                GameState.timer = 512;
                GameState.subState = 6;
                Engine.worldView.vibrate(GameState.timer);
            }
            break;
        case 6:
            // The shake runs until the 512 timer is used up.
            shake(Engine.frameTime);
            if (GameState.timer < 0) {
                GameState.subState = 7;
            }
            break;
        case 7: {
            int done = 1;
            int offset = 0;
            // Pieces travel from their start (vars[67]) to their scatter places (vars[68]);
            // moveToward returns true on arrival, and in this state outside transition mode the
            // frame need not match.
            int piece = GameState.vars[55] + 16;
            for (int k = 1; k <= 7; k++) {
                short from = GameState.vars[67];
                short to = GameState.vars[68];
                if (!moveToward(piece, GameState.vars[from + offset], GameState.vars[from + offset + 1],
                        GameState.vars[to + offset], GameState.vars[to + offset + 1], GameState.vars[to + offset + 2],
                        Engine.frameTime)) {
                    done = 0;
                }
                offset += 3;
                piece += 16;
            }
            if (done != 0) {
                GameState.subState = 8;
            }
            break;
        }
        case 8: {
            // Pieces are drawn onto the backdrop (drawPiece skips the target), which is captured
            // into the overlay that case 44 fades; the target is then rebuilt from the chosen
            // layout vars[70] and drawn under the overlay.
            GameState.showMenu(GameState.vars[56]);
            int piece = GameState.vars[55];
            Util.graphics = GameState.backdropGraphics;
            for (int k = 0; k <= 7; k++) {
                drawPiece((short) piece, false);
                piece += 16;
            }
            Overlay.captureImage(GameState.backdrop);
            Overlay.begin(24);
            loadTarget(GameState.vars[70]);
            GameState.subState = 9;
            Background.drawTile(9, 0, 120, 160);
            drawPieces(GameState.vars[55]);
            Util.graphics = null;
            GameState.redraw();
            GameState.subState = 9;
            break;
        }
        case 9:
            if (Overlay.dirty) {
                // Overlay.dirty turns true once the fade leaves no visible pixel. total minus
                // remaining is this layout's number in the turn, which picks 4, 2 or 0 pieces to
                // put in place.
                placeGivenPieces(givenPieceCount(GameState.vars[GameState.vars[92]] - GameState.vars[72]));
                GameState.subState = 10;
                GameState.disable(GameState.vars[56]);
            }
            break;
        case 10: {
            int done = 1;
            int offset = 0;
            int piece = GameState.vars[55] + 16;
            for (int k = 1; k <= 7; k++) {
                short from = GameState.vars[67];
                short to = GameState.vars[68];
                if (!moveToward(piece, GameState.vars[from + offset], GameState.vars[from + offset + 1],
                        GameState.vars[to + offset], GameState.vars[to + offset + 1], GameState.vars[to + offset + 2],
                        Engine.frameTime)) {
                    done = 0;
                }
                offset += 3;
                piece += 16;
            }
            if (done != 0) {
                // Once the given pieces arrive all pieces settle, which snaps those on their
                // place; the selection changes settle makes along the way are undone by clearing
                // field 13 on every piece.
                int settled = GameState.vars[55] + 16;
                for (int k = 1; k <= 7; k++) {
                    settle(settled, false);
                    settled += 16;
                }
                int cursor = GameState.vars[55] + 16;
                for (int k = 1; k <= 7; k++) {
                    GameState.vars[cursor + 13] = 0;
                    cursor += 16;
                }
                // cursor starts one record past piece 7 and steps back, selecting the highest
                // piece whose field 15 is not 1; the loop stops only at such a piece.
                while (true) {
                    cursor -= 16;
                    GameState.vars[cursor + 13] = 1;
                    GameState.vars[GameState.vars[57] + 5] = (short) cursor;
                    if (GameState.vars[cursor + 15] != 1) {
                        break;
                    }
                    GameState.vars[cursor + 13] = 0;
                }
                GameState.showMenu(GameState.panelHandle);
                SceneBuilder.clearDirty(GameState.panelHandle);
                GameState.showMenu(GameState.vars[57]);
                GameState.showMenu(GameState.vars[58]);
                SceneBuilder.drawOffsetItem(GameState.cursorHandle, 91);
                GameState.subState = 11;
                GameState.vars[75] = 255;
                GameState.redraw();
            }
            break;
        }
        case 11:
            // vars[73] is the key cooldown, vars[75] the time since the last move (above 255 case
            // 41 settles the piece), vars[74] a counter up to 1024; each climbs by frameTime.
            if (GameState.vars[73] < 196) {
                GameState.vars[73] += Engine.frameTime;
            }
            if (GameState.vars[75] < 255) {
                GameState.vars[75] += Engine.frameTime;
            }
            if (GameState.vars[74] < 1024) {
                GameState.vars[74] += Engine.frameTime;
            }
            // Key masks 16416 and 2 select the previous loose piece and 8 the next, each only
            // after the 196 cooldown, which they restart.
            if (Input.isPressed(16416) && GameState.vars[73] >= 196) {
                selectPrev(true);
                GameState.vars[73] = 0;
            }
            if (Input.isPressed(2) && GameState.vars[73] >= 196) {
                selectPrev(true);
                GameState.vars[73] = 0;
            }
            if (Input.isPressed(8) && GameState.vars[73] >= 196) {
                selectNext(true);
                GameState.vars[73] = 0;
            }
            // When solved, every piece settles with sound, the selected piece's field 13 becomes
            // -1, marker and hint are hidden, and state 15 starts with 2500.
            if (isSolved()) {
                Engine.worldView.play(8, false);
                int piece = GameState.vars[55] + 16;
                GameState.subState = 15;
                for (int k = 1; k <= 7; k++) {
                    settle(piece, true);
                    piece += 16;
                }
                GameState.vars[GameState.vars[GameState.vars[57] + 5] + 13] = -1;
                GameState.disable(GameState.vars[57]);
                SceneBuilder.drawOffsetItem(GameState.cursorHandle, 98);
                GameState.disable(GameState.vars[58]);
                SceneBuilder.applyChange(GameState.panelHandle, 0);
                GameState.redraw();
                GameState.showMenu(GameState.vars[59]);
                GameState.vars[82] = 1;
                GameState.timer = 2500;
            }
            // Outside transition mode the points menu opens once per layout: when the score
            // moveDist + cacheTick passes the level 2 threshold, with value 5 if nothing is
            // snapped or averageRank otherwise, or when more than 5 pieces are snapped. A base
            // byte of 20 puts that threshold at 30000.
            if (GameState.vars[87] == 0 && !GameState.transitionPending) {
                int placed = countPlaced();
                if (GameState.moveDist + GameState.cacheTick > sumUpTo(2, GameState.vars[70]) * 1000) {
                    if (placed == 0) {
                        GameState.openMenu(GameState.pointsHandle, 5);
                        GameState.vars[87] = 1;
                        GameState.subState = 14;
                        GameState.timer = 1800;
                        GameState.disable(GameState.vars[58]);
                        Input.keys = 0;
                        break;
                    }
                    GameState.openMenu(GameState.pointsHandle, (short) averageRank(placed));
                    GameState.vars[87] = 1;
                    GameState.subState = 14;
                    GameState.timer = 1800;
                    GameState.disable(GameState.vars[58]);
                    Input.keys = 0;
                    break;
                }
                if (placed > 5) {
                    GameState.openMenu(GameState.pointsHandle, (short) averageRank(placed));
                    GameState.vars[87] = 1;
                    GameState.subState = 14;
                    GameState.timer = 1800;
                    GameState.disable(GameState.vars[58]);
                    Input.keys = 0;
                }
            }
            break;
        case 12:
            if (Input.isPressed(32768)) {
                findHint((GameState.vars[GameState.vars[57] + 5] - GameState.vars[55]) / 16);
                // A hint costs half the level 1 threshold, added to both progress and the score; a
                // base byte of 20 gives 24000 >> 1 = 12000.
                GameState.progress += sumUpTo(1, GameState.vars[70]) * 1000 >> 1;
                GameState.cacheTick += sumUpTo(1, GameState.vars[70]) * 1000 >> 1;
                SceneBuilder.clearDirty(GameState.panelHandle);
                GameState.subState = 13;
                GameState.disable(GameState.vars[63]);
                GameState.showMenu(GameState.cursorHandle);
                Input.keys = 0;
                GameState.redraw();
            }
            if (Input.isPressed(65536)) {
                GameState.showMenu(GameState.vars[58]);
                SceneBuilder.clearDirty(GameState.panelHandle);
                GameState.subState = 11;
                GameState.disable(GameState.vars[63]);
                GameState.showMenu(GameState.cursorHandle);
                Input.keys = 0;
                GameState.redraw();
            }
            break;
        case 13: {
            short selected = GameState.vars[GameState.vars[57] + 5];
            short hint = GameState.vars[58];
            // The selected piece moves toward the hinted place, turning one frame every third tick
            // until its frame matches, then settles onto it.
            if (moveToward(selected, GameState.vars[selected + 6], GameState.vars[selected + 7], GameState.vars[hint + 6],
                    GameState.vars[hint + 7], GameState.vars[hint + 8], Engine.frameTime)) {
                settle(selected, false);
                GameState.showMenu(GameState.vars[58]);
                SceneBuilder.clearDirty(GameState.panelHandle);
                GameState.subState = 11;
                Input.keys = 0;
                GameState.redraw();
            }
            break;
        }
        case 14: {
            if (GameState.vars[73] < 196) {
                GameState.vars[73] += Engine.frameTime;
            }
            if (GameState.vars[75] < 255) {
                GameState.vars[75] += Engine.frameTime;
            }
            if (GameState.vars[74] < 1024) {
                GameState.vars[74] += Engine.frameTime;
            }
            // The points menu closes after 1800 time units or on key mask 16384, and play resumes
            // in state 11.
            if (GameState.timer >= 0 && !Input.isPressed(16384)) {
                break;
            }
            GameState.disable(GameState.pointsHandle);
            GameState.showMenu(GameState.cursorHandle);
            GameState.showMenu(GameState.vars[58]);
            GameState.redraw();
            GameState.subState = 11;
            break;
        }
        case 15:
            // The effect is spawned on every tick in which field 6 of record vars[59] equals 2,
            // with the rank of the current score.
            if (GameState.vars[GameState.vars[59] + 6] == 2) {
                GameState.spawnEffect(1235, rankFor(GameState.moveDist + GameState.cacheTick, GameState.vars[70]), 120, 160);
            }
            if (GameState.timer < 0) {
                // When the timer runs out the pieces are stamped into the backdrop and hidden, the
                // backdrop is captured for the fade, and the chosen layout's tile is drawn under
                // it.
                GameState.subState = 16;
                GameState.timer = 512;
                GameState.showMenu(GameState.vars[56]);
                int piece = GameState.vars[55];
                Util.graphics = GameState.backdropGraphics;
                for (int k = 0; k <= 7; k++) {
                    drawPiece((short) piece, false);
                    GameState.disable((short) piece);
                    piece += 16;
                }
                Overlay.captureImage(GameState.backdrop);
                Overlay.begin(24);
                Background.drawTile(9, 0, 120, 160);
                Background.drawTile(9, GameState.bytes[GameState.vars[70] + 2], 120, 160);
                Util.graphics = null;
                GameState.redraw();
                GameState.vars[82] = -1;
                GameState.disable(GameState.vars[59]);
            }
            break;
        case 16:
            // After the fade and the 512 timer, animateHandle and playSfx receive the rank of the
            // score.
            if (Overlay.dirty && GameState.timer < 0) {
                GameState.timer = 2500;
                GameState.subState = 17;
                short rank;
                GameState.animateHandle(rank = rankFor(GameState.moveDist + GameState.cacheTick, GameState.vars[70]));
                GameState.playSfx(rank);
                GameState.disable(GameState.panelHandle);
                GameState.disable(GameState.vars[56]);
                SceneBuilder.drawItem(GameState.cursorHandle, 98);
                SceneBuilder.drawOffsetItem(GameState.cursorHandle, 98);
                GameState.redraw();
            }
            break;
        case 17:
            // Results are saved outside transition mode; a remaining layout is built at once,
            // otherwise the result screen shows the turn's progress.
            if (GameState.timer < 0 && SpriteLayout.isOffscreen(GameState.menuHandle)) {
                GameState.disable(GameState.menuHandle);
                if (!GameState.transitionPending) {
                    SaveStore.addResult(rankFor(GameState.moveDist + GameState.cacheTick, GameState.vars[70]));
                }
                if (hasPuzzlesLeft()) {
                    layoutBoard();
                    break;
                }
                SceneBuilder.setBounds((int) GameState.resultHandle, GameState.progress, 0);
                GameState.showMenu(GameState.resultHandle);
                GameState.disable(GameState.cursorHandle);
                GameState.subState = 18;
            }
            break;
        case 18:
            // A confirm key builds the next layout if one remains; otherwise choice 1 leaves and
            // choice 2 replays the same turn through playTurn.
            if (Input.isPressed(49184)) {
                if (hasPuzzlesLeft()) {
                    GameState.disable(GameState.resultHandle);
                    layoutBoard();
                } else {
                    int choice;
                    if ((choice = SceneBuilder.handleTurn(GameState.resultHandle)) == 1) {
                        GameState.disable(GameState.resultHandle);
                        Engine.exitToMenu();
                    } else if (choice == 2) {
                        playTurn((int) GameState.savedSelection);
                    }
                }
                Input.keys = 0;
            }
            if (Input.isPressed(65536)) {
                SceneBuilder.handleSelect(GameState.resultHandle);
                Input.keys = 0;
            }
            break;
        default:
            break;
        }
        GameState.timer -= Engine.frameTime;
        GameState.updateObjects();
    }

    /**
     * Handles one record during updates, with basePtr pointing at it; the low 13 bits of type
     * choose the case. 41 takes a piece's input, 42 fits the marker to the selected piece, 43
     * handles the hint key and 44 fades the overlay. Each of these cases reselects the sprite at
     * basePtr before returning.
     */
    public static void onSpriteUpdate(int type) {
        switch (type & 0x1fff) {
        case 41: {
            short slot = GameState.basePtr;
            // Only the selected piece takes input, and not during the hint confirmation or hint
            // move, states 12 and 13.
            if (GameState.vars[slot + 13] == 1 && GameState.subState != 12 && GameState.subState != 13) {
                if (Input.isPressed(1028)) {
                    // Each arrow moves 24 world units, 2 screen pixels, and restarts vars[75], so
                    // the piece settles only after it stays still long enough for vars[75] to pass
                    // 255.
                    movePiece(GameState.basePtr, (short) 0, (short) -24);
                    GameState.vars[75] = 0;
                }
                if (Input.isPressed(4352)) {
                    movePiece(GameState.basePtr, (short) 0, (short) 24);
                    GameState.vars[75] = 0;
                }
                if (Input.isPressed(8208)) {
                    movePiece(GameState.basePtr, (short) -24, (short) 0);
                    GameState.vars[75] = 0;
                }
                if (Input.isPressed(2112)) {
                    movePiece(GameState.basePtr, (short) 24, (short) 0);
                    GameState.vars[75] = 0;
                }
                // Key masks 1 and 262144 turn forward and 131072 backward, only after the 196
                // cooldown; cycleFrame(-1, ...) acts on basePtr, this record, and restarts the
                // cooldown.
                if (Input.isPressed(1) && GameState.vars[73] >= 196) {
                    cycleFrame(-1, 1);
                }
                if (Input.isPressed(131072) && GameState.vars[73] >= 196) {
                    cycleFrame(-1, -1);
                }
                if (Input.isPressed(262144) && GameState.vars[73] >= 196) {
                    cycleFrame(-1, 1);
                }
                // After settling, vars[75] is held at 255 so the piece does not settle again until
                // it moves.
                if (GameState.vars[75] > 255) {
                    settle(slot, true);
                    GameState.vars[75] = 255;
                }
            }
            GameState.selectSprite(slot);
            return;
        }
        case 42: {
            short marker = GameState.vars[57];
            short selected;
            // The same box computation as updateBounds, for the selected piece, written into the
            // marker's fields 0 to 3 so the marker follows it.
            if ((selected = GameState.vars[marker + 5]) > 0) {
                short edgeCount = GameState.vars[selected + 9];
                int cursor = GameState.vars[selected + 11];
                int minX = 1024;
                int maxX = -1024;
                int minY = 1024;
                int maxY = -1024;
                for (int k = 0; k < edgeCount; k++) {
                    int x = GameState.vars[selected + 6] + GameState.vars[cursor];
                    int y = GameState.vars[selected + 7] + GameState.vars[cursor + 1];
                    int px = x * 24 >> 8;
                    px += 120;
                    int py;
                    int qy = (py = y * 24 >> 8) + 160;
                    if (px < minX) {
                        minX = px;
                    }
                    if (px > maxX) {
                        maxX = px;
                    }
                    if (qy < minY) {
                        minY = qy;
                    }
                    if (qy > maxY) {
                        maxY = qy;
                    }
                    cursor += 2;
                }
                Util.copyRectAt(Util.setRectSorted(Util.tmpRect, minX - 3, minY - 3, maxX + 3, maxY + 3), GameState.vars, marker);
            }
            GameState.selectSprite(GameState.basePtr);
            return;
        }
        case 43:
            if (Input.isPressed(32768)) {
                // When GameState.isRunning holds, a confirmation (state 12, record vars[63]) comes
                // first; otherwise the hint is charged and applied at once through state 13.
                if (GameState.isRunning) {
                    Input.keys = 0;
                    GameState.subState = 12;
                    GameState.disable(GameState.vars[58]);
                    GameState.disable(GameState.cursorHandle);
                    GameState.showMenu(GameState.vars[63]);
                    GameState.selectSprite(GameState.vars[63]);
                    GameState.redraw();
                    SceneBuilder.applyChange(GameState.panelHandle, 0);
                } else {
                    findHint((GameState.vars[GameState.vars[57] + 5] - GameState.vars[55]) / 16);
                    GameState.progress += sumUpTo(1, GameState.vars[70]) * 1000 >> 1;
                    GameState.cacheTick += sumUpTo(1, GameState.vars[70]) * 1000 >> 1;
                    GameState.disable(GameState.vars[58]);
                    GameState.subState = 13;
                }
            }
            GameState.selectSprite(GameState.basePtr);
            return;
        case 44: {
            // Fades the captured overlay out in a growing diamond around its centre.
            Overlay.dirty = true;
            // Each pass lowers alpha by 32 for pixels within the diamond |dx| + |dy| < radius +
            // jitter around the centre, and dirty ends true only if no pixel kept any alpha. An
            // opaque pixel needs 8 passes, since 255 - 8 * 32 is below 0. With radius starting at
            // 24 and growing 24 per pass, a pixel 100 from the centre starts fading when radius
            // reaches 120 on the fifth pass, jitter aside.
            int p = 0;
            int radius = Overlay.timer;
            int jitter = Util.randomBelow(4);
            for (int row = 0; row < Overlay.height; row++) {
                for (int col = 0; col < Overlay.width; col++) {
                    int dx = (Overlay.width >> 1) - col;
                    int dy = (Overlay.height >> 1) - row;
                    int rgb = GameState.pixels[p] & 0xffffff;
                    int alpha = GameState.pixels[p] >>> 24;
                    if (Math.abs(dx) + Math.abs(dy) < radius + jitter) {
                        alpha -= 32;
                    }
                    if (alpha <= 0) {
                        alpha = 0;
                    } else {
                        Overlay.dirty = false;
                    }
                    GameState.pixels[p] = rgb | alpha << 24;
                    p++;
                }
            }
            Overlay.timer += 24;
            GameState.selectSprite(GameState.basePtr);
            break;
        }
        default:
            break;
        }
    }

    // Horizontal distance needed to push the point (px, py) out across the edge (x1, y1)-(x2, y2).
    private static int edgeOffsetX(int px, int py, int x1, int y1, int x2, int y2) {
        // Horizontal edges, y ends within 16 units, give 0 when the point's x lies between the
        // ends, else the distance to the nearer end; vertical edges give x1 - px. Other edges are
        // taken as 45-degree lines. Edge (0, 0)-(100, 100) and point (80, 30): d1 = -80, d2 = 20,
        // the (100, 100) end is used with y distance 70, and 20 - 70 = -50, the line's x of 30
        // minus 80.
        if (Math.abs(y1 - y2) < 16) {
            int d1 = x1 - px;
            int d2 = x2 - px;
            if (d1 * d2 <= 0) {
                return 0;
            }
            if (Math.abs(d1) < Math.abs(d2)) {
                return d1;
            }
            return d2;
        }
        if (Math.abs(x1 - x2) < 16) {
            return x1 - px;
        }
        int d1 = x1 - px;
        int d2 = x2 - px;
        if (Math.abs(d1) < Math.abs(d2)) {
            int abs = Math.abs(y1 - py);
            if (d1 < 0 && d2 < 0 || d1 >= 0 && d2 >= 0) {
                if (d1 < 0) {
                    return d1 - abs;
                }
                return d1 + abs;
            }
            if (d1 < 0) {
                return d1 + abs;
            }
            return d1 - abs;
        }
        int abs = Math.abs(y2 - py);
        if (d1 < 0 && d2 < 0 || d1 >= 0 && d2 >= 0) {
            if (d2 < 0) {
                return d2 - abs;
            }
            return d2 + abs;
        }
        if (d2 < 0) {
            return d2 + abs;
        }
        return d2 - abs;
    }

    // Vertical distance needed to push the point (px, py) out across the edge (x1, y1)-(x2, y2).
    private static int edgeOffsetY(int px, int py, int x1, int y1, int x2, int y2) {
        // Mirror of edgeOffsetX with the axes swapped: vertical edges give 0 or the nearer end's y
        // distance, horizontal edges y1 - py. For edge (0, 0)-(100, 100) and point (30, 80) it
        // returns -50, since the line passes y = 30 there.
        if (Math.abs(x1 - x2) < 16) {
            int d1 = y1 - py;
            int d2 = y2 - py;
            if (d1 * d2 <= 0) {
                return 0;
            }
            if (Math.abs(d1) < Math.abs(d2)) {
                return d1;
            }
            return d2;
        }
        if (Math.abs(y1 - y2) < 16) {
            return y1 - py;
        }
        int d1 = y1 - py;
        int d2 = y2 - py;
        if (Math.abs(d1) < Math.abs(d2)) {
            int abs = Math.abs(x1 - px);
            if (d1 < 0 && d2 < 0 || d1 >= 0 && d2 >= 0) {
                if (d1 < 0) {
                    return d1 - abs;
                }
                return d1 + abs;
            }
            if (d1 < 0) {
                return d1 + abs;
            }
            return d1 - abs;
        }
        int abs = Math.abs(x2 - px);
        if (d1 < 0 && d2 < 0 || d1 >= 0 && d2 >= 0) {
            if (d2 < 0) {
                return d2 - abs;
            }
            return d2 + abs;
        }
        if (d2 < 0) {
            return d2 + abs;
        }
        return d2 - abs;
    }

    // Finds the smallest push that separates the piece from an overlapping one; result in vars[79..81].
    private static boolean findOverlap(int slot) {
        // A piece whose origin lies outside the target outline gets no push: the method returns
        // false at once.
        int other = GameState.vars[55];
        if (!Util.pointInPolygon(GameState.vars[slot + 6], GameState.vars[slot + 7], GameState.vars, GameState.vars[other + 9],
                GameState.vars[other + 11], 0, 0)) {
            return false;
        }
        short x = GameState.vars[slot + 6];
        short y = GameState.vars[slot + 7];
        int best = 16383;
        int bestX = 16383;
        int bestY = 16383;
        int bestSlot = 1;
        short edgeCount = GameState.vars[slot + 9];
        // k = 0 is the target and always tested; pieces 1 to 7 are tested only when their origin
        // is inside the target outline, and a piece never tests itself.
        for (int k = 0; k <= 7; k++) {
            if (slot != other && (k == 0
                    || Util.pointInPolygon(GameState.vars[other + 6], GameState.vars[other + 7], GameState.vars,
                            GameState.vars[GameState.vars[55] + 9], GameState.vars[GameState.vars[55] + 11], 0, 0))) {
                int cursor = GameState.vars[slot + 11];
                short otherEdges = GameState.vars[other + 9];
                for (int e = 0; e < edgeCount; e++) {
                    int px = GameState.vars[cursor] + x;
                    int py = GameState.vars[cursor + 1] + y;
                    int otherCursor = GameState.vars[other + 11];
                    for (int f = 0; f < otherEdges; f++) {
                        int x1;
                        int y1;
                        int x2;
                        int y2;
                        if (f < otherEdges - 1) {
                            x1 = GameState.vars[other + 6] + GameState.vars[otherCursor];
                            y1 = GameState.vars[other + 7] + GameState.vars[otherCursor + 1];
                            x2 = GameState.vars[other + 6] + GameState.vars[otherCursor + 2];
                            y2 = GameState.vars[other + 7] + GameState.vars[otherCursor + 3];
                        } else {
                            x1 = GameState.vars[other + 6] + GameState.vars[otherCursor];
                            y1 = GameState.vars[other + 7] + GameState.vars[otherCursor + 1];
                            x2 = GameState.vars[other + 6] + GameState.vars[GameState.vars[other + 11]];
                            y2 = GameState.vars[other + 7] + GameState.vars[GameState.vars[other + 11] + 1];
                        }
                        int offX = edgeOffsetX(px, py, x1, y1, x2, y2);
                        int offY = edgeOffsetY(px, py, x1, y1, x2, y2);
                        int max;
                        // A push is kept when its larger component is the smallest so far and
                        // either the pieces do not overlap now, other is the target, or moving by
                        // twice the push along its dominant axis clears the overlap.
                        if ((max = Math.max(Math.abs(offX), Math.abs(offY))) < best && (!overlaps(slot, other, x, y) || k == 0
                                || (Math.abs(offX) > Math.abs(offY) ? !overlaps(slot, other, x + (offX << 1), y)
                                : !overlaps(slot, other, x, y + (offY << 1))))) {
                            best = max;
                            bestX = offX;
                            bestY = offY;
                            bestSlot = other;
                        }
                        otherCursor += 2;
                    }
                    cursor += 2;
                }
                int otherCursor = GameState.vars[other + 11];
                for (int f = 0; f < otherEdges; f++) {
                    int px = GameState.vars[otherCursor] + GameState.vars[other + 6];
                    int py = GameState.vars[otherCursor + 1] + GameState.vars[other + 7];
                    int edgeCursor = GameState.vars[slot + 11];
                    for (int e = 0; e < edgeCount; e++) {
                        int x1;
                        int y1;
                        int x2;
                        int y2;
                        if (e < edgeCount - 1) {
                            x1 = GameState.vars[slot + 6] + GameState.vars[edgeCursor];
                            y1 = GameState.vars[slot + 7] + GameState.vars[edgeCursor + 1];
                            x2 = GameState.vars[slot + 6] + GameState.vars[edgeCursor + 2];
                            y2 = GameState.vars[slot + 7] + GameState.vars[edgeCursor + 3];
                        } else {
                            x1 = GameState.vars[slot + 6] + GameState.vars[edgeCursor];
                            y1 = GameState.vars[slot + 7] + GameState.vars[edgeCursor + 1];
                            x2 = GameState.vars[slot + 6] + GameState.vars[GameState.vars[slot + 11]];
                            y2 = GameState.vars[slot + 7] + GameState.vars[GameState.vars[slot + 11] + 1];
                        }
                        int offX = edgeOffsetX(px, py, x1, y1, x2, y2);
                        int offY = edgeOffsetY(px, py, x1, y1, x2, y2);
                        int max;
                        if ((max = Math.max(Math.abs(offX), Math.abs(offY))) < best && (!overlaps(slot, other, x, y) || k == 0
                                || (Math.abs(offX) > Math.abs(offY) ? !overlaps(slot, other, x + (offX << 1), y)
                                : !overlaps(slot, other, x, y + (offY << 1))))) {
                            best = max;
                            // Here the other record's corner is tested against this piece's edges,
                            // so the push is negated to move this piece rather than that corner.
                            bestX = -offX;
                            bestY = -offY;
                            bestSlot = other;
                        }
                        edgeCursor += 2;
                    }
                    otherCursor += 2;
                }
            }
            other += 16;
        }
        // Pushes of 196 world units or more, about 18 pixels, are dropped; otherwise vars[79] and
        // vars[80] hold the push and vars[81] the record it came from.
        if (best < 196) {
            GameState.vars[79] = (short) bestX;
            GameState.vars[80] = (short) bestY;
            GameState.vars[81] = (short) bestSlot;
            return true;
        }
        return false;
    }

    // Snaps the piece into place if possible, otherwise pushes it out of overlapping pieces.
    private static void settle(int slot, boolean playSound) {
        int moved = 0;
        int fresh = 0;
        // Sound plays only when asked, in play state 11, for a piece not yet snapped, so settling
        // a piece already in place stays silent.
        if (playSound && GameState.subState == 11 && GameState.vars[slot + 15] == 0) {
            fresh = 1;
        }
        // A snap ends the work and moves selection back to the previous loose piece.
        if (trySnap(slot)) {
            if (fresh != 0) {
                Engine.worldView.play(8, false);
            }
            selectPrev(false);
            return;
        }
        // Up to two pushes, each along the push's larger axis only, move the piece out of an
        // overlap.
        if (findOverlap(slot)) {
            if (Math.abs(GameState.vars[79]) > Math.abs(GameState.vars[80])) {
                movePiece(slot, GameState.vars[79], (short) 0);
            } else {
                movePiece(slot, (short) 0, GameState.vars[80]);
            }
            moved = 1;
        }
        if (findOverlap(slot)) {
            if (Math.abs(GameState.vars[79]) > Math.abs(GameState.vars[80])) {
                movePiece(slot, GameState.vars[79], (short) 0);
            } else {
                movePiece(slot, (short) 0, GameState.vars[80]);
            }
        }
        // After a push the piece is shifted so that its first corner lying within 98 units, about
        // 9 pixels, of a corner of record vars[81] meets that corner exactly.
        if (moved != 0) {
            int found = 0;
            short other = GameState.vars[81];
            short edgeCount = GameState.vars[slot + 9];
            short otherEdges = GameState.vars[other + 9];
            int cursor = GameState.vars[slot + 11];
            for (int e = 0; e < edgeCount; e++) {
                int otherCursor = GameState.vars[other + 11];
                for (int f = 0; f < otherEdges; f++) {
                    int dx = GameState.vars[other + 6] + GameState.vars[otherCursor] - (GameState.vars[slot + 6] + GameState.vars[cursor]);
                    int dy = GameState.vars[other + 7] + GameState.vars[otherCursor + 1]
                            - (GameState.vars[slot + 7] + GameState.vars[cursor + 1]);
                    if (Math.abs(dx) < 98 && Math.abs(dy) < 98) {
                        movePiece(slot, (short) dx, (short) dy);
                        found = 1;
                        break;
                    }
                    otherCursor += 2;
                }
                if (found != 0) {
                    break;
                }
                cursor += 2;
            }
        }
        // A second snap attempt catches pieces that the push or the corner alignment brought onto
        // their place.
        if (trySnap(slot)) {
            if (fresh != 0) {
                Engine.worldView.play(8, false);
            }
            selectPrev(false);
        }
    }

    /**
     * Tells whether the piece at slot, placed at (x, y), overlaps other. The stored boxes, taken
     * from current positions, reject distant pairs first; then any corner of one outline inside
     * the other's outline counts as overlap.
     */
    private static boolean overlaps(int slot, int other, int x, int y) {
        short left = GameState.vars[slot];
        short top = GameState.vars[slot + 1];
        short right = GameState.vars[slot + 2];
        short bottom = GameState.vars[slot + 3];
        short otherLeft = GameState.vars[other];
        short otherTop = GameState.vars[other + 1];
        short otherRight = GameState.vars[other + 2];
        short otherBottom = GameState.vars[other + 3];
        if (right < otherLeft) {
            return false;
        }
        if (otherRight < left) {
            return false;
        }
        if (bottom < otherTop) {
            return false;
        }
        if (otherBottom < top) {
            return false;
        }
        short edgeCount = GameState.vars[slot + 9];
        int cursor = GameState.vars[slot + 11];
        short otherEdges = GameState.vars[other + 9];
        int otherCursor = GameState.vars[other + 11];
        for (int k = 0; k < edgeCount; k++) {
            if (Util.pointInPolygon(GameState.vars[cursor] + x, GameState.vars[cursor + 1] + y, GameState.vars, otherEdges,
                    otherCursor, GameState.vars[other + 6], GameState.vars[other + 7])) {
                return true;
            }
            cursor += 2;
        }
        short firstEdge = GameState.vars[slot + 11];
        for (int k = 0; k < otherEdges; k++) {
            if (Util.pointInPolygon(GameState.vars[otherCursor] + GameState.vars[other + 6],
                    GameState.vars[otherCursor + 1] + GameState.vars[other + 7], GameState.vars, edgeCount, firstEdge, x, y)) {
                return true;
            }
            otherCursor += 2;
        }
        return false;
    }

    // Moves a piece one step from (fromX, fromY) towards (toX, toY), rotating it on the way to the given frame.
    private static boolean moveToward(int slot, int fromX, int fromY, int toX, int toY, int frame, int delta) {
        short x = GameState.vars[slot + 6];
        short y = GameState.vars[slot + 7];
        int dx = toX - fromX;
        int dy = toY - fromY;
        // For a diagonal move the larger axis becomes ±64 and the other scales in proportion: from
        // (0, 0) to (300, -150) gives (64, -32).
        if (dx != 0 && dy != 0) {
            if (Math.abs(dx) >= Math.abs(dy)) {
                dy = (dy << 6) / Math.abs(dx);
                if (dx > 0) {
                    dx = 64;
                } else {
                    dx = -64;
                }
            } else {
                dx = (dx << 6) / Math.abs(dy);
                if (dy > 0) {
                    dy = 64;
                } else {
                    dy = -64;
                }
            }
        }
        // speed is delta * 128, so a step along the larger axis is 64 * speed >> 12 = 2 * delta
        // world units; at delta 50 the move above steps (100, -50).
        int speed = delta * 8192 >> 6;
        int stepX = dx * speed >> 6;
        int stepY = dy * speed >> 6;
        int nx = x + (stepX >> 6);
        int ny = y + (stepY >> 6);
        // Arrival is measured as Manhattan distance from the start, and on arrival the piece is
        // set exactly on the target instead of overshooting it.
        int total = Math.abs(toX - fromX) + Math.abs(toY - fromY);
        int travelled = Math.abs(nx - fromX) + Math.abs(ny - fromY);
        GameState.selectSprite(slot);
        if (travelled >= total) {
            GameState.vars[slot + 6] = (short) toX;
            GameState.vars[slot + 7] = (short) toY;
            // On arrival the piece is done only once its frame matches, except in state 7 outside
            // transition mode; until then it keeps turning in place.
            if (GameState.vars[slot + 8] == frame || GameState.subState == 7 && !GameState.transitionPending) {
                GameState.vars[slot + 14] = 0;
                updateBounds(slot);
                GameState.selectSprite(slot);
                return true;
            }
        } else {
            GameState.vars[slot + 6] = (short) nx;
            GameState.vars[slot + 7] = (short) ny;
        }
        // Field 14 counts ticks, and every third one turns the piece a frame forward, so a
        // 180-degree turn of 4 frames takes 12 ticks.
        GameState.vars[slot + 14]++;
        if (GameState.vars[slot + 14] > 2) {
            GameState.vars[slot + 14] = 0;
            cycleFrame(slot, 1);
        }
        updateBounds(slot);
        GameState.selectSprite(slot);
        return false;
    }

    // Reads a little-endian 16-bit value from the level data.
    private static short readShort(int offset) {
        // The low byte is masked to 0 to 255 and the high byte keeps its sign, so bytes 0xFE, 0xFF
        // give -2 and 0x34, 0x12 give 4660.
        return (short) (GameState.bytes[offset] & 0xff | GameState.bytes[offset + 1] << 8);
    }

    /**
     * Returns the first rank 0 to 5 whose threshold sumUpTo(rank, layout) * 1000 the score does
     * not exceed, or 5 past all of them; transition mode always gets 1. With base byte 20 the
     * thresholds are 20000, 24000, 30000, 38000, 48000 and 60000, so 25000 is rank 2 and 70000
     * rank 5.
     */
    private static short rankFor(int score, int layout) {
        if (GameState.transitionPending) {
            return 1;
        }
        short rank;
        for (rank = 0; rank <= 5; rank++) {
            if (score <= sumUpTo(rank, layout) * 1000) {
                return rank;
            }
        }
        return (short) (rank - 1);
    }

    /**
     * A level's threshold is the layout's first byte, 0 to 255, plus (level + 1) * 2 for each
     * level from 1 up, so the steps add 4, 6, 8, 10 and 12; level 3 with base 20 is 20 + 4 + 6 + 8
     * = 38.
     */
    private static int sumUpTo(int level, int layout) {
        if (level == 0) {
            return GameState.bytes[layout] & 0xff;
        }
        return (level + 1 << 1) + sumUpTo(level - 1, layout);
    }

    /**
     * Moves all seven pieces and every cut, including its animated end, by (vars[76], vars[77]) on
     * each call; once vars[78] gathers more than 60 time units both steps flip sign and the count
     * restarts. With 24 and 0 the board moves 24 units right per tick, then left after the flip.
     */
    private static void shake(int delta) {
        GameState.vars[78] += delta;
        short stepX = 0;
        short stepY = 0;
        if (GameState.vars[76] != 0) {
            stepX = GameState.vars[76];
            if (GameState.vars[78] > 60) {
                GameState.vars[76] = (short) -GameState.vars[76];
            }
        }
        if (GameState.vars[77] != 0) {
            stepY = GameState.vars[77];
            if (GameState.vars[78] > 60) {
                GameState.vars[77] = (short) -GameState.vars[77];
            }
        }
        if (GameState.vars[78] > 60) {
            GameState.vars[78] = 0;
        }
        int piece = GameState.vars[55] + 16;
        for (int k = 1; k <= 7; k++) {
            GameState.selectSprite(piece);
            GameState.vars[piece + 6] += stepX;
            GameState.vars[piece + 7] += stepY;
            updateBounds(piece);
            piece += 16;
        }
        short cutCount = GameState.vars[85];
        int cursor = GameState.vars[86];
        for (int k = 0; k < cutCount; k++) {
            GameState.vars[cursor] += stepX;
            GameState.vars[cursor + 1] += stepY;
            GameState.vars[cursor + 2] += stepX;
            GameState.vars[cursor + 3] += stepY;
            GameState.vars[cursor + 4] += stepX;
            GameState.vars[cursor + 5] += stepY;
            cursor += 6;
        }
    }

    /**
     * True when both points a and b lie within 16 units of the infinite line through (x1, y1) and
     * (x2, y2); callers check the segments' extents themselves.
     */
    private static boolean onSameLine(int x1, int y1, int x2, int y2, int ax, int ay, int bx, int by) {
        if (isNearLine(x1, y1, x2, y2, ax, ay) && isNearLine(x1, y1, x2, y2, bx, by)) {
            return true;
        }
        return false;
    }

    /**
     * Vertical and horizontal lines compare a single coordinate; other lines are treated as slope
     * ±1, whose distance |slope * px - py + offset| / √2 is taken as integerSqrt(v² / 2). Line (0,
     * 0)-(100, 100) and point (10, 30) give v = -20 and √200, about 14, under the 16-unit
     * tolerance.
     */
    private static boolean isNearLine(int x1, int y1, int x2, int y2, int px, int py) {
        int abs;
        if (Math.abs(x1 - x2) < 16) {
            abs = Math.abs(px - x1);
        } else if (Math.abs(y1 - y2) < 16) {
            abs = Math.abs(py - y1);
        } else {
            int slope;
            if ((y2 - y1) * (x2 - x1) > 0) {
                slope = 1;
            } else {
                slope = -1;
            }
            int offset = y1 - slope * x1;
            int squared;
            abs = Util.integerSqrt(squared = (slope * px - py + offset) * (slope * px - py + offset) / 2);
        }
        if (abs < 16) {
            return true;
        }
        return false;
    }

    // Gathers the distinct corner points of all pieces into the list at vars[84].
    private static void collectVertices() {
        // Corners are world positions, outline point plus record origin, and one within 16 units
        // on both axes of a listed corner counts as the same point, so shared corners of
        // neighbouring pieces are listed once.
        int piece = GameState.vars[55];
        int vertexCount = 0;
        for (int k = 0; k <= 7; k++) {
            short edgeCount = GameState.vars[piece + 9];
            int cursor = GameState.vars[piece + 11];
            for (int e = 0; e < edgeCount; e++) {
                int entry = GameState.vars[84];
                int seen;
                for (seen = 0; seen < vertexCount; seen++) {
                    int dx = GameState.vars[entry] - (GameState.vars[cursor] + GameState.vars[piece + 6]);
                    int dy = GameState.vars[entry + 1] - (GameState.vars[cursor + 1] + GameState.vars[piece + 7]);
                    if (Math.abs(dx) < 16 && Math.abs(dy) < 16) {
                        break;
                    }
                    entry += 2;
                }
                if (seen >= vertexCount) {
                    vertexCount++;
                    GameState.vars[entry] = (short) (GameState.vars[cursor] + GameState.vars[piece + 6]);
                    GameState.vars[entry + 1] = (short) (GameState.vars[cursor + 1] + GameState.vars[piece + 7]);
                }
                cursor += 2;
            }
            piece += 16;
        }
        GameState.vars[83] = (short) vertexCount;
    }

    // Collects the inner cut lines between vertices that lie on piece edges but not on the outline.
    private static void collectCuts() {
        short target = GameState.vars[55];
        short vertexCount = GameState.vars[83];
        int cursor = GameState.vars[84];
        int cutCount = 0;
        int out = GameState.vars[86];
        for (int a = 0; a < vertexCount; a++) {
            int otherCursor = GameState.vars[84] + 2 * (a + 1);
            short ax = GameState.vars[cursor];
            short ay = GameState.vars[cursor + 1];
            for (int b = a + 1; b < vertexCount; b++) {
                int edgeCursor = GameState.vars[target + 11];
                short edgeCount = GameState.vars[target + 9];
                short bx = GameState.vars[otherCursor];
                short by = GameState.vars[otherCursor + 1];
                int e;
                // A pair lies on the outline when it matches an edge's ends in either order, or is
                // collinear with the edge and overlaps it along the edge's axis or inside its box;
                // such pairs are skipped.
                for (e = 0; e < edgeCount; e++) {
                    short ex1;
                    short ey1;
                    short ex2;
                    short ey2;
                    if (e < edgeCount - 1) {
                        ex1 = GameState.vars[edgeCursor];
                        ey1 = GameState.vars[edgeCursor + 1];
                        ex2 = GameState.vars[edgeCursor + 2];
                        ey2 = GameState.vars[edgeCursor + 3];
                    } else {
                        ex1 = GameState.vars[edgeCursor];
                        ey1 = GameState.vars[edgeCursor + 1];
                        ex2 = GameState.vars[GameState.vars[target + 11]];
                        ey2 = GameState.vars[GameState.vars[target + 11] + 1];
                    }
                    int abs = Math.abs(ex1 - ax);
                    int abs1 = Math.abs(ex2 - bx);
                    int abs2 = Math.abs(ey1 - ay);
                    int abs3 = Math.abs(ey2 - by);
                    int onEdge;
                    if (abs < 16 && abs1 < 16 && abs2 < 16 && abs3 < 16) {
                        onEdge = 1;
                    } else {
                        int abs4 = Math.abs(ex1 - bx);
                        int abs5 = Math.abs(ex2 - ax);
                        int abs6 = Math.abs(ey1 - by);
                        int abs7 = Math.abs(ey2 - ay);
                        if (abs4 < 16 && abs5 < 16 && abs6 < 16 && abs7 < 16) {
                            onEdge = 1;
                        } else if (onSameLine(ex1, ey1, ex2, ey2, ax, ay, bx, by)) {
                            int abs8 = Math.abs(ex1 - ex2);
                            int abs9;
                            if ((abs9 = Math.abs(ey1 - ey2)) < 16 && (ax < Math.max(ex1, ex2)
                                    && ax > Math.min(ex1, ex2) || ex1 < Math.max(ax, bx) && ex1 > Math.min(ax, bx)
                                    || bx < Math.max(ex1, ex2) && bx > Math.min(ex1, ex2)
                                    || ex2 < Math.max(ax, bx) && ex2 > Math.min(ax, bx))) {
                                onEdge = 1;
                            } else if (abs8 < 16 && (ay < Math.max(ey1, ey2) && ay > Math.min(ey1, ey2)
                                    || ey1 < Math.max(ay, by) && ey1 > Math.min(ay, by)
                                    || by < Math.max(ey1, ey2) && by > Math.min(ey1, ey2)
                                    || ey2 < Math.max(ay, by) && ey2 > Math.min(ay, by))) {
                                onEdge = 1;
                            } else if (ay < Math.max(ey1, ey2) && ay > Math.min(ey1, ey2) && ax < Math.max(ex1, ex2)
                                    && ax > Math.min(ex1, ex2)) {
                                onEdge = 1;
                            } else if (by < Math.max(ey1, ey2) && by > Math.min(ey1, ey2) && bx < Math.max(ex1, ex2)
                                    && bx > Math.min(ex1, ex2)) {
                                onEdge = 1;
                            } else if (ey1 < Math.max(ay, by) && ey1 > Math.min(ay, by) && ex1 < Math.max(ax, bx)
                                    && ex1 > Math.min(ax, bx)) {
                                onEdge = 1;
                            } else if (ey2 < Math.max(ay, by) && ey2 > Math.min(ay, by) && ex2 < Math.max(ax, bx)
                                    && ex2 > Math.min(ax, bx)) {
                                onEdge = 1;
                            } else {
                                onEdge = 0;
                            }
                        } else {
                            onEdge = 0;
                        }
                    }
                    if (onEdge != 0) {
                        break;
                    }
                    edgeCursor += 2;
                }
                // Only pairs off the outline reach here; a pair becomes a cut when it is collinear
                // with some piece edge and both ends lie within 16 units of that edge's box.
                if (e >= edgeCount) {
                    int piece = GameState.vars[55] + 16;
                    int crosses = 0;
                    for (int k = 1; k <= 7 && crosses == 0; k++) {
                        int pieceCursor = GameState.vars[piece + 11];
                        short pieceEdges = GameState.vars[piece + 9];
                        for (int f = 0; f < pieceEdges; f++) {
                            int x1;
                            int y1;
                            int x2;
                            int y2;
                            if (f < pieceEdges - 1) {
                                x1 = GameState.vars[pieceCursor] + GameState.vars[piece + 6];
                                y1 = GameState.vars[pieceCursor + 1] + GameState.vars[piece + 7];
                                x2 = GameState.vars[pieceCursor + 2] + GameState.vars[piece + 6];
                                y2 = GameState.vars[pieceCursor + 3] + GameState.vars[piece + 7];
                            } else {
                                x1 = GameState.vars[pieceCursor] + GameState.vars[piece + 6];
                                y1 = GameState.vars[pieceCursor + 1] + GameState.vars[piece + 7];
                                x2 = GameState.vars[GameState.vars[piece + 11]] + GameState.vars[piece + 6];
                                y2 = GameState.vars[GameState.vars[piece + 11] + 1] + GameState.vars[piece + 7];
                            }
                            if (onSameLine(x1, y1, x2, y2, ax, ay, bx, by) && ay <= Math.max(y1, y2) + 16
                                    && ay >= Math.min(y1, y2) - 16 && ax <= Math.max(x1, x2) + 16
                                    && ax >= Math.min(x1, x2) - 16 && by <= Math.max(y1, y2) + 16
                                    && by >= Math.min(y1, y2) - 16 && bx <= Math.max(x1, x2) + 16
                                    && bx >= Math.min(x1, x2) - 16) {
                                crosses = 1;
                                break;
                            }
                            pieceCursor += 2;
                        }
                        piece += 16;
                    }
                    if (crosses != 0) {
                        cutCount++;
                        // collectCuts fills the two ends; resetCuts later orders them and sets the
                        // animated end in fields 4 and 5.
                        GameState.vars[out] = (short) ax;
                        GameState.vars[out + 1] = (short) ay;
                        GameState.vars[out + 2] = (short) bx;
                        GameState.vars[out + 3] = (short) by;
                        out += 6;
                    }
                }
                otherCursor += 2;
            }
            cursor += 2;
        }
        GameState.vars[85] = (short) cutCount;
    }

    // Orders each cut so it starts at the end nearer the origin and rewinds its animated end point.
    private static void resetCuts(boolean flag) {
        short cutCount = GameState.vars[85];
        int cursor = GameState.vars[86];
        for (int k = 0; k < cutCount; k++) {
            // Squared distances from the world origin decide the order: (30, 40)-(3, 4) gives 2500
            // and 25, so the ends swap; equal distances also swap.
            int startDist = GameState.vars[cursor] * GameState.vars[cursor] + GameState.vars[cursor + 1] * GameState.vars[cursor + 1];
            int endDist;
            if ((endDist = GameState.vars[cursor + 2] * GameState.vars[cursor + 2]
                    + GameState.vars[cursor + 3] * GameState.vars[cursor + 3]) <= startDist) {
                short swapX = GameState.vars[cursor + 2];
                GameState.vars[cursor + 2] = GameState.vars[cursor];
                GameState.vars[cursor] = swapX;
                short swapY = GameState.vars[cursor + 3];
                GameState.vars[cursor + 3] = GameState.vars[cursor + 1];
                GameState.vars[cursor + 1] = swapY;
            }
            GameState.vars[cursor + 4] = GameState.vars[cursor];
            GameState.vars[cursor + 5] = GameState.vars[cursor + 1];
            cursor += 6;
        }
    }

    /**
     * Grows each cut's animated end toward its far end and returns true when all are complete, at
     * once if there are none. Direction is scaled as in moveToward, but speed is delta * 16, a
     * quarter world unit per time unit along the larger axis, and delta is capped at 128, so a
     * step is at most 32 units. A particle is spawned at each end still moving.
     */
    private static boolean animateCuts(int delta) {
        if (delta > 128) {
            delta = 128;
        }
        short cutCount = GameState.vars[85];
        int cursor = GameState.vars[86];
        boolean done = true;
        for (int k = 0; k < cutCount; k++) {
            short x1 = GameState.vars[cursor];
            short y1 = GameState.vars[cursor + 1];
            short x2 = GameState.vars[cursor + 2];
            short y2 = GameState.vars[cursor + 3];
            short cx = GameState.vars[cursor + 4];
            short cy = GameState.vars[cursor + 5];
            int dx = x2 - x1;
            int dy = y2 - y1;
            if (dx != 0 && dy != 0) {
                if (Math.abs(dx) >= Math.abs(dy)) {
                    dy = (dy << 6) / Math.abs(dx);
                    if (dx > 0) {
                        dx = 64;
                    } else {
                        dx = -64;
                    }
                } else {
                    dx = (dx << 6) / Math.abs(dy);
                    if (dy > 0) {
                        dy = 64;
                    } else {
                        dy = -64;
                    }
                }
            }
            int speed = delta * 1024 >> 6;
            int stepX = dx * speed >> 6;
            int stepY = dy * speed >> 6;
            int nx = cx + (stepX >> 6);
            int ny = cy + (stepY >> 6);
            int total = Math.abs(x2 - x1) + Math.abs(y2 - y1);
            int travelled = Math.abs(nx - x1) + Math.abs(ny - y1);
            int sx = nx * 24 >> 8;
            sx += 120;
            int sy0;
            int sy = (sy0 = ny * 24 >> 8) + 160;
            if (travelled >= total) {
                GameState.vars[cursor + 4] = (short) x2;
                GameState.vars[cursor + 5] = (short) y2;
            } else {
                GameState.vars[cursor + 4] = (short) nx;
                GameState.vars[cursor + 5] = (short) ny;
                Effects.spawnParticle(2, 512, 1235, sx << 6, sy << 6, 0, 0, 7, 2, Math.abs(Util.randomBelow(4)));
                done = false;
            }
            cursor += 6;
        }
        return done;
    }

    /**
     * Draws each cut from its start to its animated end in screen coordinates, and draws none
     * while the Sequencer menu is open or selecting.
     */
    private static void drawCuts() {
        short cutCount = GameState.vars[85];
        int cursor = GameState.vars[86];
        if (!Sequencer.menuOpen && !Sequencer.selecting) {
            for (int k = 0; k < cutCount; k++) {
                short x1 = GameState.vars[cursor];
                short y1 = GameState.vars[cursor + 1];
                short x2 = GameState.vars[cursor + 4];
                short y2 = GameState.vars[cursor + 5];
                int sx1 = x1 * 24 >> 8;
                sx1 += 120;
                int sy1;
                int sy1b = (sy1 = y1 * 24 >> 8) + 160;
                int sx2 = x2 * 24 >> 8;
                sx2 += 120;
                int sy2;
                LevelScene.drawLine(sx1, sy1b, sx2, (sy2 = y2 * 24 >> 8) + 160, 31, 2);
                cursor += 6;
            }
            return;
        }
    }

    /**
     * Counts pieces 1 to 7 whose field 15 is positive, which trySnap sets on a snap.
     */
    private static int countPlaced() {
        int piece = GameState.vars[55] + 16;
        int placed = 0;
        for (int k = 1; k <= 7; k++) {
            if (GameState.vars[piece + 15] > 0) {
                placed++;
            }
            piece += 16;
        }
        return placed;
    }

    /**
     * Ranks the score as if the pace so far held for all seven pieces: score 9000 with 3 snapped
     * gives 3000 * 7 = 21000, rank 1 for a base byte of 20; 0 snapped returns -1.
     */
    private static int averageRank(int placed) {
        if (placed == 0) {
            return -1;
        }
        int average;
        return rankFor((average = (GameState.moveDist + GameState.cacheTick) / placed) * 7, GameState.vars[70]);
    }

    // Cosine of the given 45 degree step in 16.16 fixed point.
    private static int cosFixed(int step) {
        switch (step) {
        case 0:
            return 65536;
        case 1:
            return 46340;
        case 2:
            return 0;
        case 3:
            return -46340;
        case 4:
            return -65536;
        case 5:
            return -46340;
        case 6:
            return 0;
        case 7:
            return 46340;
        default:
            // Steps outside 0 to 7 give 0.
            return 0;
        }
    }

    // Sine of the given 45 degree step in 16.16 fixed point.
    private static int sinFixed(int step) {
        switch (step) {
        case 0:
            return 0;
        case 1:
            return 46340;
        case 2:
            return 65536;
        case 3:
            return 46340;
        case 4:
            return 0;
        case 5:
            return -46340;
        case 6:
            return -65536;
        case 7:
            return -46340;
        default:
            return 0;
        }
    }
}
