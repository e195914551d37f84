package unnamed;

/** Another name of MapScene. */
public class Level0 extends MapScene {
	public static boolean drawOne(int level) { return loadPage(level); }
}
