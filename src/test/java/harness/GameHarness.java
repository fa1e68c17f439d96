package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs a MIDlet the way a user does: MicroEmulator 2.0.4 headless, a 240x320 resizable device, the
 * MIDlet loaded (and instrumented) by MicroEmulator's own MIDletClassLoader, keys sent through the
 * device's input method like a click on a phone key.
 *
 * The MIDlet's classes live in that loader, not in the test's: read their statics with
 * {@link #get(String, String)}, never by naming the class in the test.
 */
public final class GameHarness {
	/** MicroEmulator's default key codes; digits are '0'..'9' (48..57). */
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int SELECT = -5;
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;

	/** How long {@link #press(int)} holds a key down, in ms (a quick human press). */
	public static long holdMillis = 120;
	/** How long {@link #press(int)} waits after the release, in ms, before the next key. */
	public static long gapMillis = 120;

	/** A condition polled by {@link #waitFor}. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** The harness whose MIDlet runs now; MicroEmulator's log and uncaught throwables go to it. */
	private static GameHarness running = null;
	private static boolean hooked = false;
	/** Errors logged before start() returned (startApp runs inside Headless.main). */
	private static final List<String> pending = new ArrayList<String>();

	private final MIDlet midlet;
	private final ClassLoader loader;
	private final List<String> errors = new ArrayList<String>();

	private GameHarness(MIDlet midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	/**
	 * Starts the MIDlet through org.microemu.app.Headless with --resizableDevice 240 320 (Headless
	 * adds --rms memory). startApp has returned when this returns. MicroEmulator's own console log
	 * is off unless -Dharness.verbose=true; errors are printed and kept in {@link #errors()}.
	 */
	public static GameHarness start(String midletClass) throws Exception {
		System.setProperty("java.awt.headless", "true");
		hook();
		synchronized (GameHarness.class) {
			running = null;
			pending.clear();
		}
		String[] args = Boolean.getBoolean("harness.verbose")
				? new String[] { "--resizableDevice", "240", "320", midletClass }
				: new String[] { "--quiet", "--resizableDevice", "240", "320", midletClass };
		Headless.main(args);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m == null || !m.getClass().getName().equals(midletClass)) {
			throw new AssertionError("MIDlet " + midletClass + " did not start; current " + m + "; see the log above");
		}
		if (!(m.getClass().getClassLoader() instanceof MIDletClassLoader)) {
			throw new AssertionError("MIDlet not loaded by MicroEmulator's MIDletClassLoader: " + m.getClass().getClassLoader());
		}
		GameHarness h = new GameHarness(m);
		synchronized (GameHarness.class) {
			h.errors.addAll(pending);
			pending.clear();
			running = h;
		}
		return h;
	}

	private static synchronized void record(String error) {
		System.err.println("[harness] " + error);
		if (running != null) {
			running.errors.add(error);
		} else {
			pending.add(error);
		}
	}

	/** Once per JVM: a MicroEmulator log appender and a default uncaught-exception handler. */
	private static synchronized void hook() {
		if (hooked) {
			return;
		}
		hooked = true;
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				// MIDletThread.run logs a MIDlet thread's uncaught throwable at debug level.
				if (event.getLevel() >= LoggingEvent.ERROR
						|| (event.getThrowable() != null && !(event.getThrowable() instanceof ThreadDeath))) {
					if (event.getThrowable() != null) {
						event.getThrowable().printStackTrace();
					}
					record(event.getMessage() + (event.getThrowable() == null ? "" : ": " + event.getThrowable()));
				}
			}
		});
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				// e.g. an exception in keyPressed or paint kills MicroEmulator's event-thread
				e.printStackTrace();
				record("uncaught in " + t.getName() + ": " + e);
			}
		});
	}

	public MIDlet midlet() {
		return this.midlet;
	}

	/** The MIDlet's class loader (MicroEmulator's MIDletClassLoader). */
	public ClassLoader loader() {
		return this.loader;
	}

	/** True once the MIDlet called notifyDestroyed (or was destroyed by {@link #stop()}). */
	public boolean destroyed() {
		try {
			return ((Boolean) field(this.midlet, MIDlet.class, "destroyed")).booleanValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The current Displayable of the MIDlet's Display, null once destroyed. */
	public Displayable current() {
		MIDletContext context = MIDletBridge.getMIDletContext(this.midlet);
		if (context == null || context.getMIDletAccess().getDisplayAccess() == null) {
			return null;
		}
		return Display.getDisplay(this.midlet).getCurrent();
	}

	/** Class name of the current Displayable ("" when none). */
	public String currentName() {
		Displayable d = current();
		return d == null ? "" : d.getClass().getName();
	}

	/**
	 * Polls the condition every 20 ms until it holds; fails after timeoutMillis with the message
	 * and the errors logged so far.
	 */
	public void waitFor(String what, long timeoutMillis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for: " + what
						+ "; current " + currentName() + "; errors " + errors());
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the current Displayable is of the named class. */
	public void waitForCurrent(final String className, long timeoutMillis) throws Exception {
		waitFor("current displayable " + className, timeoutMillis, new Condition() {
			public boolean holds() {
				return currentName().equals(className);
			}
		});
	}

	/** Key down, as the phone's key (or a click on the emulator's key) sends it. */
	public void keyPressed(int keyCode) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(button(keyCode), '\0');
	}

	/** Key up. The device has repeat events, so MicroEmulator delivers the release 50 ms later. */
	public void keyReleased(int keyCode) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonReleased(button(keyCode), '\0');
	}

	/** A whole key press: down, held {@link #holdMillis}, up, then {@link #gapMillis} of rest. */
	public void press(int keyCode) throws InterruptedException {
		keyPressed(keyCode);
		Thread.sleep(holdMillis);
		keyReleased(keyCode);
		Thread.sleep(gapMillis);
	}

	/** Presses each key in turn. */
	public void press(int[] keyCodes) throws InterruptedException {
		for (int i = 0; i < keyCodes.length; i++) {
			press(keyCodes[i]);
		}
	}

	private static J2SEButton button(int keyCode) {
		java.util.Enumeration e = DeviceFactory.getDevice().getButtons().elements();
		while (e.hasMoreElements()) {
			J2SEButton b = (J2SEButton) e.nextElement();
			if (b.getKeyCode() == keyCode) {
				return b;
			}
		}
		throw new IllegalArgumentException("no device key with code " + keyCode);
	}

	/** Loads a class of the MIDlet (initialising it) through the MIDlet class loader. */
	public Class<?> midletClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, this.loader);
	}

	/** Reads a static field of a MIDlet class (any visibility). */
	public Object get(String className, String fieldName) throws Exception {
		return field(null, midletClass(className), fieldName);
	}

	/** Writes a static field of a MIDlet class. For test setup only. */
	public void set(String className, String fieldName, Object value) throws Exception {
		find(midletClass(className), fieldName).set(null, value);
	}

	/** Reads a field of an object (any visibility, declared in its class or a superclass). */
	public static Object field(Object target, String fieldName) throws Exception {
		return field(target, target.getClass(), fieldName);
	}

	/** Writes a field of an object. For test setup only. */
	public static void setField(Object target, String fieldName, Object value) throws Exception {
		find(target.getClass(), fieldName).set(target, value);
	}

	private static Object field(Object target, Class<?> c, String fieldName) throws Exception {
		return find(c, fieldName).get(target);
	}

	private static Field find(Class<?> c, String fieldName) throws NoSuchFieldException {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(fieldName);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new NoSuchFieldException(c.getName() + "." + fieldName);
	}

	/**
	 * A copy of the emulator's screen (240x320) as last painted, or null before the first paint.
	 */
	public BufferedImage screen() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		if (image == null) {
			return null;
		}
		BufferedImage src = (BufferedImage) image.getImage();
		BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(src, 0, 0, null);
		return copy;
	}

	/** The screen pixel at (x, y) as 0xRRGGBB, -1 before the first paint. */
	public int pixel(int x, int y) {
		BufferedImage image = screen();
		return image == null ? -1 : image.getRGB(x, y) & 0xFFFFFF;
	}

	/** Writes the screen as a PNG (for looking at it while writing a test). */
	public void saveScreen(String path) throws Exception {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		ImageIO.write(screen(), "png", file);
	}

	/** Errors MicroEmulator logged and uncaught throwables seen since start. */
	public List<String> errors() {
		synchronized (GameHarness.class) {
			return new ArrayList<String>(this.errors);
		}
	}

	/**
	 * Destroys the MIDlet as MicroEmulator does on notifyDestroyed, then stops the MIDlet's threads
	 * (game loops never end by themselves), so another start in the same JVM runs alone.
	 */
	public void stop() {
		if (!destroyed() && MIDletBridge.getMIDletContext(this.midlet) != null) {
			this.midlet.notifyDestroyed();
		}
		Thread[] threads = new Thread[Thread.activeCount() + 16];
		int n = Thread.enumerate(threads);
		for (int i = 0; i < n; i++) {
			if (threads[i].getName().startsWith("MIDletThread-") && threads[i] != Thread.currentThread()) {
				stopThread(threads[i]);
			}
		}
	}

	@SuppressWarnings({ "deprecation", "removal" })
	private static void stopThread(Thread t) {
		t.stop();
	}
}
