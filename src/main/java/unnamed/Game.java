package unnamed;

/** Another name of GameMain. */
public class Game extends GameMain {
}
