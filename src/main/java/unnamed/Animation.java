package unnamed;

/**
 * A growable string of 16-bit values. Texts are also used as data (symbol lists, grade letters),
 * so any char value is kept as is.
 */
public class Animation {

	public static int current;

	public int length;
	char[] chars;

	public Animation() {
		chars = new char[16];
	}

	public Animation(String s, byte encoding) {
		length = s.length();
		// Capacity is at least 16 chars, so short texts can grow before the first reallocation.
		chars = new char[length < 16 ? 16 : length];
		s.getChars(0, length, chars, 0);
	}

	public short charAt(int i) {
		return (short) chars[i];
	}

	void set(char[] src, int offset, int count) {
		length = 0;
		put(src, offset, count);
	}

	void put(char[] src, int offset, int count) {
		if (length + count > chars.length) {
			// Grows to twice the needed size: with 10 chars held and 10 appended to a 16-char
			// array, the new array holds 40.
			char[] grown = new char[(length + count) << 1];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}
		System.arraycopy(src, offset, chars, length, count);
		length += count;
	}

	public Animation append(Animation a) {
		put(a.chars, 0, a.length);
		return this;
	}

	public Animation appendText(String s) {
		put(s.toCharArray(), 0, s.length());
		return this;
	}

	/** Appends the decimal digits of v (used for the leading zero of mm:ss). */
	public Animation prependChar(int v) {
		return appendText(Integer.toString(v));
	}
}
