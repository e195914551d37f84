/*
 * Warps the preview sprite held at offset 70 * 64 of pixels back into pixels from index 0, over a
 * box 10 pixels larger than the sprite. applyRipple works in 1/64-pixel units and moves each
 * sample by waveOffset values. waveOffset folds the angle into a half wave read from
 * sectionBytes[0] at shiftIndex, and negates it when bit 256 is set, giving a period of 512.
 */
package unnamed;

public final class HelpScreen extends DivinationScene {
    private static int seed;
    public static int offsetX, offsetY, width, height;

    public static void touch(int n) {
        seed = seed;
    }

    public static int waveOffset(int angle) {
        byte w = GameMain.sectionBytes[0][shiftIndex + 128 - Math.abs((
                Math.abs(angle) & 255) - 128)];
        return (angle & 256) != 0 ? -w : (int) w;
    }

    // Warps the preview image with a sine displacement that fades out as moveDist grows.
    public static void applyRipple() {
        int C = width + 10, R = height + 10;
        int idx = 0;
        for (int row = 0, sy = -320; row < R; row++, sy += 64)
            for (int x = -320, sx = 0; sx < C; sx++, x += 64, idx++) {
                int satW = DivinationScene.getStateAt(5) * 100;
                int amplitude;
                if (moveDist < satW) {
                    // Amplitude falls linearly from 10 to 0 as moveDist reaches stat 5 times 100.
                    // For example, with a stat of 3 and moveDist 150 it is 5.
                    amplitude = 10 - 10 * moveDist / satW;
                } else {
                    amplitude = 0;
                }
                int ay = sy + amplitude * HelpScreen.waveOffset((x - moveDist << 6) / 320);
                int ax = x + amplitude * HelpScreen.waveOffset((sy - moveDist << 6) / 448);
                // Adding 32 before shifting by 6 rounds to the nearest pixel, and samples outside
                // the sprite become 0.
                pixels[idx] = ax + 32 >> 6 >= 0 && ay + 32 >> 6 >= 0
                        && (ax + 32 >> 6) < width && (ay + 32 >> 6) < height
                        ? pixels[70 * 64 + (ay + 32 >> 6 << 6) + (ax + 32 >> 6)] : 0;
            }
    }
}
