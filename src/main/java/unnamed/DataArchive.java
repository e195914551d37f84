package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Texts, languages and fonts.
 * strings.bin, per bank: index chunk = u16 firstId (little-endian), text chunk = UTF-8 texts
 * separated by LF; text k has id firstId + k, and a missing id is an empty text.
 * base.bin chunk 0: UTF-8 lines "code=Name", line i = language i.
 * fonts.bin table: u8 lineHeight, u8 face, u8 style, u8 size (MIDP Font constants); the ink is the
 * colour of the font image's first pixel.
 */
public class DataArchive {

	/** One entry per language. */
	public static Object[] entries = new Object[0];
	/** Language names, drawn for text ids -1, -2, ... */
	public static Animation[] stringTable;
	public static String[] langCodes;
	public static String[] names;
	public static String[] localeCodes;

	private static int language;
	private static int[] firstIds = new int[2];
	private static char[][] bankChars = new char[2][];
	private static int[][] textStarts = new int[2][];
	private static int[][] textEnds = new int[2][];

	private static Face face;
	private static Graphics target;
	private static Animation scratch = new Animation();

	static final class Face {
		Font font;
		int lineHeight;
		int ink = 0xFFFFFF;
		/** Extra pixels after every character. */
		int tracking;
		/** Advance of ' ', or -1 for the font's own. */
		int spaceWidth = -1;
	}

	public static void reset(int unused) {
	}

	//==== texts ====

	/** The language whose texts are installed next. */
	public static void setCount(int lang) {
		language = lang;
		for (int b = 0; b < 2; b++) {
			bankChars[b] = null;
			textStarts[b] = textEnds[b] = null;
		}
	}

	/**
	 * Installs bank 0 or 1. An index shorter than 2 bytes gives firstId 0, and a null text gives
	 * one empty text.
	 */
	public static void setPair(int bank, byte[] index, byte[] text) {
		firstIds[bank] = (index != null && index.length >= 2) ? (index[0] & 255 | (index[1] & 255) << 8) : 0;
		char[] c = decode(text);
		// k line feeds give k + 1 texts, so a trailing LF adds an empty last text.
		int n = 1;
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\n') {
				n++;
			}
		}
		int[] starts = new int[n];
		int[] ends = new int[n];
		int k = 0;
		int start = 0;
		// Running on to c.length closes the last text when no LF follows it.
		for (int i = 0; i <= c.length; i++) {
			if (i == c.length || c[i] == '\n') {
				int end = i;
				// Drops the CR of a CRLF pair.
				if (end > start && c[end - 1] == '\r') {
					end--;
				}
				starts[k] = start;
				ends[k++] = end;
				start = i + 1;
			}
		}
		bankChars[bank] = c;
		textStarts[bank] = starts;
		textEnds[bank] = ends;
	}

	public static Animation loadString(int id, Animation into) {
		if (into == null) {
			into = new Animation();
		}
		into.length = 0;
		// Bank 0 is searched first, so it wins where the id ranges of the two banks overlap. An
		// unknown id leaves into with length 0.
		for (int b = 0; b < 2; b++) {
			int k = id - firstIds[b];
			if (bankChars[b] != null && k >= 0 && k < textStarts[b].length) {
				into.set(bankChars[b], textStarts[b][k], textEnds[b][k] - textStarts[b][k]);
				break;
			}
		}
		return into;
	}

	public static Animation selectFont(int id, Animation into) {
		return loadString(id, into);
	}

	/** UTF-8 to chars; characters outside 16 bits become '?'. */
	private static char[] decode(byte[] b) {
		if (b == null) {
			return new char[0];
		}
		// Every char takes at least one byte, so b.length is enough. The copy below trims the
		// unused rest.
		char[] out = new char[b.length];
		int n = 0;
		for (int i = 0; i < b.length; ) {
			int c = b[i++] & 255;
			// A 4-byte sequence skips its three continuation bytes and yields one '?'.
			if (c >= 0xF0) {
				i += 3;
				c = '?';
			} else if (c >= 0xE0 && i + 1 < b.length) {
				c = (c & 15) << 12 | (b[i] & 63) << 6 | b[i + 1] & 63;
				i += 2;
			} else if (c >= 0xC0 && i < b.length) {
				c = (c & 31) << 6 | b[i++] & 63;
			}
			out[n++] = (char) c;
		}
		char[] exact = new char[n];
		System.arraycopy(out, 0, exact, 0, n);
		return exact;
	}

	//==== languages ====

	public static void setData(byte[] base) {
		char[] c = decode(base);
		int n = 0;
		// Each kept line has at least one non-blank char plus a separator, so at most c.length / 2
		// + 1 lines fit.
		String[] codes = new String[c.length / 2 + 1];
		String[] titles = new String[codes.length];
		int start = 0;
		for (int i = 0; i <= c.length; i++) {
			if (i == c.length || c[i] == '\n') {
				String line = new String(c, start, i - start).trim();
				start = i + 1;
				if (line.length() > 0) {
					int eq = line.indexOf('=');
					// A line without '=' serves as both code and name.
					codes[n] = eq < 0 ? line : line.substring(0, eq).trim();
					titles[n++] = eq < 0 ? line : line.substring(eq + 1).trim();
				}
			}
		}
		entries = new Object[n];
		stringTable = new Animation[n];
		// All three names share one array, so a write through one of them shows in the others.
		langCodes = names = localeCodes = new String[n];
		for (int i = 0; i < n; i++) {
			entries[i] = langCodes[i] = codes[i];
			stringTable[i] = new Animation(titles[i], (byte) 2);
		}
	}

	/**
	 * A valid saved language (or the only one) is used at once. Otherwise -1-k opens the language
	 * menu on k, the language matching microedition.locale or 0.
	 */
	public static int findEntry(int saved, MIDlet midlet) {
		int n = entries.length;
		if (n <= 1) {
			return 0;
		}
		if (saved >= 0 && saved < n) {
			return saved;
		}
		int guess = -1;
		String locale = System.getProperty("microedition.locale");
		if (locale != null) {
			// Normalised so that "en_US" and "en-us" compare equal.
			locale = locale.toLowerCase().replace('_', '-');
			int dash = locale.indexOf('-');
			String lang = dash > 0 ? locale.substring(0, dash) : locale;
			for (int i = 0; i < n; i++) {
				String code = langCodes[i].toLowerCase().replace('_', '-');
				// An exact code match wins at once. Otherwise the first match on the part before
				// '-' is kept. Example: locale pt-BR with codes pt and pt-br picks pt-br.
				if (code.equals(locale)) {
					guess = i;
					break;
				}
				dash = code.indexOf('-');
				if (guess < 0 && (dash > 0 ? code.substring(0, dash) : code).equals(lang)) {
					guess = i;
				}
			}
		}
		// Example: k = 2 returns -3, and k is recovered as -1 - result.
		return -1 - (guess < 0 ? 0 : guess);
	}

	//==== fonts ====

	public static Object createFont(Image img, byte[] table) {
		Face f = new Face();
		int height = 0;
		// A null or short table falls back to the default font. A height read before the failure
		// is kept.
		try {
			height = table[0] & 255;
			f.font = Font.getFont(table[1] & 255, table[2] & 255, table[3] & 255);
		} catch (Exception e) {
			f.font = Font.getDefaultFont();
		}
		// A line-height byte of 0 uses the font's own height.
		f.lineHeight = height > 0 ? height : f.font.getHeight();
		// With a null image the ink stays 0xFFFFFF.
		setFontImage(f, img);
		return f;
	}

	public static void setFont(Object f) {
		face = (Face) f;
	}

	public static void useFont(Object f) {
		setFont(f);
	}

	public static void setGraphics(Graphics g) {
		target = g;
	}

	public static void useGraphics(Graphics g) {
		setGraphics(g);
	}

	/** The ink of font f becomes the colour of the image's first pixel. */
	public static void setFontImage(Object f, Image img) {
		if (f != null && img != null) {
			int[] px = new int[1];
			img.getRGB(px, 0, 1, 0, 0, 1, 1);
			((Face) f).ink = px[0] & 0xFFFFFF;
		}
	}

	/** Extra pixels between the characters of font f. */
	public static void setFontImage(Object f, int tracking) {
		((Face) f).tracking = tracking;
	}

	/** Width of the space character in the current font. */
	public static void setSpacing(int px) {
		// A current font must be set through setFont first. The value belongs to that font object.
		face.spaceWidth = px;
	}

	/** The line height of the current font. */
	public static int getFontWidth() {
		return face == null ? 0 : face.lineHeight;
	}

	private static int advance(char c) {
		// Tracking follows every character, the last included, so measured widths carry one
		// trailing tracking.
		return (c == ' ' && face.spaceWidth >= 0 ? face.spaceWidth : face.font.charWidth(c)) + face.tracking;
	}

	private static int measure(char[] c, int from, int to) {
		int w = 0;
		for (int i = from; i < to; i++) {
			w += advance(c[i]);
		}
		return w;
	}

	public static int measureText(Animation s) {
		return measure(s.chars, 0, s.length);
	}

	public static int finish(Animation s) {
		return measureText(s);
	}

	/** y is the top; anchor 1 centres on x, 8 ends at x, anything else starts at x. */
	private static void drawRun(char[] c, int from, int to, int x, int y, int anchor) {
		if (target == null || face == null) {
			return;
		}
		// Bit 1 is tested first, so an anchor with both bits set centres.
		if ((anchor & 1) != 0) {
			x -= measure(c, from, to) >> 1;
		} else if ((anchor & 8) != 0) {
			x -= measure(c, from, to);
		}
		int color = target.getColor();
		target.setColor(face.ink);
		target.setFont(face.font);
		// Centres the font within the line height. Example: lineHeight 16 and font height 12 move
		// the text 2 pixels down.
		y += (face.lineHeight - face.font.getHeight()) / 2;
		// drawChars is used only when every advance equals the font's own charWidth. Otherwise
		// characters are placed one by one.
		if (face.tracking == 0 && face.spaceWidth < 0) {
			target.drawChars(c, from, to - from, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			for (int i = from; i < to; i++) {
				target.drawChar(c[i], x, y, Graphics.TOP | Graphics.LEFT);
				x += advance(c[i]);
			}
		}
		// The previous colour is restored, but the font set above is not.
		target.setColor(color);
	}

	public static void drawText(Animation s, int x, int y, int anchor) {
		drawRun(s.chars, 0, s.length, x, y, anchor);
	}

	public static void drawAt(Animation s, int x, int y, int anchor) {
		drawText(s, x, y, anchor);
	}

	public static void drawTextAt(int id, int x, int y, int anchor) {
		drawText(loadString(id, scratch), x, y, anchor);
	}

	/**
	 * Breaks s into lines no wider than width (no limit when width <= 0), at spaces where
	 * possible and always at sep. Result: [0] = line count n, then for line k = 1..n its start
	 * at [2k-1] and its end (exclusive) at [2k].
	 */
	public static int[] wrapText(Animation s, int[] reuse, int width, char sep) {
		// A reuse array of at least 3 entries is kept; otherwise 17 entries hold 8 lines. Growth
		// can return a new array, so use the returned one.
		int[] r = reuse != null && reuse.length >= 3 ? reuse : new int[17];
		char[] c = s.chars;
		int len = s.length;
		int n = 0;
		int start = 0;
		while (true) {
			int x = 0;
			int lastSpace = -1;
			int j = start;
			while (j < len && c[j] != sep) {
				int a = advance(c[j]);
				// j > start puts at least one character on every line, even one wider than width,
				// so the loop always advances.
				if (width > 0 && x + a > width && j > start) {
					break;
				}
				if (c[j] == ' ') {
					lastSpace = j;
				}
				x += a;
				j++;
			}
			int end;
			int next;
			// A text ending in sep gets one more, empty, line at len. An empty text gives one
			// empty line.
			if (j >= len) {
				end = len;
				next = -1;
			} else if (c[j] == sep || c[j] == ' ') {
				end = j;
				next = j + 1;
			} else if (lastSpace > start) {
				end = lastSpace;
				next = lastSpace + 1;
			} else {
				// With no usable space the word is split, and the next line starts at j.
				end = next = j;
			}
			n++;
			// Index 2n must fit. Example: 17 entries hold up to 8 lines, and the ninth grows the
			// array to 34.
			if (2 * n >= r.length) {
				int[] grown = new int[r.length << 1];
				System.arraycopy(r, 0, grown, 0, r.length);
				r = grown;
			}
			r[2 * n - 1] = start;
			r[2 * n] = end;
			if (next < 0) {
				break;
			}
			start = next;
		}
		r[0] = n;
		return r;
	}

	/** Draws lines first .. first+count-1 of a wrapText result, lineHeight apart from y. */
	public static void drawWrapped(Animation s, int[] lines, int first, int count, int lineHeight, int x, int y, int anchor) {
		// Lines are numbered from 1, so first must be at least 1 and first + count - 1 at most
		// lines[0].
		for (int k = first; k < first + count; k++) {
			drawRun(s.chars, lines[2 * k - 1], lines[2 * k], x, y, anchor);
			y += lineHeight;
		}
	}
}
