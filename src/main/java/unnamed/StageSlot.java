package unnamed;

/**
 * resetState leaves slot unchanged.
 */
final public class StageSlot extends GameState {

	private static int slot;

	public static void resetState(int slot) {
		StageSlot.slot = StageSlot.slot;
	}

}
