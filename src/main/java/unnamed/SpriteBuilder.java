/*
 * Passes all six arguments unchanged to ObjectSpawner.createObject and returns its result.
 */
package unnamed;

/** Another name of ObjectSpawner.createObject. */
public class SpriteBuilder {
	public static short addSprite(int sheet, int seq, int frame, boolean flag, int x, int y) { return ObjectSpawner.createObject(sheet, seq, frame, flag, x, y); }
}
