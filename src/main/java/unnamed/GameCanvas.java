package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

	/** Key code value meaning no key. */
	static final int KEY_RELEASED = 0x0FFFFFFF;

	private GameCanvas2 controller = new GameCanvas2(this);

	/** Desired delay between paint calls, in milliseconds. */
	private long frameDelay = 70;

	/** Curent device screen width, in pixels. */
	public static int screenWidth;
	/** Current device screen height, in pixels. */
	public static int screenHeight;

	/** Key code passed to keyPressed() and not yet handled, or KEY_RELEASED. */
	public int keyDown;

	/** Last key code passed to keyPressed(), until released, or KEY_RELEASED */
	public int lastKey;

	/** Key code passed to keyReleased(), or KEY_RELEASED */
	public int keyUp;

	/** Number of frame updates since last input. */
	public int idleTicks;

	private boolean stopped;

	public GameCanvas() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		keyDown = KEY_RELEASED;
		lastKey = KEY_RELEASED;
		keyUp = KEY_RELEASED;
		idleTicks = 0;
		stopped = false;
	}

	public void stop() {
		stopped = true;
	}

	public void run() {
		try {
			long deadline;

			while (!stopped) {
				updateLights();
				// Deadline for this frame; time spent painting is counted within the 70 ms, so
				// slow frames are not stretched further.
				deadline = System.currentTimeMillis() + frameDelay;
				repaint();
				serviceRepaints();
				// wait until the frame delay has passed
				while (deadline > System.currentTimeMillis()) {
					// Busy wait yielding to other threads until the deadline passes, instead of
					// sleeping.
					Thread.yield();
				}
			}
		} catch (Exception e) {
		}
		// Reached when stop() is called or the loop throws; either way the MIDlet exits.
		Gamelet.instance.notifyDestroyed();
	}

	private void updateFrame() {
		if (controller.loadState < 0) {
			// post state change and game state update
			controller.applyStateChange();
			processInput();
			controller.update();
		} else {
			// set up next state
			controller.init();
		}
		System.gc();
	}

	private void processInput() {
		// dispatch the key codes
		controller.handleKey(keyDown);
		keyDown = KEY_RELEASED;

		// update idle time counters for input device inactivity
		idleTicks++;
		controller.handleHeldKey(lastKey, idleTicks);

		if (keyUp != KEY_RELEASED) {
			// Key release is forwarded once, and lastKey is cleared with it so the held key no
			// longer reports.
			controller.handleKeyReleased(keyUp);
			keyUp = KEY_RELEASED;
			lastKey = KEY_RELEASED;
		}

	}

	public void paint(Graphics g) {
		if (controller == null) {
			return;
		}

		// Game logic runs inside paint(), so it advances only as often as the system delivers
		// repaints.
		updateFrame();

		if (controller.loadState < 0) {
			controller.paint(g);
		}
	}

	public void keyPressed(int keyCode) {
		keyDown = keyCode;
		lastKey = keyCode;
		idleTicks = 0;
	}

	public void keyReleased(int keyCode) {
		keyUp = keyCode;
	}

	public static boolean enabled = true;

	private static long lightStart;
	private static long lightEnd;
	private static boolean lightOn;
	private static int lightMode;

	public static void lightOnFor(long millis) {
		lightStart = System.currentTimeMillis();
		lightEnd = lightStart + millis;
		lightOn = true;
		DeviceControl.setLights(0, 100);
	}

	public static void lightOffFor(long millis) {
		lightStart = System.currentTimeMillis();
		lightEnd = lightStart + millis;
		lightOn = false;
		DeviceControl.setLights(0, 0);
	}

	// use this method to support the flashing effect
	public static void updateLights() {
		switch (lightMode) {
			case 0: // do nothing
				break;
			case 1: // flash light
				// Each flip keeps the same interval, so on and off phases alternate with equal
				// length.
				if (lightEnd <= System.currentTimeMillis()) {
					if (lightOn) {
						lightOffFor(lightEnd - lightStart);
					} else {
						lightOnFor(lightEnd - lightStart);
					}
				}
				break;
			case 2: // pulse light
				if (lightEnd <= System.currentTimeMillis()) {
					// Pulse mode switches the light back on every second and never switches it
					// off.
					lightOnFor(1000);
				}
		}
	}

	// start flashing, turn on light
	public static void startFlash(long duration) {
		lightMode = 1;
		lightOnFor(duration);
	}

	// starting pulsing, turn on light
	public static void startPulse() {
		lightMode = 2;
		lightOnFor(1000);
	}
}
