package unnamed;

public final class ParticleLayer extends GameState {
  private static int placeholder;

  public static void noOp(int arg) {
    placeholder = placeholder;
  }

  /**
   * A type-13 object (updated each frame) that runs and draws the particles of the group.
   */
  public static short create(int group) {
    // The record is filled at basePtr before allocate is called with its size, 6 shorts.
    GameState.stats[GameState.basePtr + 4] = -32755;
    GameState.stats[GameState.basePtr + 5] = (short) group;
    return GameState.allocate((short) 6);
  }
}
