/*
 * Runs a calendar-style screen as a state machine driven by updateState. It starts with a side
 * choice and a confirmation menu, then shows a lit seasonal background with a month grid where the
 * player browses day entries and opens the current one to dispatch its event. After the last day
 * it plays any extra entries and then reveals an animated results sheet, followed by a rank
 * screen. All methods share static fields and the heap: loadLevelData must run first, since it
 * stores the first free slot in heap[46], and the builders rewind basePtr to that slot. loadMask
 * must succeed before renderLevel, which reads the light mask for every pixel.
 */
package unnamed;

import java.io.IOException;

public final class CalendarScreen extends GameState {
    private static int tick;
    private static short prevButtonId;
    private static short nextButtonId;
    /**
     * Side picked in state 0 through SidePicker.readChoice; every message and sprite naming the
     * side is looked up as 136 + choice.
     */
    public static byte choice;
    /**
     * Handle of the closing tile built for the rank screen; it starts hidden and is shown on the
     * first confirm in state 9.
     */
    private static int resultTile;
    /**
     * eventType, eventParam, weekday, dayOfMonth and month hold the entry bytes at offsets 0, 1,
     * 2, 3 and 4, as read by renderLevel (showResults fills only the first two).
     */
    private static int eventType;
    private static int eventParam;
    private static int weekday;
    private static int dayOfMonth;
    private static int month;
    /**
     * Index 0 to 3 derived from the month; it picks the background box, the tint and the weather
     * effects.
     */
    private static int season;
    /**
     * Month whose grid is currently built; -1 makes the next selectDay call rebuild the grid,
     * which renderLevel relies on.
     */
    private static int shownMonth = -1;
    /**
     * Entry the player is browsing, kept between 0 and dayCount - 1; only when it equals
     * currentDay can the day be opened.
     */
    private static int selectedDay;
    private static short dayButton;
    private static short dayText;
    private static short monthLabel;
    private static short weekdayLabel;
    private static short eventLabel;
    private static short remainingLabel;
    public static int parTime;
    public static int levelParam;
    /**
     * Index of the next entry to play; entries before it count as played, and the menus set it to
     * -1 or dayCount when leaving.
     */
    public static int currentDay;
    private static int dayCount;
    private static int extraCount;
    /**
     * Position in the extra entries; showResults plays entry extraIndex while it is below
     * extraCount and sets it to -1 once the sheet opens.
     */
    public static int extraIndex;
    /**
     * Smallest rank recorded so far, or -1 while none exists; state 8 only ever replaces it with a
     * smaller rank.
     */
    public static int bestRank = -1;
    /**
     * State to enter after the panel animation awaited in state 2: 1 for the open day panel, 3 for
     * the calendar.
     */
    private static short nextState;
    private static short panel = -1;
    private static short monthTitle;
    /**
     * Heap offset of the first of 31 day buttons, placed 10 slots apart; markersStart likewise
     * begins 3 markers placed 12 slots apart.
     */
    private static short dayButtonsStart;
    private static short cursor;
    private static short markersStart;
    private static byte markerCount;
    private static short eventText;
    private static short stamp;
    private static int menuPage;
    private static int weatherEffect = -1, secondEffect = -1;
    /**
     * Day of month under the cursor; state 4 walks it toward the selected entry's day, and a value
     * of 0 puts it one cell before day 1.
     */
    private static byte cursorDay;
    /**
     * Per-pixel light levels from loadMask, indexed with the same positions as the 240 by 320
     * pixel buffer in renderLevel.
     */
    private static byte[] lightMask;
    /**
     * In result phase 2, -1 reveals the score lines, 0 to 7 each reveal one grade, and 8 ends the
     * phase.
     */
    private static int hitCount = 0;
    private static int monthSprite = 0;
    private static int scoreLinesStart = 0;
    private static int gradesStart = 0;
    private static int resultPhase;
    public static boolean showingDetail = false;
    /**
     * February always has 28 days here, so firstWeekday and the grid never include a leap day.
     */
    private static byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public static byte statePhase = 0;
    public static int elapsed;
    public static int auxValue;
    private static short animHandle;
    public static byte sideIndex;
    public static int sessionTicks;

    /**
     * Hides the object and returns its handle, so a sprite can be created and hidden in one
     * expression; showHandle makes it drawn again.
     */
    private static short storeHandle(int h) { return disable(h); }
    private static void showHandle(int h) { enableRedraw(h); }
    private static void prepHandle(int h) { expandClip(h); }
    private static void resetHeap() { resetClip(); }
    private static short beginDraw() { return allocateBlank(); }

    public static void pulse(int runtime) {
        tick = tick;
    }

    /**
     * Reads the day table and then the extra-entry table into data. Each entry's start offset is
     * pushed onto heap from slot 54, so day i sits at heap[54 + i]. Extra entries follow the days,
     * and showResults reads them from heap[54 + dayCount + extraIndex].
     */
    public static void loadLevelData() throws IOException {
        // The leading short is read and discarded.
        Util.readShort();
        short ptr = 0;
        basePtr = 54;
        dayCount = (short) Util.readUnsignedByte();

        for (int i = 0; i < dayCount; ++i) {
            heap[basePtr++] = ptr;
            // Each day entry is 5 bytes copied into countTable; readBytes returns the offset after
            // them, which becomes the next entry's start.
            ptr = Util.readBytes(countTable, ptr, 5);
        }

        extraCount = (short) Util.readUnsignedByte();

        for (int i = 0; i < extraCount; ++i) {
            heap[basePtr++] = ptr;
            // Extra entries are 2 bytes: the event type and parameter that showResults reads.
            ptr = Util.readBytes(countTable, ptr, 2);
        }

        // An end offset follows the last entry. heap[45] keeps that offset, and heap[46] keeps the
        // first free slot that the other methods rewind basePtr to. With 3 days and 2 extras, the
        // offsets fill heap[54..58], the end offset goes in heap[59], and heap[46] becomes 60.
        heap[basePtr++] = ptr;
        heap[45] = ptr;
        heap[46] = basePtr;
    }

    /**
     * Resets progress for a new run and opens the side picker, after which updateState waits in
     * state 0. basePtr is rewound to heap[46] before and after the picker is built, so its objects
     * start at the first free slot.
     */
    public static void startLevel() {
        gameMode = 1;
        parTime = 0;
        currentDay = 0;
        statePhase = 2;
        SaveStore.newYear();
        basePtr = heap[46];
        objectCount = 0;
        SidePicker.showOption(7, 142);
        basePtr = heap[46];
        resetHeap();
        state = 0;
    }

    /**
     * runtime 0 builds the menu shown before playing days and leads to state 6; runtime 1 builds
     * the menu shown after the last day and leads to state 7. Page 0 shows the side-specific text
     * and sprite, page 1 a single follow-up message.
     */
    private static void drawMenu(int runtime) {
        basePtr = heap[46];
        objectCount = 0;
        Util.graphics = backBuffer;
        Util.graphics.setColor(0);
        Util.graphics.fillRect(0, 0, 240, 320);
        clearScreen();
        Background.drawBox(12, 58, 120, 160);
        Util.graphics = null;
        beginDraw();
        if (runtime == 0) {
            TextRenderer.resetText();
            if (menuPage == 1) {
                TextRenderer.appendMessage(266);
            } else {
                TextRenderer.appendMessage(169);
                TextRenderer.appendMessage(136 + choice);
                TextRenderer.appendMessage(170);
            }
        } else {
            TextRenderer.resetText();
            if (menuPage == 1) {
                TextRenderer.appendMessage(267);
            } else {
                TextRenderer.appendMessage(136 + choice);
                TextRenderer.appendMessage(171);
            }
        }

        TextRenderer.setMode(1);
        SceneBuilder.createDialog(-32768, 32767, 89, 90);
        if (menuPage == 0) {
            ObjectSpawner.spawnObject(12, -32768, runtime == 0 ? 69 : 70, 38, 59);
        }

        basePtr = heap[46];
        resetHeap();
        state = runtime == 0 ? 6 : 7;
    }

    /**
     * Fills lightMask from the run-encoded resource. Any exception is printed and swallowed, which
     * leaves lightMask as it was or only partly filled.
     */
    public static void loadMask() {
        try {
            Util.input = "".getClass().getResourceAsStream("/lights.msk");
            short width = Util.readShort();
            lightMask = new byte[width * Util.readShort()];

            // each run: start column, row, length, then the mask bytes
            int read;
            // read() takes the first byte of each run so that end of stream (-1) ends the loop;
            // the rest of the run is read as unsigned bytes.
            while ((read = Util.input.read()) != -1) {
                int column = read & 255;
                int row = Util.readUnsignedByte();
                int count = Util.readUnsignedByte();

                for (int i = 0; i < count; ++i) {
                    // Rows are stored width apart, but renderLevel reads the mask with 240-pixel
                    // rows, so the mask's width must be 240 for the rows to line up.
                    lightMask[row * width + column++] = (byte) Util.readUnsignedByte();
                }
            }

            Util.input.close();
            Util.input = null;
        } catch (Exception e) {
            System.err.println("exceptie load mask");
        }
    }

    /**
     * Builds the calendar for currentDay. Once every day has been played, it instead sets
     * currentDay to -1, saves and opens the after-days menu.
     */
    public static void renderLevel() {
        gameMode = 1;
        if (currentDay >= dayCount) {
            currentDay = -1;
            SaveStore.save();
            menuPage = 0;
            drawMenu(1);
        } else {
            basePtr = heap[46];
            objectCount = 0;
            short entry = heap[54 + currentDay];
            eventType = countTable[entry];
            weekday = countTable[entry + 2];
            dayOfMonth = countTable[entry + 3];
            // Season is (month + 1) / 3 with 4 wrapped to 0, so months 11, 0 and 1 give 0 and
            // months 2 to 4 give 1. For month 11, 12 / 3 = 4, which becomes 0.
            season = ((month = countTable[entry + 4]) + 1) / 3;
            if (season == 4) {
                season = 0;
            }

            eventParam = countTable[entry + 1];
            shownMonth = -1;
            selectedDay = currentDay;
            state = 3;
            Util.graphics = backBuffer;
            Background.drawBox(10, 0 + season, 120, 160);
            int pos = 0;
            // The drawn background is copied into pixels, darkened and tinted below, then drawn
            // back over the back buffer.
            snapshot.getRGB(pixels, 0, 240, 0, 0, 240, 320);
            int tint = 16230443;
            switch (season) {
            case 0:
                tint = 5026299;
                break;
            case 1:
                tint = 13104160;
                break;
            case 2:
                tint = 16710980;
                break;
            case 3:
                tint = 16230443;
                break;
            default:
                break;
            }

            // darken towards the edges by squared distance from the centre, then add the tinted light mask
            int darkFactor = 14400 + 25600;

            for (int y = 0; y < 320; ++y) {
                int df = darkFactor;
                darkFactor += (y - 160 << 1) + 1;

                for (int x = 0; x < 240; ++x) {
                    int col;
                    int a = (col = pixels[pos]) >>> 24;
                    int r = col >> 16 & 255;
                    int gg = col >> 8 & 255;
                    int b = col & 255;
                    df += (x - 120 << 1) + 1;
                    // df >> 6 is capped at 255, so a pixel turns fully black once its squared
                    // distance reaches 16320, about 128 pixels. The centre keeps factor 255, and a
                    // corner with df near 40000 drops to 0.
                    int toBlack = 255 - (df >> 6 < 255 ? df >> 6 : 255);
                    r = r * toBlack >> 8;
                    gg = gg * toBlack >> 8;
                    b = b * toBlack >> 8;
                    // The light level plus 10 scales the season tint, so even unlit pixels get a
                    // faint tint; each channel is then clamped to 255 and alpha is kept. Example:
                    // v 0 becomes 10, and a tint red of 255 adds 255 * 10 >> 8 = 9.
                    int v = lightMask[pos] & 255;
                    v += 10;
                    r += ((tint >> 16 & 255) * v >> 8);
                    gg += ((tint >> 8 & 255) * v >> 8);
                    b += ((tint & 255) * v >> 8);
                    if (r > 255) {
                        r = 255;
                    }

                    if (gg > 255) {
                        gg = 255;
                    }

                    if (b > 255) {
                        b = 255;
                    }

                    pixels[pos++] = a << 24 | r << 16 | gg << 8 | b;
                }
            }

            Util.graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);
            Util.graphics = null;
            // Running weather effects are stopped before the season's new ones start; season 1
            // fills both effect slots, the other seasons only weatherEffect.
            if (weatherEffect != -1) {
                EffectFactory.stopEffect(weatherEffect);
            }
            EffectFactory.stopEffect(secondEffect);
            secondEffect = -1;

            switch (season) {
            case 0:
                weatherEffect = EffectFactory.startEffect(7, -1024, 1236, 240, 140, 500, 800);
                break;
            case 1:
                secondEffect = EffectFactory.startEffect(8, -1024, 1236, 240, 140, 1500, 800);
                weatherEffect = EffectFactory.startEffect(9, -1024, 1236, 240, 140, 1500, 1500);
                break;
            case 2:
                weatherEffect = EffectFactory.startEffect(9, -1024, 1236, 240, 140, 1000, 1500);
                break;
            case 3:
                weatherEffect = EffectFactory.startEffect(6, -1024, 1236, 240, 140, 1100, 800);
                break;
            default:
                break;
            }

            Util.graphics = backBuffer;
            // The header line shows message 94, the rank from calcRank and that rank's icon.
            int rank = calcRank();
            TextRenderer.resetText();
            TextRenderer.appendMessage(94);
            TextRenderer.appendChar(':');
            TextRenderer.appendChar(' ');
            TextRenderer.appendInt(rank);
            TextRenderer.appendMessage(MainMenu.iconFor(rank));
            Background.drawBox(12, 95, 120, 0);
            TextRenderer.setMode(1);
            TextRenderer.drawText(32767, 120, 2, 1);
            Util.graphics = null;
            beginDraw();
            // Every day-panel label built below is hidden as soon as it is created and only shown
            // in state 2 when the panel opens.
            kill(panel = ObjectSpawner.addSprite(10, 3, 0, false, 120, 160));
            // The bounds of the panel's last item give the origin the labels are placed from.
            Background.drawBoxRect(10, Background.pickItem(10, 3, Background.countItems(10, 3) - 1), 120, 160, Util.tmpRect);
            short boxX = Util.tmpRect[0];
            short boxY = Util.tmpRect[1];
            weekdayLabel = storeHandle((int) SpriteLayout.spawnSprite(boxX + 24, boxY + 11, 100, 22, 5, 22, 4, 117 + weekday));
            SpriteLayout.setAlignment(dayButton = SpriteLayout.createButton(boxX + 43, boxY + 23, 5), dayOfMonth, 8);
            storeHandle((int) dayButton);
            // dayText uses slots 2 and 1 of dayButton's heap record as its x and y.
            dayText = storeHandle((int) SpriteLayout.createTextSprite(heap[dayButton + 2], heap[dayButton + 1], 46, 5));
            monthLabel = storeHandle((int) SpriteLayout.spawnSprite(boxX + 50, boxY + 23, 100, 22, 5, 22, 4, 279 + month));
            eventLabel = storeHandle((int) SpriteLayout.spawnSprite(boxX + 20, boxY + 39, 115, 60, 6, 22, 4, 55 + eventType));
            TextRenderer.resetText();
            int remaining = dayCount - currentDay;
            TextRenderer.appendInt(remaining);
            TextRenderer.appendChar(' ');
            if (remaining == 1) {
                TextRenderer.appendMessage(178);
            } else {
                TextRenderer.appendMessage(179);
            }

            TextRenderer.appendChar(' ');
            TextRenderer.appendMessage(177);
            remainingLabel = storeHandle((int) SpriteLayout.spawnSprite(boxX + 20, boxY + 87, 120, 40, 4, 14, 4, 32767));
            animHandle = SceneBuilder.createPanel(89, 90);
            TextRenderer.setMode(1);
            monthTitle = storeHandle(SpriteLayout.createSprite(54, 105, 100, 25, 1, 25, 1, -32768));
            // 31 hidden buttons are reserved for the longest month; selectDay rebuilds them for
            // the shown month and hides the unused tail.
            dayButtonsStart = basePtr;

            for (int i = 0; i < 31; ++i) {
                storeHandle((int) SpriteLayout.createButton(0, 0, 0));
            }

            markersStart = basePtr;
            // Three marker objects for played and current days, then the cursor; all of them start
            // hidden.
            storeHandle((int) ObjectSpawner.spawnObject(10, -32768, 27, 0, 0));
            storeHandle((int) ObjectSpawner.spawnObject(10, -32768, 27, 0, 0));
            storeHandle((int) ObjectSpawner.spawnObject(10, -32768, 27, 0, 0));
            markerCount = 0;
            cursor = storeHandle((int) ObjectSpawner.spawnObject(10, -32768, 27, 0, 0));
            TextRenderer.setMode(3);
            eventText = storeHandle(SpriteLayout.createSprite(73, 192, 78, 40, 3, TextRenderer.textWidth, 8, -32768));
            TextRenderer.setMode(7);
            stamp = storeHandle(SpriteLayout.createSprite(59, 200, 50, 50, 7, TextRenderer.textWidth, 4, 260));
            // shownMonth was reset to -1 above, so this call builds the month grid, and it may
            // switch to state 4 if the cursor has to walk to the day.
            selectDay(currentDay);
            ParticleLayer.create(1236);
            basePtr = heap[46];
            resetHeap();
        }
    }

    /**
     * Plays each extra entry in turn by dispatching its event in state 5. Once extraIndex reaches
     * extraCount, it builds the results sheet and starts the timed reveal of state 8.
     */
    public static void showResults() {
        gameMode = 3;
        levelParam = 15;
        if (extraIndex < extraCount) {
            basePtr = heap[46];
            objectCount = 0;
            state = 5;
            // Extra entry offsets sit right after the dayCount day offsets in the heap table.
            short entry = heap[54 + dayCount + extraIndex];
            eventType = countTable[entry];
            eventParam = countTable[entry + 1];
            showingDetail = true;
            GameMain.dispatchEvent(eventType, eventParam);
        } else {
            extraIndex = -1;
            basePtr = heap[46];
            objectCount = 0;
            Util.graphics = backBuffer;
            clearScreen();
            Background.drawBox(12, 58, 120, 160);
            Background.drawBoxRect(12, 58, 120, 160, Util.tmpRect);
            short boxX = Util.tmpRect[0];
            int textY = Util.tmpRect[1] + 25;
            int boxW = Util.tmpRect[2] - Util.tmpRect[0];
            TextRenderer.setMode(2);
            TextRenderer.drawText(2, 120, textY, 1);
            TextRenderer.setMode(1);
            TextRenderer.drawAligned(172, boxX + 11, textY + 20, boxW - 22, 1, TextRenderer.textWidth);
            textY += 20 + TextRenderer.measureString(172, boxW - 22, TextRenderer.textWidth);
            beginDraw();
            TextRenderer.setMode(2);
            int monthW = TextRenderer.measureItem(136 + choice);
            // The side name is centred, with one arrow sprite at monthX and the other at the
            // mirrored 240 - monthX.
            int monthX = 240 - monthW >> 1;
            prevButtonId = storeHandle((int) ObjectSpawner.addSprite(12, 1, 0, false, monthX, textY + (TextRenderer.textWidth >> 1)));
            nextButtonId = storeHandle((int) ObjectSpawner.addSprite(12, 2, 0, false, 240 - monthX, textY + (TextRenderer.textWidth >> 1)));
            monthSprite = storeHandle(SpriteLayout.createSprite(monthX, textY, monthW, 25, 2, 25, 1, 136 + choice));
            textY += TextRenderer.textWidth;
            TextRenderer.setMode(1);
            int maxW = 0;

            // The widest of the 8 category names (messages 55 to 62) sets a common indent, so
            // names and grade letters form centred columns.
            for (int i = 0; i < 8; ++i) {
                int itemW;
                if ((itemW = TextRenderer.measureItem(i + 55)) > maxW) {
                    maxW = itemW;
                }
            }

            int indent = boxW - maxW - 7 - 8 >> 1;
            // The block of 8 lines at 14 px each (112), plus the separators and margins, is
            // centred in the space below textY.
            int lineY = textY + (320 - textY - 34 - 28 - 112 >> 1);
            lineY += 7;
            Background.drawBox(8, 44, 120, lineY);
            lineY += 7;
            scoreLinesStart = basePtr;

            for (int i = 0; i < 8; ++i) {
                storeHandle(SpriteLayout.createSprite(boxX + indent, lineY + i * 14, boxW - 22 - 8, TextRenderer.textWidth, 1, TextRenderer.textWidth, 4, i + 55));
            }

            gradesStart = basePtr;

            for (int i = 0; i < 8; ++i) {
                // Saved grades 0 to 4 map to glyphs 85 down to 81; any other value keeps glyph 80.
                int grade = SaveStore.readCount(i, 186);
                char letter = TextRenderer.getCharAt(80);
                switch (grade) {
                case 0:
                    letter = TextRenderer.getCharAt(85);
                    break;
                case 1:
                    letter = TextRenderer.getCharAt(84);
                    break;
                case 2:
                    letter = TextRenderer.getCharAt(83);
                    break;
                case 3:
                    letter = TextRenderer.getCharAt(82);
                    break;
                case 4:
                    letter = TextRenderer.getCharAt(81);
                    break;
                default:
                    break;
                }

                storeHandle((int) SpriteLayout.createTextSprite(boxX + boxW - 8 - indent, lineY + i * 14 - 4, letter, 2));
            }

            // 119 is the 8 lines of 14 px plus the 7 px gap, which puts the closing separator
            // under the last line.
            lineY += 119;
            Background.drawBox(8, 44, 120, lineY);
            Util.graphics = null;
            animHandle = SceneBuilder.createPanel(89, 87);
            ParticleLayer.create(1235);
            hitCount = 0;
            basePtr = heap[46];
            resetHeap();
            // Starts the reveal: phase 0 waits for the timer before the arrows and side name
            // appear.
            state = 8;
            timer = 500;
            resultPhase = 0;
        }
    }

    /**
     * Returns a rank from elapsed and parTime: over 400 gives 1 and 0 gives 20. Otherwise the
     * first i whose threshold (parTime + 1) * (39 - i) / 40 is at most elapsed / 2 gives rank i +
     * 1, so a larger elapsed gives a smaller number. Example: parTime 99 and elapsed 100 give half
     * 50; the threshold is 52 at i = 18 and 50 at i = 19, so the rank is 20.
     */
    public static int calcRank() {
        if (elapsed > 400) {
            return 1;
        }

        if (elapsed == 0) {
            return 20;
        }

        int half = elapsed >> 1;
        for (int i = 0; i < 40; ++i) {
            if (half >= (parTime + 1) * (39 - i) / 40) {
                return i + 1;
            }
        }

        return 40;
    }

    // measureOnly: only the height is computed, nothing is drawn
    private static int layoutEntries(boolean measureOnly, int rank, int x, int y, int width) {
        // Lays out the rank text: message 180, the side name, message 181, the rank with its icon,
        // message 182 and message 1. With measureOnly true nothing is drawn, and a call starting
        // at y 0 returns the block's height, which the caller uses to centre the drawing pass.
        // Both passes make the same measureString calls, so they agree.
        TextRenderer.setMode(1);
        if (!measureOnly) {
            TextRenderer.drawAligned(180, x, y, width, 1, TextRenderer.textWidth);
        }

        // Each of these lines overlaps the previous one by one pixel, because the measured height
        // minus 1 is added.
        y += TextRenderer.measureString(180, width, TextRenderer.textWidth) - 1;
        TextRenderer.setMode(2);
        if (!measureOnly) {
            TextRenderer.drawAligned(136 + choice, x, y, width, 1, TextRenderer.textWidth);
        }

        y += TextRenderer.measureString(136 + choice, width, TextRenderer.textWidth) - 1;
        TextRenderer.setMode(1);
        if (!measureOnly) {
            TextRenderer.drawAligned(181, x, y, width, 1, TextRenderer.textWidth);
        }

        y += TextRenderer.measureString(181, width, TextRenderer.textWidth) - 1;
        TextRenderer.setMode(2);
        TextRenderer.resetText();
        TextRenderer.appendInt(rank);
        TextRenderer.appendMessage(MainMenu.iconFor(rank));
        if (!measureOnly) {
            TextRenderer.drawAligned(32767, x, y, width, 1, TextRenderer.textWidth);
        }

        y += TextRenderer.measureString(32767, width, TextRenderer.textWidth) - 1;
        TextRenderer.setMode(1);
        if (!measureOnly) {
            TextRenderer.drawAligned(182, x, y, width, 1, TextRenderer.textWidth);
        }

        // Message 182 is measured with textWidth - 2 and followed by a 6 px gap before the last
        // line.
        y += TextRenderer.measureString(182, width, TextRenderer.textWidth - 2) + 2 + 4;
        TextRenderer.setMode(1);
        if (!measureOnly) {
            TextRenderer.drawAligned(1, x, y, width, 1, TextRenderer.textWidth - 2);
        }

        return y + TextRenderer.measureString(1, width, TextRenderer.textWidth);
    }

    /**
     * Lays out the top-result text: message 173, the side name, box 77 centred under them, then
     * message 174 with message 1. As in layoutEntries, measureOnly skips drawing, and a call
     * starting at y 0 returns the height.
     */
    private static int layoutFooter(boolean measureOnly, int x, int y, int width) {
        TextRenderer.setMode(1);
        if (!measureOnly) {
            TextRenderer.drawAligned(173, x, y, width, 1, TextRenderer.textWidth);
        }

        int h = y + TextRenderer.measureString(173, width, TextRenderer.textWidth);
        TextRenderer.setMode(2);
        if (!measureOnly) {
            TextRenderer.drawAligned(136 + choice, x, h, width, 1, TextRenderer.textWidth);
        }

        h += TextRenderer.measureString(136 + choice, width, TextRenderer.textWidth);
        // Box 77's bounds are read in both passes, because the height includes its extent from
        // tmpRect[1] to tmpRect[3].
        Background.drawBoxRect(12, 77, 0, 0, Util.tmpRect);
        short ty = Util.tmpRect[1];
        if (!measureOnly) {
            Background.drawBox(12, 77, x + (width - Util.tmpRect[0] - Util.tmpRect[2] >> 1), h - ty);
        }

        h += Util.tmpRect[3] - ty;
        TextRenderer.setMode(1);
        TextRenderer.resetText();
        TextRenderer.appendMessage(174);
        TextRenderer.appendChar(' ');
        TextRenderer.appendMessage(1);
        if (!measureOnly) {
            TextRenderer.drawAligned(32767, x, h, width, 1, TextRenderer.textWidth);
        }

        h += TextRenderer.measureString(32767, width, TextRenderer.textWidth);
        return h;
    }

    public static void resetState() {
        drawObjectList();
        applyClip();
    }

    /**
     * Runs one frame of the state machine and then updates the objects; branches that leave
     * through popState or dispatchEvent return before that update. Input.keys is cleared after a
     * handled press so the next frame does not see it again.
     */
    public static void updateState() {
        switch (state) {
        case 0:
            // A press in mask 114720 that includes 65536 backs out; any other accepted press takes
            // the chosen side and opens the pre-play menu.
            if (Input.isPressed(114720)) {
                if (Input.isPressed(65536)) {
                    currentDay = -1;
                    GameMain.popState();
                    return;
                }

                choice = (byte) SidePicker.readChoice();
                SaveStore.save();
                elapsed = 0;
                menuPage = 0;
                drawMenu(0);
                Input.keys = 0;
            }
            break;
        case 1:
            if (Input.isPressed(49184)) {
                // Entries from index 8 on get level parameter 10 and earlier ones 5; showResults
                // uses 15 for extras.
                levelParam = currentDay >= 8 ? 10 : 5;
                GameMain.dispatchEvent(eventType, eventParam);
                return;
            }

            if (Input.isPressed(65536)) {
                // Back from the open day plays panel animation 2 and hides the day labels; state 2
                // returns to the calendar once the animation ends.
                nextState = 3;
                state = 2;
                ObjectSpawner.initObject(panel, 10, 2, 0, false);
                Input.keys = 0;
                storeHandle((int) dayButton);
                storeHandle((int) dayText);
                storeHandle((int) monthLabel);
                storeHandle((int) weekdayLabel);
                storeHandle((int) eventLabel);
                storeHandle((int) remainingLabel);
            }
            break;
        case 2:
            // wait for the panel animation to finish
            if (heap[panel + 5] == -32768) {
                if (nextState == 1) {
                    showHandle(dayButton);
                    // The day-of-month text sprite is only shown when the active language is named
                    // cs.
                    if (DataArchive.names[GameMain.languageIndex].equals("cs")) {
                        showHandle(dayText);
                    }

                    showHandle(monthLabel);
                    showHandle(weekdayLabel);
                    showHandle(eventLabel);
                    showHandle(remainingLabel);
                    SpriteLayout.setHighlight(weekdayLabel, 700);
                    SpriteLayout.setHighlight(monthLabel, 700);
                    SpriteLayout.setHighlight(eventLabel, 700);
                    SpriteLayout.setHighlight(remainingLabel, 1000);
                } else {
                    // Shows again exactly what was hidden when the day opened: the month's
                    // buttons, the title, the cursor, the used markers, the event text and, for
                    // played days, the stamp.
                    byte days = daysInMonth[shownMonth];
                    int id = dayButtonsStart;

                    for (int i = 0; i < days; id += 10) {
                        prepHandle(id);
                        showHandle(id);
                        ++i;
                    }

                    prepHandle(monthTitle);
                    showHandle(monthTitle);
                    prepHandle(cursor);
                    showHandle(cursor);

                    int marker = markersStart;
                    for (int i = 0; i < markerCount; marker += 12) {
                        prepHandle(marker);
                        showHandle(marker);
                        ++i;
                    }

                    prepHandle(eventText);
                    showHandle(eventText);
                    if (selectedDay < currentDay) {
                        showHandle(stamp);
                    }
                }

                state = nextState;
            }
            break;
        case 3:
            if (Input.isPressed(65536)) {
                GameMain.popState();
                Input.keys = 0;
                return;
            }

            // Only the current day can be opened; confirming on any other day does nothing.
            if (Input.isPressed(49184) && currentDay == selectedDay) {
                nextState = 1;
                state = 2;
                ObjectSpawner.initObject(panel, 10, 3, 0, false);
                Input.keys = 0;
                byte days = daysInMonth[shownMonth];
                int id = dayButtonsStart;

                for (int i = 0; i < days; id += 10) {
                    prepHandle(id);
                    storeHandle(id);
                    ++i;
                }

                prepHandle(monthTitle);
                storeHandle((int) monthTitle);
                prepHandle(cursor);
                storeHandle((int) cursor);

                int marker = markersStart;
                for (int i = 0; i < markerCount; marker += 12) {
                    prepHandle(marker);
                    storeHandle(marker);
                    ++i;
                }

                prepHandle(eventText);
                storeHandle((int) eventText);
                if (selectedDay < currentDay) {
                    storeHandle((int) stamp);
                }
            } else if (Input.isPressed(8192)) {
                Input.keys = 0;
                // Left and right step through entries rather than calendar days, clamped to the
                // first and last entry; selectDay redraws and may start the cursor walk.
                --selectedDay;
                if (selectedDay < 0) {
                    selectedDay = 0;
                }

                selectDay(selectedDay);
            } else if (Input.isPressed(2048)) {
                Input.keys = 0;
                ++selectedDay;
                if (selectedDay >= dayCount) {
                    selectedDay = dayCount - 1;
                }

                selectDay(selectedDay);
            }
            break;
        case 4:
            // move the cursor towards the selected day, a week at a time while far away
            timer -= GameMain.frameTime;
            if (timer < 0) {
                // The cursor takes one step each time the timer runs out. Example walking from 0
                // to day 17: 7, 14, 15, 16, 17.
                timer = 50;
                short entry = heap[54 + selectedDay];
                byte target = countTable[entry + 3];
                if (cursorDay == target) {
                    state = 3;
                    prepHandle(cursor);
                    // On arrival, the cursor animation marks the first entry (6), the last entry
                    // (5) or one in between (4).
                    if (selectedDay == 0) {
                        ObjectSpawner.initObject(cursor, 10, 6, 0, true);
                    } else if (selectedDay == dayCount - 1) {
                        ObjectSpawner.initObject(cursor, 10, 5, 0, true);
                    } else {
                        ObjectSpawner.initObject(cursor, 10, 4, 0, true);
                    }

                    prepHandle(cursor);
                } else if (cursorDay <= target - 7) {
                    cursorDay += 7;
                } else if (cursorDay >= target + 7) {
                    cursorDay -= 7;
                } else if (cursorDay < target) {
                    ++cursorDay;
                } else {
                    --cursorDay;
                }

                int first = firstWeekday(shownMonth);
                // Cells are 14 px on a 7-column grid starting at (61, 122), and first is the
                // weekday column of day 1. Example: first 6 and day 3 give cell 8, which is column
                // 1 and row 1, so (75, 136).
                int cellX = 61 + (first + cursorDay - 1) % 7 * 14;
                int cellY = 122 + (first + cursorDay - 1) / 7 * 14;
                prepHandle(cursor);
                ObjectSpawner.setPosition(cursor, cellX, cellY);
                prepHandle(cursor);
            }
            break;
        case 6:
        case 7:
            // Confirm on page 0 turns to page 1. Confirm on page 1 starts the days from state 6,
            // or starts the extras and results from state 7.
            if (Input.isPressed(49184)) {
                if (menuPage == 0) {
                    menuPage = 1;
                    drawMenu(state == 6 ? 0 : 1);
                    Input.keys = 0;
                } else {
                    if (state == 7) {
                        extraIndex = 0;
                        SaveStore.save();
                        showResults();
                    } else {
                        renderLevel();
                    }

                    Input.keys = 0;
                }
            } else if (Input.isPressed(65536)) {
                if (menuPage == 1) {
                    menuPage = 0;
                    drawMenu(state == 6 ? 0 : 1);
                    Input.keys = 0;
                } else {
                    // Backing out of the after-days menu leaves currentDay at dayCount; backing
                    // out of the pre-play menu leaves it at -1.
                    if (state == 7) {
                        currentDay = dayCount;
                    } else {
                        currentDay = -1;
                    }

                    GameMain.popState();
                    Input.keys = 0;
                }
            }
            break;
        case 8:
            // Back skips the reveal, except in phase 3: phase 4 shows everything at once and then
            // moves on to phase 3.
            if (Input.isPressed(65536) && resultPhase != 3) {
                resultPhase = 4;
            }

            switch (resultPhase) {
            case 0:
                timer -= GameMain.frameTime;
                if (timer < 0) {
                    resultPhase = 1;
                    timer = 500;
                }
                break;
            case 1:
                timer -= GameMain.frameTime;
                if (timer < 0) {
                    showHandle(prevButtonId);
                    showHandle(nextButtonId);
                    showHandle(monthSprite);
                    EffectFactory.playEffect(6, 1235, 100, 98, 8, 400);
                    EffectFactory.playEffect(6, 1235, 120, 98, 8, 400);
                    EffectFactory.playEffect(6, 1235, 140, 98, 8, 400);
                    resultPhase = 2;
                    timer = 500;
                    hitCount = -1;
                }
                break;
            case 2:
                timer -= GameMain.frameTime;
                if (timer < 0) {
                    // The first tick of phase 2 reveals all 8 score lines. Each later tick reveals
                    // one grade with an effect, and the tick after the eighth grade moves to phase
                    // 3.
                    if (hitCount == -1) {
                        for (int i = 0; i < 8; ++i) {
                            showHandle(scoreLinesStart + i * 14);
                        }
                    } else if (hitCount < 8) {
                        int grade = gradesStart + hitCount * 7;
                        EffectFactory.playEffect(6, 1235, heap[grade] + heap[grade] >> 1, (heap[grade + 1] + heap[grade + 1] >> 1) + 14, 8, 400);
                        showHandle(grade);
                    } else {
                        resultPhase = 3;
                    }

                    ++hitCount;
                    timer = 500;
                }
                break;
            case 3:
                SceneBuilder.drawItem(animHandle, 98);
                if (Input.isPressed(49184)) {
                    basePtr = heap[46];
                    objectCount = 0;
                    int rank = calcRank();
                    // A rank of 1 or less is the top result: it gets the footer text, box 69 and
                    // particles, while other ranks get the entry text with the rank.
                    int perfect = rank <= 1 ? 1 : 0;
                    if (bestRank > rank || bestRank == -1) {
                        bestRank = rank;
                    }

                    SaveStore.save();
                    Util.graphics = backBuffer;
                    Background.drawBox(12, 33, 120, 160);
                    drawVignette(120, 160);
                    Background.drawBox(12, 78, 120, 160);
                    Background.drawBoxRect(12, 78, 120, 160, Util.tmpRect);
                    int boxX = Util.tmpRect[0] + 25;
                    int boxY = Util.tmpRect[1] + 9;
                    int boxW = Util.tmpRect[2] - boxX - 15;
                    if (perfect != 0) {
                        Background.drawBoxRect(12, 69, 0, 0, Util.tmpRect);
                        Background.drawBox(12, 69, boxX - Util.tmpRect[2], boxY + Util.tmpRect[3] - 10);
                        // The measuring pass from y 0 gives the text height, which is then centred
                        // within 204 px below boxY.
                        layoutFooter(false, boxX, boxY + (204 - layoutFooter(true, 0, 0, boxW) >> 1), boxW);
                    } else {
                        layoutEntries(false, rank, boxX, boxY + (204 - layoutEntries(true, rank, 0, 0, boxW) >> 1), boxW);
                    }

                    snapshotScene(62, 179, 8);
                    Util.graphics = null;
                    beginDraw();
                    ObjectSpawner.addSprite(4, 0, 0, true, 62, 179);
                    ObjectSpawner.addSprite(12, 3, 0, true, 62, 179);
                    int animId = perfect != 0 ? 184 : 183;
                    // The closing tile uses animation 184 for the top result and 183 otherwise; it
                    // starts hidden.
                    storeHandle(resultTile = SceneBuilder.createTile(animId, 1, 89, 98));
                    if (perfect != 0) {
                        ParticleLayer.create(1235);
                        EffectFactory.playEffect(6, 1235, boxX + (boxW >> 1), boxY + 102, 30, 2000);
                    }

                    SceneBuilder.createPanel(89, 98);
                    basePtr = heap[46];
                    resetHeap();
                    state = 9;
                    Input.keys = 0;
                }
                break;
            case 4:
                showHandle(prevButtonId);
                showHandle(nextButtonId);
                showHandle(monthSprite);

                for (int i = 0; i < 8; ++i) {
                    showHandle(scoreLinesStart + i * 14);
                    showHandle(gradesStart + i * 7);
                }

                resultPhase = 3;
                break;
            default:
                break;
            }
            break;
        case 9:
            // Two more confirms follow: the first shows the tile in state 9, and the second leaves
            // the screen from state 11.
            if (Input.isPressed(49184)) {
                showHandle(resultTile);
                Input.keys = 0;
                state = 11;
            }
            break;
        case 11:
            if (Input.isPressed(49184)) {
                GameMain.popState();
                Input.keys = 0;
                return;
            }
            break;
        default:
            break;
        }

        updateObjects();
    }

    /**
     * Returns the 0 to 6 weekday column of day 1 of the month, starting from column 3 for month 0
     * and adding each earlier month's length mod 7. Example: month 1 gives (3 + 31 % 7) % 7 = 6,
     * and month 2 stays 6 because 28 % 7 is 0.
     */
    private static int firstWeekday(int month) {
        int day = 3;

        for (int i = 0; i < month; ++i) {
            day = (day + daysInMonth[i] % 7) % 7;
        }

        return day;
    }

    /**
     * Moves the calendar to entry index. It rebuilds the grid when the entry's month differs from
     * shownMonth and walks the cursor if it sits elsewhere. It also updates the event text, the
     * stamp for played days and the panel graphic.
     */
    private static void selectDay(int index) {
        short entry = heap[index + 54];
        short entryMonth = (short) countTable[entry + 4];
        if (entryMonth != shownMonth) {
            // Moving forward starts the cursor at 0, and moving back starts it at the month's
            // length minus 1, so the walk in state 4 runs in the direction of travel.
            if (entryMonth > shownMonth) {
                cursorDay = 0;
            } else if (entryMonth < shownMonth) {
                cursorDay = (byte) (daysInMonth[entryMonth] - 1);
            }

            shownMonth = entryMonth;
            SpriteLayout.layoutText((int) monthTitle, 124 + shownMonth);
            showHandle(monthTitle);
            int marker = markersStart;
            markerCount = 0;
            byte days = daysInMonth[shownMonth];
            int weekdayPos = firstWeekday(shownMonth);
            int cellX = 61 + weekdayPos * 14;
            int cellY = 122;
            int button = dayButtonsStart - 10;
            // basePtr is rewound to dayButtonsStart so the new buttons land on the 31 reserved
            // ones, and it is restored afterwards.
            short savedTop = basePtr;
            basePtr = dayButtonsStart;

            for (int day = 0; day < days; ++day) {
                // 0: no level on this day, 1: already played, 2: current, 3: still to come
                int status;
                // Linear search over every entry for one with this month and day, so each rebuild
                // costs days times dayCount checks.
                int k = 0;
                while (true) {
                    if (k >= dayCount) {
                        status = 0;
                        break;
                    }

                    short other = heap[k + 54];
                    byte otherDay = countTable[other + 3];
                    if (countTable[other + 4] == shownMonth && otherDay == day + 1) {
                        status = k < currentDay ? 1 : (k == currentDay ? 2 : 3);
                        break;
                    }

                    ++k;
                }

                int style;
                // Only the first three played or current days get a marker, animation 28 for
                // played and 27 for current; later ones keep the same button style without a
                // marker.
                if (status == 1 && markerCount < 3) {
                    style = 3;
                    ObjectSpawner.setPosition(marker, cellX, cellY);
                    ObjectSpawner.initObject(marker, 10, -32768, 28, false);
                    showHandle(marker);
                    ++markerCount;
                    marker += 12;
                } else if (status == 2 && markerCount < 3) {
                    style = 3;
                    ObjectSpawner.setPosition(marker, cellX, cellY);
                    ObjectSpawner.initObject(marker, 10, -32768, 27, false);
                    showHandle(marker);
                    ++markerCount;
                    marker += 12;
                } else if (status != 0) {
                    style = 3;
                } else {
                    style = 0;
                }

                button = SpriteLayout.createButton(cellX, cellY, style);
                SpriteLayout.setAlignment(button, day + 1, 1);
                cellX += 14;
                if (++weekdayPos >= 7) {
                    weekdayPos = 0;
                    cellY += 14;
                    cellX = 61;
                }
            }

            // button now points one past the last built day; the reserved buttons after it up to
            // 31 are hidden, and so are the unused markers.
            button += 10;

            for (int i = days; i < 31; button += 10) {
                storeHandle(button);
                ++i;
            }

            for (int i = markerCount; i < 3; marker += 12) {
                storeHandle(marker);
                ++i;
            }

            objectCount -= days;
            basePtr = savedTop;
            resetHeap();
        }

        int first = firstWeekday(shownMonth);
        byte day = countTable[entry + 3];
        // If the cursor is not on the entry's day, it is drawn at its current cell with animation
        // 33, and state 4 walks it across.
        if (cursorDay != day) {
            int cellX = 61 + (first + cursorDay - 1) % 7 * 14;
            int cellY = 122 + (first + cursorDay - 1) / 7 * 14;
            prepHandle(cursor);
            ObjectSpawner.setPosition(cursor, cellX, cellY);
            ObjectSpawner.initObject(cursor, 10, -32768, 33, false);
            prepHandle(cursor);
            showHandle(cursor);
            state = 4;
        }

        short event = (short) countTable[entry];
        TextRenderer.setMode(3);
        heap[eventText + 10] = (short) TextRenderer.textWidth;
        // Event type 5 gets a narrower box, placed further right and higher than the box for other
        // types.
        if (event == 5) {
            SpriteLayout.setBounds(eventText, event + 55, 83, 187, 68, 40);
        } else {
            SpriteLayout.setBounds(eventText, event + 55, 61, 199, 90, 40);
        }

        prepHandle(eventText);
        showHandle(eventText);
        // Played days show a stamp whose frame is the saved count for the entry's event type and
        // parameter, plus 260; other days hide the stamp.
        if (selectedDay < currentDay) {
            short past = heap[54 + selectedDay];
            int frame = SaveStore.readCount(countTable[past], 189 + countTable[past + 1]);
            SpriteLayout.layoutText((int) stamp, frame + 260);
            prepHandle(stamp);
            showHandle(stamp);
        } else {
            prepHandle(stamp);
            storeHandle((int) stamp);
        }

        // The panel graphic uses item 89 when the selected day is the current one and 98
        // otherwise.
        SceneBuilder.drawOffsetItem(animHandle, currentDay != selectedDay ? 98 : 89);
    }
}
