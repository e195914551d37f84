/*
 * Gives SidePicker's showOption a second name and passes both arguments unchanged.
 */
package unnamed;

public class Menu extends SidePicker {
	public static void showPage(int mask, int titleText) { showOption(mask, titleText); }
}
