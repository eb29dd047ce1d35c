package game;

import static org.junit.Assert.assertTrue;

import app.GameCanvas;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets MicroEmulator's device up once (headless, records in memory) so that Canvas, Image and RecordStore work in tests. */
public final class TestDevice {
	private static boolean ready;
	private static Method paint, pressed, released;
	static Image frame;
	static Graphics g;

	public static synchronized void setUp() {
		if (ready)
			return;
		try {
			final Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			final Common emulator = (Common) field.get(new Headless());
			emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "128", "160" })),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			// paint and the key handlers are protected members of app.GameCanvas, which the platform calls.
			paint = GameCanvas.class.getDeclaredMethod("paint", new Class[] { Graphics.class });
			pressed = GameCanvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
			released = GameCanvas.class.getDeclaredMethod("keyReleased", new Class[] { int.class });
			AccessibleObject.setAccessible(new Method[] { paint, pressed, released }, true);
			frame = Image.createImage(128, 160);
			g = frame.getGraphics();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ready = true;
	}

	/** A fresh MIDlet past the logos (which only wait 4 x 2 s) and the loading screen. */
	static MainGameCanvas startMidlet() throws Exception {
		new GameMidlet();
		MainGameCanvas.getInstance().setState((byte) 4);
		frames(21);
		return MainGameCanvas.getInstance();
	}

	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++)
			paint.invoke(MainGameCanvas.getInstance(), new Object[] { g });
	}

	static void key(int code) throws Exception {
		pressed.invoke(MainGameCanvas.getInstance(), new Object[] { new Integer(code) });
		frames(1);
		released.invoke(MainGameCanvas.getInstance(), new Object[] { new Integer(code) });
	}

	/** Runs the map loading, pressing a key at "press any key", until play begins. */
	static void untilPlaying() throws Exception {
		GameScreen screen = GameScreen.getInstance();
		for (int i = 0; i < 200 && !screen.isPlaying(); i++)
			if (screen.loadPercent == 100)
				key('#');
			else
				frames(1);
		assertTrue(screen.isPlaying());
	}
}
