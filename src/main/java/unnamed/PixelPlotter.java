package unnamed;

public class PixelPlotter extends Background {
	public static void plotRect(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void plotPiece(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void drawPlot(int sheet, int frame, int x, int y) { draw(sheet, frame, x, y); }
	public static void measureSprite(int sheet, int frame, int x, int y, short[] r) { fitRect(sheet, frame, x, y, r); }
	public static void drawSprite(int sheet, int frame, int[] dst, int off, int scan, int[] tmp, int tmpOff) {
		getTilePixels(sheet, frame, dst, off, scan, tmp, tmpOff);
	}
}
