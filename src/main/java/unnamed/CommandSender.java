package unnamed;

public final class CommandSender extends GameState {
  private static int placeholder;

  public static void noOp(int arg) {
    placeholder = placeholder;
  }

  /**
   * Writes the marker and value into slots bufferBase+4 and bufferBase+5, then executes command 6.
   */
  public static short queueCommand(int value) {
    GameState.stats[GameState.basePtr + 4] = -32755;
    GameState.stats[GameState.basePtr + 5] = (short) value;
    return GameState.allocate((short) 6);
  }
}
