/*
 * A HerbologyScene subclass that holds one private static slot value.
 */
package unnamed;

final public class LevelSlot extends HerbologyScene {
	private static int slot;

	public static void resetState(int slotID) {
		slot = slot;
	}
}
