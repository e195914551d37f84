/*
 * Connects the MIDlet lifecycle to the game's shared static state in GameMain. The first startApp
 * call builds the full-screen canvas, initialises the engine, runs the canvas on its own thread
 * and shows it. Later pauses and resumes only pass hide and show notices to that canvas.
 */
package com.ea.hpc;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameMain;

public class HPMGMidlet extends MIDlet {

    public HPMGMidlet() {
    }

    public void destroyApp(boolean flag) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    protected void pauseApp() {
        if (GameMain.menuScreen != null) {
            GameMain.menuScreen.hideNotify();
        }
        notifyPaused();
    }

    protected void startApp() {
        if (GameMain.menuScreen != null) {
            GameMain.menuScreen.showNotify();
        }
        // GameMain.midlet serves as a run-once guard, so a resume after a pause reuses the
        // existing canvas and thread.
        if (GameMain.midlet == null) {
            GameMain.midlet = this;
            GameMain.menuScreen = new GameCanvas();
            GameMain.menuScreen.setFullScreenMode(true);
            GameMain.display = Display.getDisplay(this);
            GameMain.initEngine();
            new Thread(GameMain.menuScreen).start();
            Display.getDisplay(this).setCurrent(GameMain.menuScreen);
        }
    }
}
