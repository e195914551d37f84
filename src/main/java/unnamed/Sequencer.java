/*
 * Runs a small command script that drives the game by writing to Input.keys, waiting on time or
 * game values, and showing item boxes and key hints. loadScript fills the commands array with
 * every section. seekSection then picks one section, ends any previous run and sets cursor, end
 * and exitOffset. step is called each frame to handle skip and menu keys before execute runs the
 * command at cursor. Each command is stored as opcode, argument count, then the arguments, and
 * advance moves past one whole record. setKeyMask and drawCountdown share pendingMenu and
 * fadeTimer to draw a timed hint for the injected key, and stopAll resets the shared flags between
 * runs.
 */
package unnamed;

import java.io.IOException;

public final class Sequencer {
    private static int tickCounter;
    /**
     * Flat script buffer holding all sections back to back; each section is its command count
     * followed by records of opcode, argument count and arguments. A script longer than 4096 ints
     * makes loadScript throw ArrayIndexOutOfBoundsException.
     */
    private static int[] commands = new int[4096];
    /**
     * Index of the current command's opcode.
     */
    private static int cursor;
    /**
     * Index just past the last record of the current section; advance ends the run when cursor
     * reaches it.
     */
    private static int end;
    /**
     * Index of the last record in the section; the skip key jumps here and case 3 gives it an
     * extra draw.
     */
    private static int exitOffset;
    /**
     * Time summed from GameMain.frameTime for the current timed command; advance zeroes it so each
     * command starts from 0.
     */
    private static int elapsed;
    public static boolean running;
    private static int itemA = -1;
    private static int itemB = -1;
    public static boolean selecting;
    /**
     * When false, player input is consumed by the script: execute zeroes Input.keys and step
     * handles skip and menu keys. When true, step skips that handling and injected keys are
     * removed by mask, so the player's own keys remain. stopAll sets it to true.
     */
    private static boolean clearOnRelease;
    private static boolean clockRunning = true;
    /**
     * Tracks the two-call press pattern: true after keys were ORed in, so the next call of a press
     * command removes them and advances.
     */
    private static boolean toggled;
    public static boolean menuOpen = false;
    private static int cooldown = 0;
    /**
     * Key mask whose hint drawCountdown draws; -1 means none.
     */
    private static int pendingMenu = -1;
    /**
     * Remaining hint time, counted down by drawCountdown; it starts at -1, so no hint shows before
     * setKeyMask.
     */
    private static int fadeTimer = -1;

    public static void setCounter(int counter) {
        tickCounter = counter;
    }

    public static void reset(int counter) { setCounter(counter); }

    /**
     * Reads from the current Util input: a skipped short, the section count, then per section a
     * command count, and per command an opcode, an argument count and that many ints. Everything
     * but the first short is stored in order. Example: one section holding a single wait of 500
     * becomes 1, 0, 1, 500 from index 0.
     */
    public static void loadScript() throws IOException {
        Util.readShort();
        int sectionCount = Util.readUnsignedByte();
        int pos = 0;
        for (int s = 0; s < sectionCount; s++) {
            int groupCount = Util.readInt();
            commands[pos++] = groupCount;
            for (int g = 0; g < groupCount; g++) {
                commands[pos++] = Util.readInt();
                int len = Util.readInt();
                commands[pos++] = len;
                for (int k = 0; k < len; k++) {
                    commands[pos++] = Util.readInt();
                }
            }
        }
    }

    /**
     * Skips earlier sections by reading each command count and jumping over every record. This
     * leaves cursor on the first opcode of the requested section, then walks its records to find
     * end and exitOffset. Example: a section 2, 0,1,500, 8,1,4 starting at index 10 gives cursor
     * 11, exitOffset 14 and end 17. The section index must be below the count loaded.
     */
    public static void seekSection(int section) {
        stopAll();
        end = 0;
        cursor = 0;
        int offset = 0;
        for (int s = 0; s < section; s++) {
            int n = commands[cursor++];
            for (int k = 0; k < n; k++) {
                cursor++;
                int len = commands[cursor++];
                cursor += len;
            }
        }
        int total = commands[cursor++];
        end = cursor;
        for (int t = 0; t < total; t++) {
            if (t == total - 1) {
                exitOffset = end;
            }
            end++;
            int len = commands[end++];
            end += len;
        }
        running = true;
    }

    /**
     * Skips the opcode, count and arguments of the current record, so a record 0,1,500 at 11 moves
     * cursor to 14. Reaching end clears running and calls stopAll, which also zeroes Input.keys.
     */
    private static void advance() {
        if ((cursor += 2 + commands[cursor + 1]) >= end) {
            running = false;
            stopAll();
        }
        elapsed = 0;
    }

    /**
     * Builds the two handles used by the box commands. itemA comes from a 7-short header written
     * at basePtr plus whatever createObject and the sprite push after it. itemB comes from
     * createPanel(98, 87).
     */
    public static void setupItems() {
        int first = 1;
        int limit = 95;
        int step = 10;
        GameState.stack[GameState.basePtr + 4] = -32758;
        Util.copyTransformedRect(GameState.stack, GameState.basePtr, 12, 58, 120, -115);
        short left = GameState.stack[GameState.basePtr];
        short top = GameState.stack[GameState.basePtr + 1];
        int width = Util.tmpRect[2] - left;
        short base = GameState.basePtr;
        // basePtr and objectCount are saved so that what the nested creation calls push can be
        // measured and then undone; the header's slot 6 records where that pushed data begins.
        int savedFlags = GameState.objectCount;
        GameState.basePtr += 7;
        GameState.stack[base + 6] = GameState.basePtr;
        ObjectSpawner.createObject(12, -32768, 58, false, 120, -115);
        TextRenderer.setMode(1);
        // The sprite is inset 10 on each side and 8 from the top, hence left + 10 and width - 20.
        SpriteLayout.balanceSprite(SpriteLayout.createSprite((short) (left + 10), top + 8, (short) (width - 20), 40, 1, (short) TextRenderer.textWidth, 1, 95));
        // delta counts the shorts pushed since base, header included, and slot 5 keeps how many
        // objects were added. Both counters are then restored and the measured block is handed to
        // allocate as itemA.
        byte delta = (byte) (GameState.basePtr - base);
        GameState.basePtr = base;
        GameState.stack[base + 5] = (short) (GameState.objectCount - savedFlags);
        GameState.objectCount = savedFlags;
        itemA = GameState.allocate((short) delta);
        itemB = SceneBuilder.createPanel(98, 87);
        // Both handles are released once built; execute and step hold them only while a box or the
        // menu is shown.
        GameState.release(itemA);
        GameState.release(itemB);
    }

    /**
     * Runs one call of the command at cursor, whose arguments start at cursor + 2. Waiting
     * commands return without advance and are run again on the next step. An opcode with no case
     * does nothing and leaves cursor in place.
     */
    private static void execute() {
        switch (commands[cursor]) {
            case 0:
                // wait <timeout>
                if (!clearOnRelease) {
                    Input.keys = 0;
                }
                // Example: a timeout of 1000 with a frameTime of 100 advances on the tenth call.
                if ((elapsed += GameMain.frameTime) >= commands[cursor + 2]) {
                    advance();
                }
            break;
            case 1:
                {
                    if (!clearOnRelease) {
                        Input.keys = 0;
                    }
                    int kind;
                    int value;
                    // Argument 0 picks GameState.valueA or valueB, and any other selector gives
                    // -1. The command waits until that value equals argument 1.
                    switch (kind = commands[cursor + 2]) {
                        case 0:
                            value = GameState.valueA;
                        break;
                        case 1:
                            value = GameState.valueB;
                        break;
                        default:
                            value = -1;
                    }

                    if (value == commands[cursor + 3]) {
                        advance();
                    }
                    break;
                }
            case 2:
                // press and release <keys>
                if (toggled) {
                    if (!clearOnRelease) {
                        Input.keys = 0;
                    } else {
                        // In pass-through mode only the injected bits are cleared, so keys the
                        // player holds survive.
                        Input.keys &= ~commands[cursor + 2];
                    }

                    setKeyMask(commands[cursor + 2]);
                    toggled = false;
                    advance();
                } else {
                    if (!clearOnRelease) {
                        Input.keys = 0;
                    }

                    Input.keys |= commands[cursor + 2];
                    setKeyMask(commands[cursor + 2]);
                    toggled = true;
                }
            break;
            case 3:
                // show item box and wait for confirmation
                int forceScore = 0;
                // A positive argument 2 draws the cursorHandle item instead of itemB.
                if (commands[cursor + 4] > 0) {
                    forceScore = 1;
                }

                // The box opens on the first call, and the command then waits until a key in the
                // 0xC020 mask (49184) is pressed.
                if (selecting) {
                    if (Input.isPressed(49184)) {
                        GameState.release(itemA);
                        GameState.hold(itemB);
                        if (forceScore != 0) {
                            SceneBuilder.drawOffsetItem(GameState.cursorHandle, 98);
                        } else {
                            SceneBuilder.drawOffsetItem((short) itemB, 98);
                        }

                        selecting = false;
                        GameState.flush();
                        advance();
                    }
                } else {
                    GameState.hold(itemA);
                    // Zeroing fadeTimer makes the next drawCountdown drop any key hint behind the
                    // box.
                    fadeTimer = 0;
                    if (forceScore != 0) {
                        SceneBuilder.drawOffsetItem(GameState.cursorHandle, 89);
                    } else {
                        SceneBuilder.drawOffsetItem((short) itemB, 89);
                    }

                    // On the section's last record, itemB or cursorHandle is also drawn with 98
                    // before the box opens.
                    if (cursor == exitOffset) {
                        if (forceScore != 0) {
                            SceneBuilder.drawItem(GameState.cursorHandle, 98);
                        } else {
                            SceneBuilder.drawItem((short) itemB, 98);
                        }
                    }

                    int boxType = commands[cursor + 2];
                    int boxMode;
                    // Mode 2 reaches layoutBox as 0 but also releases itemB.
                    if ((boxMode = commands[cursor + 3]) == 2) {
                        boxMode = 0;
                        GameState.release(itemB);
                    }

                    SceneBuilder.layoutBox(itemA, boxType, 1, boxMode);
                    GameState.flush();
                    selecting = true;
                }

                GameState.expandClip(itemA);
                GameState.expandClip(itemB);
                if (!clearOnRelease) {
                    Input.keys = 0;
                }
            break;
            case 4:
                // set input mode
                if (commands[cursor + 2] > 0) {
                    clearOnRelease = true;
                    GameState.release(itemB);
                } else {
                    clearOnRelease = false;
                    if (commands[cursor + 3] > 0) {
                        GameState.hold(itemB);
                    } else {
                        GameState.release(itemB);
                    }
                }

                // Keys are cleared in both modes so nothing pressed before the switch carries
                // over.
                Input.keys = 0;
                advance();
            break;
            case 5:
                // resume/stop the clock
                if (commands[cursor + 2] > 0) {
                    SceneBuilder.clearDirty(GameState.panelHandle);
                    clockRunning = true;
                } else {
                    SceneBuilder.applyChange(GameState.panelHandle, 0);
                    clockRunning = false;
                }

                advance();
            break;
            case 6:
                // refresh screen
                if (commands[cursor + 2] > 0) {
                    SceneBuilder.drawOffsetItem((short) itemB, commands[cursor + 2]);
                } else {
                    SceneBuilder.drawOffsetItem((short) itemB, 98);
                }

                GameState.flush();
                advance();
            break;
            case 7:
                // hold <keys> for <timeout>
                if (!clearOnRelease) {
                    Input.keys = 0;
                }

                Input.keys |= commands[cursor + 3];
                setKeyMask(commands[cursor + 3]);
                toggled = true;
                if ((elapsed += GameMain.frameTime) >= commands[cursor + 2]) {
                    if (!clearOnRelease) {
                        Input.keys = 0;
                    }

                    advance();
                }
            break;
            case 8:
                // release <keys>
                if (!clearOnRelease) {
                    Input.keys = 0;
                } else {
                    Input.keys &= ~commands[cursor + 2];
                }

                setKeyMask(commands[cursor + 2]);
                toggled = false;
                advance();
            break;
            case 11:
                // press the key chosen by stack[58], or the first of the other three
                if (commands[cursor + 2] > 0) {
                    if (toggled) {
                        Input.keys = 0;
                        setKeyMask(Util.bitMasks[GameState.stack[58]]);
                        toggled = false;
                        advance();
                        break;
                    }
                    Input.keys = 0;
                    Input.keys = 0 | Util.bitMasks[GameState.stack[58]];
                    setKeyMask(Util.bitMasks[GameState.stack[58]]);
                    toggled = true;
                } else {
                    for (int i = 0; i < 4; i++) {
                        if (i != GameState.stack[58]) {
                            if (toggled) {
                                Input.keys = 0;
                                setKeyMask(Util.bitMasks[i]);
                                toggled = false;
                                advance();
                                break;
                            }

                            Input.keys = 0;
                            setKeyMask(Util.bitMasks[i]);
                            Input.keys |= Util.bitMasks[i];
                            toggled = true;
                            break;
                        }
                    }
                }
            break;
            case 12:
                // press a number key
                short bit;
                // A positive argument presses the digit equal to StageRunner.matchCount. Otherwise
                // it presses 9, or 8 when matchCount is 9, so the digit never equals it. Example:
                // matchCount 3 gives mask 1 << 3 = 8, which drawCountdown shows as '3'.
                if (commands[cursor + 2] > 0) {
                    bit = StageRunner.matchCount;
                } else {
                    bit = 9;
                    if (StageRunner.matchCount == 9) {
                        bit = 8;
                    }
                }

                if (toggled) {
                    Input.keys = 0;
                    setKeyMask(1 << bit);
                    toggled = false;
                    advance();
                } else {
                    Input.keys = 0;
                    Input.keys = 0 | 1 << bit;
                    setKeyMask(1 << bit);
                    toggled = true;
                }
            break;
            case 21:
                // press the number key next to the current lane, or the current lane's own
                int lane;
                if (commands[cursor + 2] == 0) {
                    // The neighbour is targetValue + 1, except at 9 or above, where it is
                    // targetValue - 1; for example, 4 gives mask 1 << 5 = 32.
                    lane = CreatureScene.targetValue < 9 ? CreatureScene.targetValue + 1 : CreatureScene.targetValue - 1;
                    if (toggled) {
                        Input.keys = 0;
                        setKeyMask(1 << lane);
                        toggled = false;
                        advance();
                    } else {
                        Input.keys = 0;
                        Input.keys = 0 | 1 << lane;
                        setKeyMask(1 << lane);
                        toggled = true;
                    }
                } else {
                    lane = CreatureScene.targetValue;
                    if (toggled) {
                        Input.keys = 0;
                        setKeyMask(1 << lane);
                        toggled = false;
                        advance();
                    } else {
                        Input.keys = 0;
                        Input.keys = 0 | 1 << lane;
                        setKeyMask(1 << lane);
                        toggled = true;
                    }
                }
            break;
            case 31:
                int id = commands[cursor + 2];
                // Only the hint is set here. No key is injected, toggled is untouched, and the
                // command advances once LevelScene.checkProximity(id) returns true.
                setKeyMask(Input.dpadBits);
                if (LevelScene.checkProximity(id)) {
                    advance();
                }
        }
    }

    /**
     * Handles above 0 are released, so the initial -1 is skipped. Flags are reset so the next run
     * starts with no box, no menu, no injected keys and input passing through. running and
     * fadeTimer are left to the caller.
     */
    private static void stopAll() {
        if (itemA > 0) {
            GameState.release(itemA);
        }

        if (itemB > 0) {
            GameState.release(itemB);
        }

        if (!clockRunning) {
            SceneBuilder.clearDirty(GameState.panelHandle);
        }

        selecting = false;
        clearOnRelease = true;
        toggled = false;
        menuOpen = false;
        cooldown = 0;
        Input.keys = 0;
        pendingMenu = -1;
    }

    // shows the hint for the given key until fadeTimer runs out
    private static void setKeyMask(int mask) {
        pendingMenu = mask;
        GameState.flush();
        // Each call restarts the hint at 512 units of GameMain.frameTime.
        fadeTimer = 512;
    }

    /**
     * Called per frame: fadeTimer is reduced first, the hint for pendingMenu is drawn, and the
     * hint is dropped once the timer is at or below 0, so the last frame is still drawn. Example:
     * 512 with a frameTime of 128 draws four frames, and the timer reaches 0 on the fourth.
     */
    public static void drawCountdown() {
        if (fadeTimer > 0) {
            fadeTimer -= GameMain.frameTime;
        }

        // A single bit 1 << n for n from 0 to 9 draws digit n near x 212 on panel 82. Masks 1024,
        // 2048, 4096 and 8192, alone or combined with the bit of the digit they show (1028, 2112,
        // 4352, 8208), draw 2, 6, 8 and 4 on panels 85, 84, 86 and 83 at shifted positions. 16384
        // draws the same 5 as 32, and any unlisted mask, including -1, draws nothing.
        switch (pendingMenu) {
            case 1:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('0', 212 - (TextRenderer.charWidth('9') >> 1) + 1, 22);
            break;
            case 2:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('1', 212 - (TextRenderer.charWidth('0') >> 1) + 1, 22);
            break;
            case 4:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('2', 212 - (TextRenderer.charWidth('1') >> 1) + 1, 22);
            break;
            case 8:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('3', 212 - (TextRenderer.charWidth('2') >> 1) + 1, 22);
            break;
            case 16:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('4', 212 - (TextRenderer.charWidth('3') >> 1) + 1, 22);
            break;
            case 32:
            case 16384:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('5', 212 - (TextRenderer.charWidth('4') >> 1) + 1, 22);
            break;
            case 64:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('6', 212 - (TextRenderer.charWidth('5') >> 1) + 1, 22);
            break;
            case 128:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('7', 212 - (TextRenderer.charWidth('6') >> 1) + 1, 22);
            break;
            case 256:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('8', 212 - (TextRenderer.charWidth('7') >> 1) + 1, 22);
            break;
            case 512:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('9', 212 - (TextRenderer.charWidth('8') >> 1) + 1, 22);
            break;
            case 1024:
            case 1028:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 85, 212, 28);
                TextRenderer.drawChar('2', 212 - (TextRenderer.charWidth('1') >> 1) - 2, 6);
            break;
            case 2048:
            case 2112:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 84, 212, 28);
                TextRenderer.drawChar('6', 212 - (TextRenderer.charWidth('5') >> 1) + 17, 22);
            break;
            case 4096:
            case 4352:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 86, 212, 28);
                TextRenderer.drawChar('8', 212 - (TextRenderer.charWidth('7') >> 1), 39);
            break;
            case 8192:
            case 8208:
                TextRenderer.setMode(0);
                Background.drawPanel(12, 83, 212, 28);
                TextRenderer.drawChar('4', 212 - (TextRenderer.charWidth('3') >> 1) - 16, 22);
            break;
            // 131072 and 262144 draw '*' and '#' with text mode 1 instead of 0.
            case 131072:
                TextRenderer.setMode(1);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('*', 212 - (TextRenderer.charWidth('*') >> 1) + 1, 22);
            break;
            case 262144:
                TextRenderer.setMode(1);
                Background.drawPanel(12, 82, 212, 28);
                TextRenderer.drawChar('#', 212 - (TextRenderer.charWidth('#') >> 1) + 1, 22);
        }

        // Any set mask is positive, so the screen is flushed on every frame a hint is pending.
        if (pendingMenu > 0) {
            GameState.flush();
        }

        if (fadeTimer <= 0) {
            pendingMenu = -1;
        }
    }

    /**
     * Returns true when no run is active, after the skip key is handled, or when the command ran
     * and no box awaits input. Returns false while the menu or a selection box is up, and when
     * skip is pressed on or after the last record.
     */
    public static boolean step() {
        if (!running) {
            return true;
        }

        if (cooldown > 0) {
            cooldown -= GameMain.frameTime;
        }

        if (cooldown < 0) {
            cooldown = 0;
        }

        // Skip and menu keys are read only while input is consumed; in pass-through mode execute
        // runs straight away.
        if (!clearOnRelease) {
            // keys is a local copy, so bits cleared from it below leave Input.keys unchanged.
            int keys = Input.keys;
            if (Input.isPressed(65536)) {
                // When seekable, skip jumps to the last record and runs it once, which for a box
                // command opens that box; a second skip there returns false without moving.
                // Otherwise skip ends the run outright.
                if (GameState.seekable) {
                    GameState.flush();
                    if (cursor >= exitOffset) {
                        Input.keys = 0;
                        return false;
                    }

                    cursor = exitOffset;
                    GameState.hold(itemB);
                    selecting = false;
                    execute();
                } else {
                    stopAll();
                    running = false;
                }

                Input.keys = 0;
                return true;
            }

            // The 0xC020 mask closes an open menu; those bits are also removed from the local copy
            // so the same press cannot reopen it below.
            if (Input.isPressed(49184) && menuOpen) {
                GameState.release(itemA);
                SceneBuilder.drawOffsetItem((short) itemB, 98);
                menuOpen = false;
                keys &= ~0xc020;
                GameState.flush();
            }

            // The skip bit never opens the menu, and while a box or the menu is up the 0xC020 mask
            // is ignored as well.
            int pressed = keys & ~65536;
            if (selecting || menuOpen) {
                pressed &= ~0xc020;
            }

            // Keys seen during these opcodes never open the menu; for 2, 7, 11 and 12 they include
            // the bits execute itself ORed into Input.keys.
            if (commands[cursor] == 2 || commands[cursor] == 12 || commands[cursor] == 11 || commands[cursor] == 31 || commands[cursor] == 7) {
                pressed = 0;
            }

            // Any other key opens the menu with box type 193, strips the 0xC020 mask from
            // Input.keys and sets cooldown to 512.
            if (pressed != 0 && !menuOpen && !selecting) {
                GameState.hold(itemA);
                SceneBuilder.drawOffsetItem((short) itemB, 89);
                SceneBuilder.layoutBox(itemA, 193, 1, 0);
                GameState.flush();
                menuOpen = true;
                cooldown = 512;
                Input.keys &= ~0xc020;
            }

            // While the menu is open execute is not called, so the script and any wait timer are
            // paused.
            if (menuOpen) {
                GameState.expandClip(itemA);
                GameState.expandClip(itemB);
                return false;
            }
        }

        execute();
        if (selecting) {
            return false;
        }

        return true;
    }
}
