/*
 * Draws and measures text through DataArchive, with a numbered mode choosing the font. setMode
 * picks one of three cached fonts plus an image and stores the font's size in textWidth, which
 * callers use as line height; it does nothing when the mode is unchanged. Each draw call
 * re-applies currentFont and the shared graphics first. Text ids resolve in three ways: negative
 * ids index stringTable, 32767 means textBuffer, and other ids are loaded into the scratch
 * Animation defaultFont. Each such load overwrites defaultFont.
 */
package unnamed;

public class TextRenderer extends Util {

    public static void resetMode(int i) {
        // The next setMode then re-applies even the same mode number. i is not read.
        lastMode = currentMode;
        currentMode = -1;
    }

    public static void setMode(int i) {
        if (currentMode == i) {
            return;
        }
        currentMode = i;
        // Numbers outside 0 to 8 change currentMode but nothing else.
        switch (i) {
            case 0: // '\0'
                DataArchive.setFont(currentFont = fontCache[0]);
                DataArchive.setFontImage(currentFont, ImageBank.getId(24));
                textWidth = (byte) DataArchive.getFontWidth();
                break;

            case 1: // '\001'
                DataArchive.setFont(currentFont = fontCache[1]);
                DataArchive.setFontImage(currentFont, ImageBank.getId(26));
                textWidth = (byte) DataArchive.getFontWidth();
                break;

            case 2: // '\002'
                DataArchive.setFont(currentFont = fontCache[2]);
                DataArchive.setFontImage(currentFont, ImageBank.getId(25));
                DataArchive.setFontImage(currentFont, -1);
                DataArchive.setSpacing(5);
                textWidth = (byte) DataArchive.getFontWidth();
                break;

            case 3: // '\003'
                DataArchive.setFont(currentFont = fontCache[0]);
                DataArchive.setFontImage(currentFont, ImageBank.getId(20));
                textWidth = (byte) (DataArchive.getFontWidth() - 3);
                break;

            case 4: // '\004'
                DataArchive.setFont(currentFont = fontCache[0]);
                DataArchive.setFontImage(currentFont, ImageBank.getId(21));
                textWidth = (byte) (DataArchive.getFontWidth() - 3);
                break;

            case 5: // '\005'
                DataArchive.setFont(currentFont = fontCache[1]);
                DataArchive.setFontImage(currentFont, ImageBank.getId(22));
                textWidth = (byte) DataArchive.getFontWidth();
                break;

            case 6: // '\006'
                DataArchive.setFont(currentFont = fontCache[2]);
                DataArchive.setFontImage(currentFont, ImageBank.getId(18));
                textWidth = (byte) DataArchive.getFontWidth();
                break;

            case 7: // '\007'
                DataArchive.setFont(currentFont = fontCache[2]);
                DataArchive.setFontImage(currentFont, ImageBank.getId(23));
                textWidth = (byte) DataArchive.getFontWidth();
                break;

            case 8: // '\b'
                DataArchive.setFont(currentFont = fontCache[1]);
                DataArchive.setFontImage(currentFont, ImageBank.getId(27));
                textWidth = (byte) DataArchive.getFontWidth();
                break;
        }
    }

    public static int charWidth(char c) {
        Animation s;
        // The char is wrapped in a one-character Animation so measureText can be reused.
        return DataArchive.measureText(s = new Animation((new StringBuffer()).append("").append(c).toString(), (byte) 2));
    }

    public static int drawChar(char c, int i, int j) {
        Animation s;
        DataArchive.setFont(currentFont);
        DataArchive.setGraphics(graphics);
        DataArchive.drawText(s = new Animation((new StringBuffer()).append("").append(c).toString(), (byte) 2), i, j, 0);
        // Returns the x just past the char, so calls can be chained along a line.
        return i + DataArchive.measureText(s);
    }

    // Negative ids index the string table, 32767 selects the text buffer.
    public static void drawText(int i, int j, int k, int l) {
        DataArchive.setFont(currentFont);
        DataArchive.setGraphics(graphics);
        if (i < 0) {
            DataArchive.drawText(DataArchive.stringTable[-i - 1], j, k, l);
        } else if (i == 32767) {
            DataArchive.drawText(textBuffer, j, k, l);
        } else {
            DataArchive.drawTextAt(i, j, k, l);
        }
    }

    public static char getCharAt(int i) {
        Animation s;
        return (char) (s = DataArchive.loadString(i, null)).charAt(0);
    }

    public static void drawCharAt(int i, int j, int k) {
        Animation s;
        short code;
        drawChar((char) (code = (s = DataArchive.loadString(i, null)).charAt(0)), j, k);
    }

    public static void drawAligned(int i, int j, int k, int l, int i1, int j1) {
        int k1 = 0;
        int l1 = j;
        int i2 = k;
        Animation s = defaultFont;
        // Alignment 1 anchors at the centre x + l/2 and 8 at the right edge x + l. Any other value
        // stays at x with anchor 0.
        switch (i1) {
            case 1: // '\001'
                k1 = 1;
                l1 += l / 2;
                break;

            case 8: // '\b'
                k1 = 8;
                l1 += l;
                break;
        }
        DataArchive.setFont(currentFont);
        DataArchive.setGraphics(graphics);
        if (i == 32767) {
            s = textBuffer;
        } else {
            // The loaded string lands in defaultFont, which s already refers to.
            DataArchive.loadString(i, defaultFont);
        }
        int[] ai;
        // Wraps at width l with '|' as the break character. ai[0] is the line count, as
        // measureString also reads it.
        DataArchive.drawWrapped(s, ai = DataArchive.wrapText(s, null, l, '|'), 1, ai[0], j1, l1, i2, k1);
    }

    public static int measureInt(int i) {
        Animation s;
        return DataArchive.measureText(s = new Animation(Integer.toString(i), (byte) 2));
    }

    public static int drawInt(int i, int j, int k, int l) {
        Animation s;
        DataArchive.setFont(currentFont);
        DataArchive.setGraphics(graphics);
        DataArchive.drawText(s = new Animation(Integer.toString(i), (byte) 2), j, k, l);
        return DataArchive.measureText(s);
    }

    // Time is given in tenths of a second and shown as mm:ss.t
    public static int measureTime(int i) {
        // Tenths are split into minutes, seconds and a tenths digit. For example, 754 gives 75
        // seconds: 1 minute, 15 seconds and 4 tenths. Parts below 10 are padded through
        // prependChar(0).
        int j;
        int k;
        Animation s = new Animation("", (byte) 2);
        if ((k = (j = i / 10) / 60) < 10) {
            s = s.prependChar(0);
        }
        s = s.appendText((new StringBuffer()).append(k).append(":").toString());
        if ((k = j % 60) < 10) {
            s = s.prependChar(0);
        }
        s = s.appendText((new StringBuffer()).append(k).append(".").append(i % 10).toString());
        return DataArchive.measureText(s);
    }

    public static void drawTime(int i, int j, int k, int l) {
        int i1;
        int j1;
        Animation s = new Animation("", (byte) 2);
        if ((j1 = (i1 = i / 10) / 60) < 10) {
            s = s.prependChar(0);
        }
        s = s.appendText((new StringBuffer()).append(j1).append(":").toString());
        if ((j1 = i1 % 60) < 10) {
            s = s.prependChar(0);
        }
        // Unlike measureTime, this uses a comma before the tenths digit when the current locale
        // code is "de".
        s = s.appendText((new StringBuffer()).append(j1).append(DataArchive.localeCodes[GameMain.languageIndex].equals("de") ? "," : ".").append(i % 10).toString());
        DataArchive.setFont(currentFont);
        DataArchive.setGraphics(graphics);
        DataArchive.drawText(s, j, k, l);
    }

    public static int getWidth(int i, int j) {
        DataArchive.loadString(i, defaultFont);
        // Returns the character value at index j of string i.
        return defaultFont.charAt(j);
    }

    public static void appendMessage(int i) {
        // append returns the buffer to keep, so textBuffer is reassigned. It must already hold a
        // value, as resetText gives it.
        textBuffer = textBuffer.append(DataArchive.loadString(i, null));
    }

    public static int getCount(int i) {
        DataArchive.loadString(i, defaultFont);
        Animation s;
        // Length of string i in characters.
        return (s = defaultFont).length;
    }

    public static void appendString(String s) {
        textBuffer = textBuffer.append(new Animation(s, (byte) 2));
    }

    public static void appendChar(char c) {
        Animation s;
        textBuffer = textBuffer.append(s = new Animation((new StringBuffer()).append("").append(c).toString(), (byte) 2));
    }

    public static void appendInt(int i) {
        Animation s;
        textBuffer = textBuffer.append(s = new Animation(Integer.toString(i), (byte) 2));
    }

    public static int measureItem(int i) {
        Animation s = defaultFont;
        if (i < 0) {
            s = DataArchive.stringTable[-i - 1];
        } else if (i == 32767) {
            s = textBuffer;
        } else {
            DataArchive.loadString(i, defaultFont);
        }
        // Width plus 2, with the same id rules as drawText.
        return DataArchive.measureText(s) + 2;
    }

    // Height of the wrapped text; k == -32768 uses the current font's line height.
    public static int measureString(int i, int j, int k) {
        Animation s = defaultFont;
        if (i == 32767) {
            s = textBuffer;
        } else {
            DataArchive.loadString(i, defaultFont);
        }
        // Height is the line count times the line step. For example, 3 lines with k 12 give 36.
        int[] ai = DataArchive.wrapText(s, null, j, '|');
        if (k == -32768) {
            return ai[0] * DataArchive.getFontWidth();
        } else {
            return ai[0] * k;
        }
    }

    public static void resetText() {
        // The old buffer is released and gc requested before the new one is made, so both are not
        // held at once.
        textBuffer = null;
        System.gc();
        textBuffer = new Animation("", (byte) 2);
    }

    private static int lastMode;
    /**
     * Size of the current mode's font, used as line height and kept as a byte.
     */
    public static byte textWidth;
    static Object fontCache[] = new Object[3];
    static Object currentFont;
    /**
     * -1 means no mode has been applied, so the first setMode always runs.
     */
    private static int currentMode = -1;
    /**
     * Scratch string that holds whichever string was loaded into it last.
     */
    public static Animation defaultFont = new Animation();
    /**
     * Filled by the append methods, and drawn or measured through id 32767.
     */
    public static Animation textBuffer;

}
