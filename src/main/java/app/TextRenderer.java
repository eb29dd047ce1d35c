package app;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Coloured text wrapped into lines: a backslash and a two-letter tag (see: setColorTags) sets the
 * colour of the text that follows. Each line is a Vector of runs, a colour Integer followed by its
 * String.
 */
public final class TextRenderer {

	// Colour tags and their colours
	private static String[] tags;
	private static int[] colors;

	private final Font font;
	private final int charGap;
	private final int lineGap;
	private final int defaultColor;

	// The lines shown and their total height
	private Vector[] lines;
	public int contentHeight;

	// Text area and the scroll position of the text within it
	private final Rect bounds = new Rect();
	private int scrollY;

	// ---------------- Methods ----------------

	public TextRenderer(Font font, int charGap, int lineGap, int defaultColor) {
		this.font = font;
		this.charGap = charGap;
		this.lineGap = lineGap;
		this.defaultColor = defaultColor;
	}

	public static void setColorTags(String[] tagNames, int[] tagColors) {
		tags = tagNames;
		colors = tagColors;
	}

	private int lineHeight() {
		return font.getHeight() + lineGap;
	}

	// Split tagged text into lines no wider than width, breaking at any character and at '\n'. The
	// colour carries over to the next line.
	public Vector[] wrap(String text, int width) {
		final Vector result = new Vector();
		Vector line = new Vector();
		final StringBuffer run = new StringBuffer();
		int color = defaultColor;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '\\') {
				addRun(line, color, run);
				final String tag = text.substring(i + 1, i + 3);
				for (int t = 0; t < tags.length; t++)
					if (tags[t].equals(tag))
						color = colors[t];
				i += 2;
				continue;
			}
			final int w = font.charWidth(c) + charGap;
			if (c == '\n' || (lineWidth + w > width && lineWidth > 0)) {
				addRun(line, color, run);
				result.addElement(line);
				line = new Vector();
				lineWidth = 0;
				if (c == '\n')
					continue;
			}
			run.append(c);
			lineWidth += w;
		}
		addRun(line, color, run);
		// A closing '\n' leaves no empty last line
		if (!line.isEmpty())
			result.addElement(line);

		final Vector[] array = new Vector[result.size()];
		result.copyInto(array);
		return array;
	}

	private static void addRun(Vector line, int color, StringBuffer run) {
		if (run.length() > 0) {
			line.addElement(new Integer(color));
			line.addElement(run.toString());
			run.setLength(0);
		}
	}

	// Split lines into pages of at most height pixels, with at least one line per page
	public Vector[][] wrapPages(Vector[] text, int height) {
		final int perPage = Math.max(1, height / lineHeight());
		final Vector[][] pages = new Vector[(text.length + perPage - 1) / perPage][];
		for (int p = 0; p < pages.length; p++) {
			pages[p] = new Vector[Math.min(perPage, text.length - p * perPage)];
			System.arraycopy(text, p * perPage, pages[p], 0, pages[p].length);
		}
		return pages;
	}

	public void setLines(Vector[] text) {
		lines = text;
		layout();
	}

	public void setBounds(int x, int y, int w, int h) {
		bounds.set(x, y, w, h);
	}

	public Rect getBounds() {
		return bounds;
	}

	// Measure the height of the lines
	public void layout() {
		contentHeight = lines.length * lineHeight();
	}

	// Put the text back at the top of the area
	public void reset() {
		scrollY = 0;
	}

	// Only text taller than the area scrolls
	public void scroll(int dy) {
		if (contentHeight > bounds.height)
			scrollY += dy;
	}

	// Whether the text has left the area at the top or the bottom
	public boolean isOutOfView() {
		return scrollY + contentHeight < 0 || scrollY > bounds.height;
	}

	// Bring text that has left the area back in from the other side
	public void wrapAround() {
		scrollY = (scrollY > bounds.height) ? -contentHeight : bounds.height;
	}

	// Screen y of the top of the text
	public int getScrollOffset() {
		return bounds.y + scrollY;
	}

	// Every line of the current page is drawn at once, so the page is always fully shown
	public boolean hasMore() {
		return true;
	}

	// Draw the lines from y down, each line left-aligned or centred on x as anchor says; lines
	// outside clip (when given) are skipped
	public void draw(Graphics g, int x, int y, int anchor, Rect clip) {
		g.setFont(font);
		final int pitch = lineHeight();
		for (int i = 0; i < lines.length; i++, y += pitch) {
			if (clip != null && (y + pitch <= clip.y || y >= clip.y + clip.height))
				continue;
			int lx = ((anchor & Graphics.HCENTER) != 0) ? x - width(lines[i]) / 2 : x;
			for (int r = 0; r < lines[i].size(); r += 2) {
				g.setColor(((Integer) lines[i].elementAt(r)).intValue());
				final String s = (String) lines[i].elementAt(r + 1);
				for (int k = 0; k < s.length(); k++) {
					g.drawChar(s.charAt(k), lx, y, Graphics.TOP | Graphics.LEFT);
					lx += font.charWidth(s.charAt(k)) + charGap;
				}
			}
		}
	}

	// Width of a line in pixels
	private int width(Vector line) {
		int w = 0;
		for (int r = 1; r < line.size(); r += 2) {
			final String s = (String) line.elementAt(r);
			w += font.stringWidth(s) + charGap * s.length();
		}
		return w;
	}
}
