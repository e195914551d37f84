package unnamed;

/** The names some games use for BgmController. */
public class Device extends BgmController {

	public static int roll(int g, int off) {
		return readCount(g, off);
	}

	public static int query(int g, int off) {
		return readCount(g, off);
	}

	public static int checkFlag(int g, int off) {
		return readCount(g, off);
	}

	public static void setStatus(int g, int off, int v) {
		setFlag(g, off, v);
	}

	public static void saveSetting(int g, int off, int v) {
		setFlag(g, off, v);
	}

	public static void setBgm(int rank) {
		addResult(rank);
	}

	public static void recordResult(int rank) {
		addResult(rank);
	}
}
