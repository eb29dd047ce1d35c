package app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Graphics, font, record and helper functions. An instance is a resource package: a folder on the
 * class path whose files are its entries.
 */
public final class GraphicsUtil {

	// Background colour of full screen panels
	private static final int PANEL_COLOR = 1517114;

	// ---------------- Fonts ----------------

	// Font size, one of Font.SIZE_*
	public static int fontSize;
	// Set by the game; fonts are not cached
	public static boolean useFontCache;

	private static Font font;
	public static int lineHeight;
	// Half the width of a page counter, the gap from the screen centre to the help arrows
	public static int arrowGap;

	private static Random random;

	// Saved clip rectangles, innermost last
	private static final Stack clips = new Stack();

	// Package folder of this archive
	private final String path;

	// ---------------- Methods ----------------

	private GraphicsUtil(String path) {
		this.path = path;
	}

	public static void init() {
		random = new Random();
		setFontSize(fontSize);
	}

	public static void setFontSize(int size) {
		fontSize = size;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		lineHeight = font.getHeight();
		arrowGap = font.stringWidth("00/00") / 2;
	}

	public static Font getFont() {
		return font;
	}

	// ---------------- Resources ----------------

	// Open the package folder pkg, e.g. "/r1"
	public static GraphicsUtil openArchive(String pkg, boolean unused) {
		return new GraphicsUtil(pkg);
	}

	// Read an entry fully, or return null when it is missing or unreadable
	public byte[] readEntry(String name) {
		final InputStream in = GraphicsUtil.class.getResourceAsStream(path + "/" + name);
		if (in == null)
			return null;
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[][] readEntries(String[] names) {
		final byte[][] entries = new byte[names.length][];
		for (int i = 0; i < names.length; i++)
			entries[i] = readEntry(names[i]);
		return entries;
	}

	// Decode a PNG; null gives null
	public static Image createImage(byte[] data) {
		return (data == null) ? null : Image.createImage(data, 0, data.length);
	}

	// Return record 1 of the store, or null when there is none or it cannot be read
	public static byte[] readRecord(String name) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	// Create or overwrite record 1 of the store; errors are only printed
	public static void writeRecord(String name, byte[] data) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------- Drawing ----------------

	public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy,
			int anchor) {
		g.drawRegion(image, sx, sy, w, h, transform, dx, dy, anchor);
	}

	// Text with a shadow one pixel down and right
	public static void drawShadowText(Graphics g, String text, int x, int y, int color, int shadowColor, int anchor) {
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void fillBackground(Graphics g, int color) {
		resetClip(g);
		g.setColor(color);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public static void drawPanelBackground(Graphics g) {
		fillBackground(g, PANEL_COLOR);
	}

	// Border around a panel area
	public static void drawFrame(Graphics g, Rect r) {
		g.setColor(0xD7D7B5);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
	}

	// Push the current clip; every saveClip is matched by a restoreClip
	public static void saveClip(Graphics g) {
		clips.push(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
	}

	public static void restoreClip(Graphics g) {
		final int[] c = (int[]) clips.pop();
		g.setClip(c[0], c[1], c[2], c[3]);
	}

	// Narrow the clip to the rectangle
	public static void clipTo(Graphics g, Rect r) {
		g.clipRect(r.x, r.y, r.width, r.height);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	// ---------------- Helpers ----------------

	// Apply a frame transformation state (Sprite.TRANS_* order) to the point p in place
	public static void transformPoint(int[] p, int state) {
		final int x = p[0];
		final int y = p[1];
		switch (state) {
		case 1: // MIRROR_ROT180
			p[1] = -y;
			break;
		case 2: // MIRROR
			p[0] = -x;
			break;
		case 3: // ROT180
			p[0] = -x;
			p[1] = -y;
			break;
		case 4: // MIRROR_ROT270
			p[0] = y;
			p[1] = x;
			break;
		case 5: // ROT90
			p[0] = -y;
			p[1] = x;
			break;
		case 6: // ROT270
			p[0] = y;
			p[1] = -x;
			break;
		case 7: // MIRROR_ROT90
			p[0] = -y;
			p[1] = -x;
			break;
		}
	}

	// Index of the lowest set bit
	public static int bitIndex(long bits) {
		int index = 0;
		while ((bits & (1L << index)) == 0)
			index++;
		return index;
	}

	// A value in [lo, hi)
	public static int random(int lo, int hi) {
		return lo + random.nextInt(hi - lo);
	}

	public static void addUnique(Vector v, short value) {
		final Short s = new Short(value);
		if (!v.contains(s))
			v.addElement(s);
	}

	public static void fillAll(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++)
			array[i] = value;
	}
}
