package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image slots. 0-3 and 5-17 load /img<id>.png on first use; 4 is composed at run time; 18-27
 * come from fonts.bin.
 */
public class ImageBank {

	public static Image[] images = new Image[28];
	/** The scene whose composed picture is in slot 4. */
	public static int currentId = -1;

	public static void reset(int unused) {
	}

	public static Image getImage(int id) {
		// Slot 4 and slots 18 and up are never read from a file. A failed load leaves the slot
		// null, so the next call tries it again.
		if (images[id] == null && id != 4 && id < 18) {
			try {
				images[id] = Image.createImage(new StringBuffer().append("/img").append(id).append(".png").toString());
			} catch (Exception e) {
			}
		}
		return images[id];
	}

	public static Image getId(int id) {
		return getImage(id);
	}

	public static void releaseImage(int id) {
		// A released file slot is loaded again on its next getImage call.
		images[id] = null;
	}

	public static void release(int id) {
		releaseImage(id);
	}

	public static void store(int id, Image img) {
		images[id] = img;
	}

	public static void loadImage(int id, byte[] png) {
		try {
			// If decoding throws, the slot keeps whatever image it held before.
			images[id] = Image.createImage(png, 0, png.length);
		} catch (Exception e) {
		}
	}

	/** The variant PNG when it is non-empty, otherwise the base PNG. */
	public static void loadImagePair(int id, byte[] base, byte[] variant) {
		if (variant != null && variant.length > 0) {
			loadImage(id, variant);
		} else {
			loadImage(id, base);
		}
	}
}
