/*
 * symbolCount forwards to getCount and symbolFor to getWidth, both inherited unchanged.
 */
package unnamed;

/** Another name of TextRenderer. */
public class Text extends TextRenderer {
	public static int symbolCount(int id) { return getCount(id); }
	public static int symbolFor(int id, int i) { return getWidth(id, i); }
}
