package unnamed;

public final class MenuRowText extends MainMenu {
    private static int cache;

    public static void touch(int n) {
        cache = cache;
    }

    // Sets the slot's text id and flags the slot when the text is wider than the slot.
    public static void setRowText(int slot, int state) {
        // -32768 means no text.
        if (Field.heap[slot + 5] != -32768) {
            // Before the text id changes, the area of the old text goes through expandClip.
            GameState.expandClip(slot);
        }
        if (state != -32768) {
            // Bit 16384 at +4 is set whenever new text is given. This method never clears it.
            Field.heap[slot + 4] |= 16384;
            short bufStart = Field.heap[slot];
            // Worked: edges 20 and 140 leave an extent of 120 for the text.
            int extent = Field.heap[slot + 2] - bufStart;
            // The width is measured in mode 2, so the flag holds only for text drawn in that mode.
            TextRenderer.setMode(2);
            if (TextRenderer.measureItem(state) > extent) {
                // Bit 2 marks text wider than the slot; & -3 clears only that bit.
                Field.heap[slot + 6] |= 2;
            } else {
                Field.heap[slot + 6] &= -3;
            }
        }
        // Fields +7 and +5 are written even when state is -32768; +4 and +6 keep their old values
        // then.
        Field.heap[slot + 7] = 0;
        Field.heap[slot + 5] = (short) state;
    }
}
