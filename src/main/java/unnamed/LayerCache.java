package unnamed;

public class LayerCache {

	/**
	 * Ignores its argument and has no effect.
	 */
	public static void reset(int unused) {
	}

	/** Loading stage 1; nothing is cached. */
	public static void load() {
	}
}
