/*
 * Builds and lays out text records inside the shared data short array, each record starting at
 * basePtr or at a given index. Offsets 0-3 hold the drawn rectangle as corner coordinates, offset
 * 4 a type and flag word, and offset 5 the TextRenderer mode; the meaning of later offsets depends
 * on the type. For box text, offsets 6-9 are the box x, y, width and height, 10 the line height,
 * 11 the alignment, 12 the text id and 13 a vertical scroll. Create methods fill the record at
 * basePtr before calling pack, and methods that change the text set bit 0x4000 in the flag word.
 */
package unnamed;

// text and sprite layout routines
public final class SpriteLayout extends GameState
{

    private static int tick;

    public static void resetTick(int startTime)
    {
        tick = startTime;
    }

    private static short pack(short length) { return allocate(length); }

    /**
     * Fills a box text record at basePtr; the vy parameter is passed to setBounds as the text id.
     * Offset 12 is set to -32768 first, so layoutText sees no earlier text and skips expandClip.
     */
    public static int createSprite(int x, int y, int w, int h, int flags, int priority, int vx, int vy)
    {
        data[basePtr + 4] = -32752;
        data[basePtr + 5] = (short)flags;
        data[basePtr + 10] = (short)priority;
        data[basePtr + 11] = (short)vx;
        data[basePtr + 12] = -32768;
        data[basePtr + 13] = 0;
        setBounds(basePtr, vy, x, y, w, h);
        return pack((short)14);
    }

    /**
     * Centres the text vertically: dy is half the gap between the box bottom (rect top plus box
     * height) and the rect bottom. For example, top 10, height 50 and bottom 30 give (60-30)>>1 =
     * 15. Box y grows and box height shrinks by dy, so the box bottom stays fixed.
     */
    public static int balanceSprite(int i)
    {
        int a = data[i + 1];
        int j = data[i + 9];
        int dy = (a + j) - data[i + 3];
        dy >>= 1;
        Engine.offsetRect(data, i, 0, dy);
        data[i + 7] += dy;
        data[i + 9] -= dy;
        return i;
    }

    /**
     * Works like balanceSprite but moves the text by the full gap, so it sits on the box bottom;
     * here the gap is taken from the box y at offset 7.
     */
    public static int alignSprite(int i)
    {
        int j = data[i + 7];
        int k = data[i + 9];
        int dy = (j + k) - data[i + 3];
        Engine.offsetRect(data, i, 0, dy);
        data[i + 7] += dy;
        data[i + 9] -= dy;
        return i;
    }

    /**
     * The text is rewrapped only if id differs from the stored id or is 32767.
     */
    public static int setBounds(int i, int id, int x, int y, int w, int h)
    {
        data[i + 6] = (short)x;
        data[i + 7] = (short)y;
        data[i + 8] = (short)w;
        data[i + 9] = (short)h;
        return layoutText(i, id);
    }

    public static int layoutText(int i, int id)
    {
        // current text id
        short old_id = data[i + 12];

        // nothing to do? bail
        if(id == old_id && id != 32767)
            return i;

        // change ID + cleanup
        data[i + 12] = (short)id;
        // -32768 means no text, so expandClip runs only when text existed before.
        if(old_id != -32768)
            expandClip(i);

        // need to create a new string?
        if(id != -32768)
        {
            data[i + 4] |= 0x4000;
            TextRenderer.setMode(data[i + 5]);

            // string already in the text buffer
            int[] p = null;
            // 32767 takes the text already in TextRenderer.textBuffer; the early return never
            // fires for it, so that text is always rewrapped.
            if(id == 32767)
                p = DataArchive.wrapText(TextRenderer.textBuffer, null, data[i + 8], '|');
            // get formatted text from rsc instead
            else
            {
                DataArchive.selectFont(id, TextRenderer.defaultFont);
                p = DataArchive.wrapText(TextRenderer.defaultFont, null, data[i + 8], '|');
            }
            // The height is p[0] times the line height at offset 10, capped at the box height.
            int h = Math.min(p[0] * data[i + 10], data[i + 9]);
            int y = data[i + 7];
            int w = data[i + 8];
            int x = data[i + 6];
            int tw;
            // If the measured width fits, alignment 1 centres the rect, 8 right-aligns it, and the
            // rect narrows to that width. For example, box width 100 and text width 40 shift x by
            // 30 or by 60. Wider text keeps the full box width.
            if((tw = TextRenderer.measureItem(id)) <= w)
            {
                switch(data[i + 11])
                {
                    default:
                        break;
                    case 1:
                        x += (w - tw) >> 1;
                        break;
                    case 8:
                        x += w - tw;
                        break;
                }
                w = tw;
            }
            data[i] = (short)x;
            data[i + 1] = (short)y;
            data[i + 2] = (short)((x + w));
            data[i + 3] = (short)(y + h);

        }

        return i;
    }

    /**
     * Draws the record at basePtr clipped to its box intersected with the current clip; the clip
     * stays narrowed afterwards. The text is raised by the scroll stored at offset 13.
     */
    public static void drawSprite()
    {

        // empty text? skip
        short id;
        if((id = data[basePtr + 12]) == -32768)
            return;

        // get bounds
        short x = data[basePtr + 6];
        short y = data[basePtr + 7];
        short w = data[basePtr + 8];
        short h = data[basePtr + 9];

        // get clipping rect
        Engine.intersectRect(Engine.setRectFrom(Engine.rectB, x, y, w, h),
                             Engine.setRectFrom(Engine.rectA, Engine.graphics.getClipX(), Engine.graphics.getClipY(), Engine.graphics.getClipWidth(), Engine.graphics.getClipHeight()));

        // clip to text
        Engine.graphics.setClip(Engine.rectB[0], Engine.rectB[1], Engine.rectB[2] - Engine.rectB[0], Engine.rectB[3] - Engine.rectB[1]);

        // text draw
        TextRenderer.setMode(data[basePtr + 5]);
        TextRenderer.drawAligned(id, x, y - data[basePtr + 13], w, data[basePtr + 11], data[basePtr + 10]);

    }

    public static int createLabel(int id, int x, int y, int w)
    {
        data[basePtr + 4] = 17;
        data[basePtr + 5] = 1;
        data[basePtr + 6] = (short)y;
        setLabel(basePtr, y, id, x);
        return pack((short)7);
    }

    /**
     * Puts the measureTime width of id at offset 6 so the rect ends at x = right with its top at
     * string. Nothing is done if id and both coordinates already match.
     */
    public static int setLabel(int i, int id, int right, int string)
    {
        short old;
        if((old = data[i + 6]) == id && data[i + 2] == right
                && data[i + 1] == string)
            return i;
        data[i + 6] = (short)id;
        data[i + 4] |= 0x4000;
        expandClip(i);
        TextRenderer.setMode(data[i + 5]);
        int l = TextRenderer.measureTime(id);
        Engine.setRect(data, i, right - l, string, l, TextRenderer.textWidth);
        return i;
    }

    /**
     * Type 18 is a single character: the mode goes to offset 5, the char code to 6, and the rect
     * is charWidth by textWidth.
     */
    public static short createTextSprite(int x, int y, int string, int w)
    {
        data[basePtr + 4] = 18;
        data[basePtr + 5] = (short)w;
        data[basePtr + 6] = (short)string;
        TextRenderer.setMode(w);
        Engine.setRect(data, basePtr, x, y, TextRenderer.charWidth((char)string), TextRenderer.textWidth);
        return pack((short)7);
    }

    /**
     * 8210 is 18 with bit 0x2000 set; no rect is set until alignText, which clears that bit.
     */
    public static short createIcon(int x, int y)
    {
        data[basePtr + 4] = 8210;
        data[basePtr + 5] = (short)y;
        data[basePtr + 6] = (short)x;
        return pack((short)7);
    }

    /**
     * Alignment 1 centres the character on x, and 8 ends it at x; for example, char width 10 with
     * alignment 1 starts it at x-5.
     */
    public static void alignText(int i, int x, int y, int id)
    {
        data[i + 4] = (short)((data[i + 4] & -8193) | 0x4000);
        TextRenderer.setMode(data[i + 5]);
        int cw = TextRenderer.charWidth((char)data[i + 6]);
        switch(id)
        {
            default:
                break;
            case 1: // '\001'
                x -= cw >> 1;
                break;
            case 8: // '\b'
                x -= cw;
                break;
        }
        Engine.setRect(data, i, x, y, cw, TextRenderer.textWidth);
    }

    /**
     * 8211 is 19 with bit 0x2000 set; offset 6 stays -32768 until setAlignment stores a value
     * there.
     */
    public static short createButton(int x, int y, int id)
    {
        data[basePtr + 4] = 8211;
        data[basePtr + 5] = (short)id;
        data[basePtr + 7] = (short)x;
        data[basePtr + 8] = (short)y;
        data[basePtr + 6] = -32768;
        return pack((short)10);
    }

    /**
     * Stores the integer x at offset 6 and the alignment y at offset 9, then places its measureInt
     * width at the anchor held in offsets 7-8: 1 centres it and 8 right-aligns it.
     */
    public static int setAlignment(int i, int x, int y)
    {
        data[i + 4] = (short)((data[i + 4] & -8193) | 0x4000);
        data[i + 6] = (short)x;
        data[i + 9] = (short)y;
        TextRenderer.setMode(data[i + 5]);
        short l = data[i + 7];
        int y_ = data[i + 8];
        int w = TextRenderer.measureInt(x);
        switch(y)
        {
            default:
                break;
            case 1: // '\001'
                l -= w >> 1;
                break;
            case 8: // '\b'
                l -= w;
                break;
        }
        Engine.setRect(data, i, l, y_, w, TextRenderer.textWidth);
        return i;
    }

    /**
     * Builds box text, then takes the returned position as basePtr again and decrements
     * objectCount. It retypes the record as 20 with offset 14 at -1 and packs 16 shorts.
     */
    public static short spawnSprite(int x, int y, int i, int j, int k, int l, int i1, int j1)
    {
        basePtr = (short)createSprite(x, y, i, j, k, l, i1, j1);
        objectCount--;
        data[basePtr + 4] = 20;
        data[basePtr + 14] = -1;
        return pack((short)16);
    }

    public static void setHighlight(int i, int j)
    {
        data[i + 14] = (short)j;
        data[i + 15] = (short)j;
        data[i + 4] |= 0x8000;
    }

    /**
     * True only while offset 15 is below -500 and offset 14 is -1.
     */
    public static boolean isOffscreen(int i)
    {
        if(data[i + 15] < -500 && data[i + 14] == -1)
            return true;
        return false;
    }

    /**
     * Offset 13 gets the measured width of id j unless j is -32768; offset 10 becomes the box
     * width plus 10.
     */
    public static short setTarget(int i, int j)
    {
        data[i + 12] = (short)j;
        if(j != -32768)
        {
            TextRenderer.setMode(data[i + 5]);
            data[i + 13] = (short)TextRenderer.measureItem(j);
        }
        data[i + 10] = (short)(data[i + 8] + 10);
        data[i + 11] = 0;
        return (short)i;
    }


}
