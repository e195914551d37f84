package unnamed;

/** Another name of GameMain. */
public class Game extends GameMain {
}

/** Another name of GameMain (kept out of Clock.java, the file GameMain.java was renamed from). */
class Clock extends GameMain {
}
