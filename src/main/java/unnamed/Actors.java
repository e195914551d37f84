/*
 * Passes each call straight through to ObjectSpawner with its arguments unchanged; createObject
 * returns ObjectSpawner's short result as is.
 */
package unnamed;

/** Other names of the ObjectSpawner methods. */
public class Actors {
	public static short createObject(int sheet, int seq, int frame, boolean flag, int x, int y) { return ObjectSpawner.createObject(sheet, seq, frame, flag, x, y); }
	public static void initObject(int h, int sheet, int seq, int frame, boolean flag) { ObjectSpawner.initObject(h, sheet, seq, frame, flag); }
}
