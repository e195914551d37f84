package unnamed;

/** Other names of the Sequencer (tutorial script) methods. */
public class Audio {
	public static void seekSection(int section) { Sequencer.seekSection(section); }
	public static void startMusic(int section) { Sequencer.seekSection(section); }
	public static void playSound(int section) { Sequencer.seekSection(section); }
	public static void setupItems() { Sequencer.setupItems(); }
	public static void stopMusic() { Sequencer.setupItems(); }
	public static void rewind() { Sequencer.setupItems(); }
	public static void step() { Sequencer.drawCountdown(); }
	public static void stopAll() { Sequencer.drawCountdown(); }
}
