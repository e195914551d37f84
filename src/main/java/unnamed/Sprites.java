/*
 * drawAt and fillBounds pass their arguments unchanged to inherited Background draw and fitRect.
 */
package unnamed;

public class Sprites extends Background {
	public static void drawAt(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void fillBounds(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }
}
