/*
 * A GameState subclass whose resetState stores the given slot in a private static field.
 */
package unnamed;

final public class StageSlot extends GameState {

	private static int slot;

	public static void resetState(int slot) {
		StageSlot.slot = slot;
	}

}
