package unnamed;

/** Another name of GameMain. */
public class Engine extends GameMain {
	/**
	 * Pops the top state, so popState releases its images.
	 */
	public static void exitToMenu() { popState(); }
}
