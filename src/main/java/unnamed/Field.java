package unnamed;

/** Another name of GameState. */
public class Field extends GameState {
}
