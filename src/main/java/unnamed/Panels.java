/*
 * Forwards each call to ObjectSpawner with its arguments unchanged. The four six-argument creators
 * all go to createObject and return its short as is. spawnObject has no boolean flag and goes to
 * ObjectSpawner.spawnObject. moveTo passes h, x and y on to setPosition.
 */
package unnamed;

/** Other names of the ObjectSpawner methods. */
public class Panels {
	public static short createSpriteFor(int sheet, int seq, int frame, boolean flag, int x, int y) { return ObjectSpawner.createObject(sheet, seq, frame, flag, x, y); }
	public static short openPanel(int sheet, int seq, int frame, boolean flag, int x, int y) { return ObjectSpawner.createObject(sheet, seq, frame, flag, x, y); }
	public static short add(int sheet, int seq, int frame, boolean flag, int x, int y) { return ObjectSpawner.createObject(sheet, seq, frame, flag, x, y); }
	public static short buildPanel(int sheet, int seq, int frame, boolean flag, int x, int y) { return ObjectSpawner.createObject(sheet, seq, frame, flag, x, y); }
	public static short spawnObject(int sheet, int seq, int frame, int x, int y) { return ObjectSpawner.spawnObject(sheet, seq, frame, x, y); }
	public static void moveTo(int h, int x, int y) { ObjectSpawner.setPosition(h, x, y); }
}
