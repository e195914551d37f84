/*
 * Holds only reset, which ignores its argument and does nothing.
 */
package unnamed;

public class SaveData {

	public static void reset(int unused) {
	}
}
