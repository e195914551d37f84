/*
 * Builds 16-short sprite objects in GameState.shorts at basePtr. Each stores its kind, two frame
 * ids looked up by kind, its position, scaled offsets and a padded bounding rectangle, then is
 * allocated. isFinished tests the object's state field.
 */
package unnamed;

public final class SpriteSetup extends StageRunner
{
    private static int spriteIndex;
    
    public static void resetTicks(final int value) {
        SpriteSetup.spriteIndex = SpriteSetup.spriteIndex;
    }
    
    /**
     * Frame ids come from two bytes per kind at the start of dataBytes. Fields 10 and 11 scale the
     * distance from (147, 246) by 4096 / scaleY; with x 100 and scaleY 64, field 10 is 47 * 4096 /
     * 64 = 3008. Bounds are the union of both frame rectangles, grown by 6.
     */
    public static short initSprite(final int kind, final int x, final int y) {
        GameState.shorts[GameState.basePtr + 4] = -24536;
        GameState.shorts[GameState.basePtr + 5] = (short)kind;
        GameState.shorts[GameState.basePtr + 6] = (short)GameState.dataBytes[0 + (kind << 1)];
        GameState.shorts[GameState.basePtr + 7] = (short)GameState.dataBytes[0 + (kind << 1) + 1];
        GameState.shorts[GameState.basePtr + 8] = (short)x;
        GameState.shorts[GameState.basePtr + 9] = (short)y;
        GameState.shorts[GameState.basePtr + 12] = (short)x;
        GameState.shorts[GameState.basePtr + 13] = (short)y;
        GameState.shorts[GameState.basePtr + 10] = (short)((147 - x << 6 << 6) / StageRunner.scaleY);
        GameState.shorts[GameState.basePtr + 11] = (short)((246 - y << 6 << 6) / StageRunner.scaleY - (20 * StageRunner.scaleY >> 6));
        GameState.shorts[GameState.basePtr + 14] = 0;
        GameState.shorts[GameState.basePtr + 15] = 0;
        Background.buildRect(6, GameState.shorts[GameState.basePtr + 6], GameState.shorts[GameState.basePtr + 12], GameState.shorts[GameState.basePtr + 13], Util.rectB);
        Background.buildRect(7, GameState.shorts[GameState.basePtr + 7], GameState.shorts[GameState.basePtr + 12], GameState.shorts[GameState.basePtr + 13], Util.rectA);
        Util.unionRect(Util.rectB, Util.rectA);
        Util.inflateRect(Util.rectB, 6, 6);
        Util.copyRectAt(Util.rectB, GameState.shorts, GameState.basePtr);
        return GameState.allocate((short)16);
    }
    
    /**
     * True when field 15, which initSprite sets to 0, holds state 3 or 4.
     */
    public static boolean isFinished(final short n) {
        return GameState.shorts[n + 15] == 3 || GameState.shorts[n + 15] == 4;
    }
}
