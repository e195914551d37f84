/*
 * Builds an object record at basePtr in GameState.objects and passes 12 to allocate, returning its
 * result. createObject writes 12 into slot 4 and the position into slots 10 and 11. initObject
 * then stores the sheet and flag, starts the animation through Util.setSpriteTarget, and writes
 * the frame's rectangle at that position into slots 0 to 3.
 */
package unnamed;

final public class ObjectSpawner extends GameState {
	private static int slot;

	public static void resetState(int slot) {
		ObjectSpawner.slot = slot;
	}

	public static short spawnObject(int spriteSheet, int ignoredSeq, int frame, int size, int objCount) {
		// Passing -32768 means no sequence is attached, so the given frame index is drawn as it
		// is. Bit 2 of slot 9 is then set on top of the flag value.
		short offset = createObject(spriteSheet, -32768, frame, true, size, objCount);
		objects[offset + 9] |= 2;
		return (short) offset;
	}

	// fills in a new object at nextObject and passes it to allocateObject, returning the result
	public static short createObject(int spriteSheet, int initialSeq, int frame, boolean flag, int size, int objCount) {
		objects[basePtr + 4] = 12;

		// The fifth argument becomes the x slot and the sixth the y slot.
		setPosition(basePtr, size, objCount);
		initObject(basePtr, spriteSheet, initialSeq, frame, flag);

		return (short) allocate((short) 12);
	}

	public static short beginPanel(int spriteSheet, int initialSeq, int frame, boolean flag, int x, int y) {
		return createObject(spriteSheet, initialSeq, frame, flag, x, y);
	}

	public static short addSprite(int spriteSheet, int initialSeq, int frame, boolean flag, int x, int y) {
		return createObject(spriteSheet, initialSeq, frame, flag, x, y);
	}

	public static void setPosition(int ptr, int xInit, int yInit) {
		objects[ptr + 10] = (short) xInit;
		objects[ptr + 11] = (short) yInit;
	}

	public static void initObject(int ptr, int spriteSheet, int initialSeq, int frame, boolean flag) {
		// Bit 15 of slot 4 records whether a sequence was given; -32768 is the "no sequence" value
		// throughout.
		if (initialSeq != -32768) {
			objects[ptr + 4] |= 32768;
		} else {
			objects[ptr + 4] &= -32769;
		}

		objects[ptr + 8] = (short) spriteSheet;
		objects[ptr + 9] = (short) (flag ? 1 : 0);

		// The position is read before setSpriteTarget runs, and slots 0 to 3 are overwritten only
		// afterwards by copyTransformedRect.
		int oldX = objects[ptr + 10];
		int oldY = objects[ptr + 11];
		Util.setSpriteTarget(spriteSheet, ptr, initialSeq, frame);
		// With a sequence, frame is an index within that sequence, so it is turned into the
		// sheet's own frame number before the rectangle lookup.
		if (initialSeq != -32768) {
			frame = SpriteData.frameAt(spriteSheet, initialSeq, frame);
		}
		Util.copyTransformedRect(objects, ptr, spriteSheet, frame, oldX, oldY);
	}
}
