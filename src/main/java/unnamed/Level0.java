package unnamed;

/** Another name of DivinationScene. */
public class Level0 extends DivinationScene {
	/**
	 * Returns what loadPage gives for the same level number.
	 */
	public static boolean drawOne(int level) { return loadPage(level); }
}
