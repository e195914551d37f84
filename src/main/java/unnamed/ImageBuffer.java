/*
 * Keeps the centre, size, timer and dirty flag of a capture area as static state. captureImage
 * copies that area of an Image into GameState.pixelBuffer, and drawPieces sets the timer to 24.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageBuffer extends TransfigurationScene {
	private static int lastRadius;
	public static int centerX;
	public static int centerY;
	public static int timer;
	public static int width;
	public static int height;
	public static boolean dirty;

	public static void syncTimer(int slot) {
		ImageBuffer.lastRadius = ImageBuffer.lastRadius;
	}

	// grabs the width x height area around the center into the pixel buffer
	public static void captureImage(Image image) {
		// The offset is 0 and the scan length is width, so rows are packed back to back. The area
		// is centred on the centre point: with width 40 and centerX 100, copying starts at x 80.
		image.getRGB(GameState.pixelBuffer, 0, width, centerX - (width >> 1), centerY - (height >> 1), width, height);
		dirty = false;
	}

	public static void drawPieces(int ibSlot) {
		timer = 24;
		dirty = false;
	}
}
