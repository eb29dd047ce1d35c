package game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets MicroEmulator's device up once (headless, records in memory) so that Canvas, Image and RecordStore work in tests. */
public final class TestDevice {
	private static boolean ready;

	public static synchronized void setUp() {
		if (ready)
			return;
		try {
			final Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			final Common emulator = (Common) field.get(new Headless());
			emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "128", "160" })),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ready = true;
	}
}
