package game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet in this JVM as MicroEmulator's Headless host does and drives it as a player
 * would, with keys. The game's classes live in the emulator's class loader, so its objects are
 * reached by reflection, by field name.
 */
public class GameDriver {

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/**
	 * Set once per JVM: every test class shares this MIDlet, and after the first call start()
	 * returns at once.
	 */
	static Object midlet;

	public static synchronized void start() {
		if (midlet == null) {
			// This is set before the emulator touches AWT, which reads the property only once.
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--resizableDevice", "128", "128", "game.Gamelet" });
			midlet = MIDletBridge.getCurrentMIDlet();
			long end = System.currentTimeMillis() + 10000;
			// This waits up to 10 s for the canvas; if it never comes, the set below throws on the
			// null target.
			while (get(midlet, "gameCanvas") == null && System.currentTimeMillis() < end) {
				Thread.yield();
			}
			// Frames every 10 ms instead of 70, so a run takes less time.
			set(canvas(), "frameDelay", 10L);
		}
	}

	public static Object canvas() {
		return get(midlet, "gameCanvas");
	}

	/** The object at a dotted path of fields from the canvas's GameCanvas2, e.g. "game.player.posX". */
	public static Object at(String path) {
		Object value = get(canvas(), "controller");
		// Each step reads a field declared on that value's own class, so a field inherited from a
		// superclass is not found.
		for (String name : path.split("\\.")) {
			value = get(value, name);
		}
		return value;
	}

	public static int num(String path) {
		return ((Number) at(path)).intValue();
	}

	public static Object get(Object target, String name) {
		try {
			return field(target, name).get(target);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target, value);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		// A Class stands for its static fields; Field.get and set ignore the object passed for a
		// static field.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Calls a method by name on an object, or a static one on a Class. */
	public static Object call(Object target, String name, Object... args) {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getDeclaredMethods()) {
			// The first declared method with this name and argument count wins, because types are
			// not compared; primitives go in boxed and invoke unboxes them.
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(target, args);
				} catch (Exception e) {
					throw new IllegalStateException(name, e);
				}
			}
		}
		throw new IllegalStateException("no method " + name);
	}

	/** A new object of a game class, made by its constructor with as many arguments. */
	public static Object create(String className, Object... args) {
		try {
			for (Constructor<?> constructor : gameClass(className).getDeclaredConstructors()) {
				if (constructor.getParameterCount() == args.length) {
					return constructor.newInstance(args);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(className, e);
		}
		throw new IllegalStateException("no constructor " + className);
	}

	/** A game class, as the emulator's class loader holds it. */
	public static Class<?> gameClass(String name) {
		try {
			// This goes through the MIDlet's loader, because the same name in the test's own
			// loader would be a different class.
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(name, e);
		}
	}

	/** Waits for n more frames: GameCanvas counts idleTicks up once a frame. */
	public static void frames(int n) {
		int target = (Integer) get(canvas(), "idleTicks") + n;
		// This gives up after 20 s plus 100 ms a frame without failing, so callers must assert the
		// state themselves.
		long end = System.currentTimeMillis() + 20000 + n * 100L;
		while ((Integer) get(canvas(), "idleTicks") < target && System.currentTimeMillis() < end) {
			Thread.yield();
		}
	}

	/**
	 * Presses a key, holds it for the given frames, and lets it go. The keys go through the host's
	 * event queue, between two frames, as the emulator's window sends them.
	 */
	public static void hold(int key, int frames) {
		// keyPressed zeroes idleTicks: a high value tells when the press has been taken.
		set(canvas(), "idleTicks", 1 << 30);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		long end = System.currentTimeMillis() + 10000;
		while ((Integer) get(canvas(), "idleTicks") >= 1 << 30 && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		// The key is released after the held frames. The extra frame lets the game take the
		// release before the caller goes on.
		frames(frames);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		frames(1);
	}

	public static void press(int key) {
		hold(key, 1);
	}

	/** Waits up to the given frames until the GameCanvas2 state is the one asked for. */
	public static boolean waitState(int state, int frames) {
		// The state is checked before each frame, so a state already reached costs no frames.
		for (int i = 0; i < frames && num("state") != state; i++) {
			frames(1);
		}
		return num("state") == state;
	}

	/** A copy of the screen, taken between two frames: frames are slowed while it is copied. */
	public static BufferedImage screen() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		set(canvas(), "frameDelay", 200L);
		// The 50 ms sleep falls inside a 200 ms gap between frames, so the copy does not overlap a
		// draw.
		frames(2);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		BufferedImage source = (BufferedImage) image.getImage();
		BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(source, 0, 0, null);
		set(canvas(), "frameDelay", 10L);
		return copy;
	}

	public static void saveScreen(String name) {
		try {
			// The target folder must already exist.
			ImageIO.write(screen(), "png", new File("target", name + ".png"));
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}
}
