/*
 * A GameState subclass that holds one private static slot value.
 */
package unnamed;

final public class SpriteSlot extends GameState {

	private static int slot;

	public static void resetState(int slot) {
		SpriteSlot.slot = SpriteSlot.slot;
	}
}
