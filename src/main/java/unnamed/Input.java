package unnamed;

/**
 * Key state. Bits 0-9 digits, 10 UP, 11 RIGHT, 12 DOWN, 13 LEFT, 14 FIRE, 15 left soft key,
 * 16 right soft key, 17 '*', 18 '#'.
 */
public class Input {

	/** Keys pressed and not yet released (GameCanvas drops a key one update after its release); a consumer clears them to act once per press. */
	public static int keys;
	/** Keys held now. */
	public static int dpadBits;

	public static void reset(int unused) {
	}

	public static boolean isPressed(int mask) {
		return (keys & mask) != 0;
	}

	public static boolean isDown(int mask) {
		// Reads the same bits as isPressed, not the held state in dpadBits.
		return isPressed(mask);
	}

	public static boolean isHeld(int mask) {
		return (dpadBits & mask) != 0;
	}

	/** The lowest pressed digit, or -1. */
	public static int readKey() {
		for (int d = 0; d < 10; d++) {
			// Bit d is digit d, so keys 0b1010 gives 1 even while 3 is also pressed.
			if ((keys & (1 << d)) != 0) {
				return d;
			}
		}
		return -1;
	}

	public static int nextKey() {
		return readKey();
	}

	public static int pressedDigit() {
		return readKey();
	}
}
