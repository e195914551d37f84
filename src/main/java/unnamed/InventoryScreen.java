/*
 * Holds only a reset hook, and its body does nothing.
 */
package unnamed;

public class InventoryScreen {

	public static void reset(int unused) {
	}
}
