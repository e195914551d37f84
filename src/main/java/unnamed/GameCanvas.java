package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen and the main loop: update, render into a persistent 240x320 back buffer (only dirty
 * areas are redrawn), then wait out the frame.
 */
public class GameCanvas extends Canvas implements Runnable {

	private Image buffer;
	private Graphics bufferGraphics;
	/** Keys released since the last update; they leave Input.keys and Input.dpadBits after the next one. */
	private int released;
	/** Set when the canvas was hidden; the loop then shows the pause screen over a game. */
	private volatile boolean pausePending;
	/** Between hideNotify and showNotify (the display or the MIDlet's pauseApp/startApp may both report it). */
	private boolean hidden;

	public GameCanvas() {
		// The back buffer is fixed at 240x320, and every drawing coordinate in GameMain assumes
		// that size.
		buffer = Image.createImage(240, 320);
		bufferGraphics = buffer.getGraphics();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (true) {
			long start = System.currentTimeMillis();
			// frameTime is measured from start to start, so it includes the previous frame's
			// sleep.
			GameMain.frameTime = (int) (start - last);
			last = start;
			try {
				if (pausePending) {
					pausePending = false;
					showPauseScreen();
				}
				if (!GameMain.pauseRequested) {
					int clear;
					// Releases are collected under the lock and cleared only after update. A key
					// pressed and released within one frame is therefore still seen once.
					synchronized (this) {
						clear = released;
						released = 0;
					}
					SaveStore.elapsedMillis += GameMain.frameTime;
					if (GameMain.update()) {
						SaveStore.save();
						GameMain.midlet.destroyApp(true);
						return;
					}
					synchronized (this) {
						// Only keys released before this update are cleared. A release that
						// arrives during update waits for the next frame.
						Input.dpadBits &= ~clear;
						Input.keys &= ~clear;
					}
				}
				Util.graphics = bufferGraphics;
				bufferGraphics.setClip(0, 0, 240, 320);
				if (GameMain.redrawNeeded) {
					GameMain.redrawNeeded = false;
					GameState.resetClip();
				}
				GameMain.render();
				repaint();
				serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each frame lasts at least 30 ms. frameLimit 64 gives about 15 frames a second.
			int limit = GameMain.frameLimit < 30 ? 30 : GameMain.frameLimit;
			long wait = start + limit - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/** Pushes the pause screen (state 18) over a running game, states 7..14. */
	private static void showPauseScreen() {
		byte top = GameMain.stateStack[GameMain.stackTop];
		// The push happens only while the stack has room, and the stack is 4 entries deep.
		if (top >= 7 && top <= 14 && GameMain.stackTop + 1 < GameMain.stateStack.length) {
			GameMain.stateStack[++GameMain.stackTop] = 18;
			Input.keys = 0;
		}
	}

	public void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private int bit(int keyCode) {
		// Digit keys 48..57 map to bits 0..9. '*' maps to bit 17, '#' to 18, -6 to 15 and -7 to
		// 16. Game actions use bits 10..14.
		if (keyCode >= 48 && keyCode <= 57) {
			return 1 << (keyCode - 48);
		}
		switch (keyCode) {
		case 42:
			return 1 << 17;
		case 35:
			return 1 << 18;
		case -6:
			return 1 << 15;
		case -7:
			return 1 << 16;
		}
		int action;
		try {
			// getGameAction may throw for a code the device does not know. Such a key then gives
			// no bit.
			action = getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
		switch (action) {
		case UP:
			return 1 << 10;
		case RIGHT:
			return 1 << 11;
		case DOWN:
			return 1 << 12;
		case LEFT:
			return 1 << 13;
		case FIRE:
			return 1 << 14;
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		int b = bit(keyCode);
		// A press cancels any pending release of the same key, so a quick press, release and press
		// keeps the key down.
		released &= ~b;
		Input.keys |= b;
		Input.dpadBits |= b;
	}

	protected synchronized void keyReleased(int keyCode) {
		released |= bit(keyCode);
	}

	/** Also called by HPMGMidlet.pauseApp: the host may pause the MIDlet without hiding the canvas. */
	public synchronized void hideNotify() {
		// Both the display and pauseApp may report the hide, so a second report is ignored.
		if (hidden) {
			return;
		}
		hidden = true;
		GameMain.pauseRequested = true;
		pausePending = true;
		if (GameMain.worldView != null) {
			GameMain.worldView.pause();
		}
	}

	/** Also called by HPMGMidlet.startApp when it resumes the MIDlet. */
	public synchronized void showNotify() {
		// Resumes sound only if this canvas paused it, which keeps pause and resume paired.
		if (hidden && GameMain.worldView != null) {
			GameMain.worldView.resume();
		}
		hidden = false;
		GameMain.redrawNeeded = true;
		GameMain.pauseRequested = false;
	}
}
