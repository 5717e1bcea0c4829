package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;

public class Gamelet extends MIDlet {

	public GameCanvas gameCanvas;
	/**
	 * Static handle so other classes can reach the MIDlet; GameCanvas.run() calls
	 * notifyDestroyed() through it, so it must be set before that thread starts.
	 */
	public static Gamelet instance;

	public void startApp() {
		instance = this;
		if (gameCanvas != null) {
			// Resumed after pauseApp(): the canvas and its frame loop from the first start go on.
			Display.getDisplay(this).setCurrent(gameCanvas);
			return;
		}
		SoundPlayer.volume = SoundPlayer.defaultVolume;

		gameCanvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(gameCanvas);
		// The canvas runs its own frame loop on this thread; startApp() returns right away.
		new Thread(gameCanvas).start();
	}

	// Called when the MIDlet enters the Paused state
	public void pauseApp() {
	}

	// Called when the MIDlet exits.
	public void destroyApp(boolean unconditional) {
		instance = null;
	}

}
