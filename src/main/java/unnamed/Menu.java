package unnamed;

public class Menu extends ConfigScreen {
	public static void showPage(int mask, int titleText) { showOption(mask, titleText); }
}
