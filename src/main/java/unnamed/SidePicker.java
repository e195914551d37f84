package unnamed;

/**
 * The side picker: up to three rows (crest 59 + i, name 136 + i) for the set bits i of a mask,
 * chosen with UP/DOWN through a type-24 container (GameState.updateObject) and confirmed by the
 * caller. Also draws the static pages of the two-player screens.
 */
public class SidePicker extends GameState {
	// The type-24 container of the last picker.
	private static short picker;

	/**
	 * Draws the page background and, unless titleText is -32768, the title into
	 * offscreenGraphics, and leaves Util.graphics on it.
	 */
	private static void drawPage(int titleText) {
		// Callers must set Util.graphics back to null when they finish drawing.
		Util.graphics = offscreenGraphics;
		clearScreen();
		Background.draw(12, 33, 120, 160);
		Background.draw(12, 58, 120, 160);
		if (titleText != -32768) {
			Background.draw(12, 15, 120, 50);
			TextRenderer.setMode(2);
			TextRenderer.drawAligned(titleText, 30, 27, 180, 1, 14);
		}
	}

	/**
	 * Builds the picker from basePtr: backdrop, the container with its two arrows, and the soft
	 * keys 89/90. Three rows from y 104 for mask 7, otherwise two rows from y 134, 60 px apart.
	 */
	public static void showOption(int mask, int titleText) {
		// Rows are packed with no gaps for cleared bits. Mask 7 gives rows at 104, 164 and 224.
		// Any other mask starts at 134, even with one bit set.
		int top = mask == 7 ? 104 : 134;
		drawPage(titleText);
		int row = 0;
		for (int i = 0; i < 3; i++) {
			if ((mask & 1 << i) != 0) {
				int y = top + row * 60;
				Background.draw(12, 59 + i, 70, y);
				TextRenderer.setMode(1);
				TextRenderer.drawAligned(136 + i, 100, y - (TextRenderer.textWidth >> 1), 110, 0, TextRenderer.textWidth);
				row++;
			}
		}
		Util.graphics = null;
		allocateBlank();

		short box = basePtr;
		int outer = objectCount;
		heap[box + 4] = (short) 0x8018;
		// Worked: for three rows the box starts at y 74 and is 180 high, across the full 240
		// width.
		Util.setRect(heap, box, 0, top - 30, 240, row * 60);
		heap[box + 7] = (short) mask;
		for (int i = 8; i < 15; i++) {
			// Field +8 is the selected row, so the picker starts on the first row shown.
			heap[box + i] = 0;
		}
		basePtr += 15;
		// Field +6 points at the first child record, the left arrow built next.
		heap[box + 6] = basePtr;
		ObjectSpawner.createObject(12, 1, 0, false, 24, top);
		ObjectSpawner.createObject(12, 2, 0, false, 216, top);
		// Field +5 keeps the child count. objectCount is restored so the arrows do not count as
		// top-level objects.
		heap[box + 5] = (short) (objectCount - outer);
		objectCount = outer;
		basePtr = box;
		// allocate gets size 39 with basePtr back at box, so that size must cover the container
		// and both arrow records.
		picker = allocate((short) 39);

		SceneBuilder.createPanel(89, 90);
	}

	/**
	 * The option index of the selected row: the (+8)-th set bit of the mask at +7.
	 */
	public static int readChoice() {
		int mask = heap[picker + 7];
		int row = heap[picker + 8];
		for (int i = 0; i < 3; i++) {
			if ((mask & 1 << i) != 0) {
				// Only set bits count as rows: for mask 5, row 1 is option 2.
				if (row == 0) {
					return i;
				}
				row--;
			}
		}
		// A row past the last set bit gives 0.
		return 0;
	}

	/**
	 * Draws a static page into offscreenGraphics (background, title unless -32768, and the
	 * soft-key bar with its two icons) and sets Util.graphics to null. Allocates nothing.
	 */
	public static void setLayout(int titleText, int leftIcon, int rightIcon) {
		drawPage(titleText);
		Background.draw(12, 16, 120, 320);
		Background.fitRect(12, 16, 120, 320, Util.tmpRect);
		int y = Util.tmpRect[1] + 22;
		int x = Util.tmpRect[0] + 17;
		// The right icon sits as far from the rect's right edge as the left icon sits from x 0.
		Background.draw(12, rightIcon, Util.tmpRect[2] - x, y);
		Background.draw(12, leftIcon, x, y);
		Util.graphics = null;
	}
}
