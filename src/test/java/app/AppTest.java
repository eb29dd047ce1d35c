/*
 * JUnit tests that pin down the rules of the app classes, which are otherwise hard to observe.
 * They cover rectangle transforms, the frame data layout and how a sprite applies it, list
 * windows, tagged text wrapping and scrolling, action sequences, tile drawing, and records,
 * entries and clips. Fonts and images come from the test device that is set up once before all
 * tests.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.TestDevice;

/** The rules the app classes rest on, one test per class. */
public class AppTest {

	@BeforeClass
	public static void setUpClass() {
		// Fonts, images and record stores are only used after this.
		TestDevice.setUp();
	}

	private static void assertRect(int x, int y, int w, int h, Rect r) {
		assertArrayEquals(new int[] { x, y, w, h }, new int[] { r.x, r.y, r.width, r.height });
	}

	@Test
	public void rectTransformsInSpriteTransOrder() {
		// Rect (1,2,3,4) has corners (1,2) and (4,6). For state 4 they become (2,1) and (6,4),
		// giving (2,1,4,3). For state 5 they become (-2,1) and (-6,4), giving (-6,1,4,3).
		final int[][] expected = { { 1, 2, 3, 4 }, { 1, -6, 3, 4 }, { -4, 2, 3, 4 }, { -4, -6, 3, 4 }, { 2, 1, 4, 3 },
				{ -6, 1, 4, 3 }, { 2, -4, 4, 3 }, { -6, -4, 4, 3 } };
		for (int s = 0; s < 8; s++) {
			final Rect r = new Rect(1, 2, 3, 4);
			r.transform(s);
			assertRect(expected[s][0], expected[s][1], expected[s][2], expected[s][3], r);
		}
		final Rect a = new Rect(0, 0, 10, 10);
		// The rectangles share the single pixel at (9,9).
		assertTrue(a.intersects(new Rect(9, 9, 5, 5)));
		// The edge x = 10 only touches, so there is no overlap.
		assertFalse(a.intersects(new Rect(10, 0, 5, 5)));
	}

	@Test
	public void framesReadSpriteLayoutAsSpriteUsesIt() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// 1 region; 1 frame of 1 region, 1 box, 1 point; 1 sequence of frame 0 with initial state 2
		final short[][] tables = { { 1, 0, 0, 8, 4 }, { 1, 18, 0, 1, 1, 1, -4, -4, 8, 8, 0, -6, -2, 0, 0, -6, 10, 4, 3, 5 },
				{ 1, 5, 0, 1, 0, 2, 0 } };
		// Regions have no row length, just four shorts each. Frame and sequence rows begin with
		// their length, which is 18 and 5 here.
		for (int t = 0; t < tables.length; t++)
			for (int i = 0; i < tables[t].length; i++)
				out.writeShort(tables[t][i]);
		final Frames frames = new Frames(bytes.toByteArray());
		assertEquals(1, frames.sequenceCount);
		// Bounds come from frame shorts 4..7.
		assertRect(-4, -4, 8, 8, frames.getBounds(0));
		// The frame has one box, so index 1 is out of range.
		assertNull(frames.getBox(0, 1));

		final Image sheet = Image.createImage(8, 4);
		final Graphics sg = sheet.getGraphics();
		sg.setColor(0xFF0000);
		sg.fillRect(0, 0, 8, 4);
		final Sprite sprite = new Sprite(sheet, frames);
		sprite.originX = 100;
		sprite.originY = 50;
		// State 2 mirrors the box and the point about the origin
		assertRect(90, 44, 10, 4, sprite.getFrameBox(0));
		// Point (3,5) mirrored is (-3,5); adding the origin (100,50) gives (97,55).
		assertArrayEquals(new int[] { 97, 55 }, sprite.getPoint(0));

		// Region (-6,-2,8,4) mirrored lies at (-2,-2); drawn at (10,10) it covers x 8..15
		final Image screen = Image.createImage(20, 20);
		sprite.paintFrame(screen.getGraphics(), 0, 2, 10, 10);
		final int[] row = new int[20];
		// Reads row 9; the region covers y 8..11 there, so it is inside.
		screen.getRGB(row, 0, 20, 0, 9, 20, 1);
		assertEquals(0xFF0000, row[8] & 0xFFFFFF);
		assertEquals(0xFF0000, row[15] & 0xFFFFFF);
		// Column 7 is left of the region, so the new image's white shows there.
		assertEquals(0xFFFFFF, row[7] & 0xFFFFFF);
	}

	@Test
	public void indexRangeWrapsAndScrollsItsWindow() {
		final IndexRange range = new IndexRange();
		range.setup(new Rect(0, 0, 100, 100), 5, 10, 3);
		// From 0 it wraps to 4, and the window moves to first = 4 - 3 + 1 = 2.
		range.previous();
		assertEquals(4, range.index);
		assertEquals(2, range.first);
		assertEquals(4, range.last);
		// Rows are centred in the area: top (100 - 30) / 2, third row centre 35 + 20 + 5
		assertEquals(60, range.getCenterY());
		assertEquals(50, range.centerX);
		// Wrapping to 0 puts index below first, so the window jumps back to the top.
		range.next();
		assertEquals(0, range.index);
		assertEquals(0, range.first);
		range.next();
		assertEquals(1, range.index);
	}

	@Test
	public void textRendererWrapsTaggedTextIntoPagesAndScrolls() {
		TextRenderer.setColorTags(new String[] { "y1", "y5" }, new int[] { 1, 5 });
		final Font font = Font.getDefaultFont();
		final TextRenderer text = new TextRenderer(font, 0, 2, 9);
		final Vector[] lines = text.wrap("\\y5aaa\\y1aaaaa\n\nb\n", 4 * font.charWidth('a'));
		assertEquals(4, lines.length);
		assertEquals("[5, aaa, 1, a]", lines[0].toString());
		assertEquals("[1, aaaa]", lines[1].toString());
		assertTrue(lines[2].isEmpty());
		assertEquals("[1, b]", lines[3].toString());

		final int pitch = font.getHeight() + 2;
		// A height of 3*pitch - 1 fits 2 lines per page, giving 2 pages. A height of 1 still gets
		// one line per page, giving 4.
		assertEquals(2, text.wrapPages(lines, 3 * pitch - 1).length);
		assertEquals(4, text.wrapPages(lines, 1).length);

		// The area is 2*pitch tall against 4*pitch of text, so scrolling is allowed.
		text.setBounds(0, 10, 50, 2 * pitch);
		text.setLines(lines);
		assertEquals(4 * pitch, text.contentHeight);
		text.scroll(-1);
		// 10 + (-1) = 9.
		assertEquals(9, text.getScrollOffset());
		text.scroll(-4 * pitch);
		// scrollY + contentHeight = -1 - 4*pitch + 4*pitch = -1, which is below 0.
		assertTrue(text.isOutOfView());
		text.wrapAround();
		// scrollY is not below the area, so the text re-enters from the bottom at bounds.height.
		assertEquals(10 + 2 * pitch, text.getScrollOffset());
		// Text that fits does not scroll
		text.setLines(text.wrapPages(lines, 1)[0]);
		// reset sets the position back to 0 before the ignored scroll.
		text.reset();
		text.scroll(-5);
		assertEquals(10, text.getScrollOffset());
	}

	@Test
	public void actionQueueCursorAndSentinel() {
		final Action queue = Action.newSequence(2);
		queue.setItem(0, new Action(4));
		queue.setItem(1, new Action(7));
		queue.markStarted();
		assertEquals(1, queue.state);
		assertEquals(4, queue.current().type);
		// jumpTo clears the started flag that markStarted set.
		queue.jumpTo(1);
		assertEquals(0, queue.state);
		assertEquals(7, queue.current().type);
		queue.jumpTo(2);
		// An index past the end returns the shared sentinel, whose type is 0.
		assertEquals(0, queue.current().type);
		queue.reset();
		assertEquals(4, queue.current().type);
	}

	@Test
	public void tileMapDrawsTheTileNumberedInItsCellsUpperByte() {
		// 1 x 1 tiles: a set of 128, of which only the last (number 128, upper byte 0x80) is red.
		final Image tiles = Image.createImage(128, 1);
		final Graphics g = tiles.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(127, 0, 1, 1);
		final TileMap map = new TileMap(1, 1);
		map.setMap(tiles, new short[][] { { (short) 0x8000 } });
		map.setScreenRect(0, 0, 1, 1);
		final Image target = Image.createImage(1, 1);
		map.paint(target.getGraphics());
		final int[] pixel = new int[1];
		target.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFFFF0000, pixel[0]);
	}

	@Test
	public void recordsEntriesAndNestedClips() {
		GraphicsUtil.writeRecord("apptest", new byte[] { 1, 2 });
		// The store already has a record, so this write overwrites record 1 instead of adding one.
		GraphicsUtil.writeRecord("apptest", new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, GraphicsUtil.readRecord("apptest"));
		assertNull(GraphicsUtil.readRecord("apptest-none"));
		// The failure is caught and printed, so the test only needs the call to return.
		GraphicsUtil.writeRecord(null, new byte[] { 1 });

		final GraphicsUtil archive = GraphicsUtil.openArchive("/app", false);
		final byte[] entry = archive.readEntry("Rect.class");
		// 0xCA is the first byte of the well-known class-file magic number, so the entry was read
		// from the class path.
		assertEquals((byte) 0xCA, entry[0]);
		assertNull(archive.readEntries(new String[] { "none.png" })[0]);
		assertNull(GraphicsUtil.createImage(null));

		final Graphics g = Image.createImage(20, 20).getGraphics();
		GraphicsUtil.saveClip(g);
		GraphicsUtil.clipTo(g, new Rect(2, 2, 10, 10));
		GraphicsUtil.saveClip(g);
		GraphicsUtil.clipTo(g, new Rect(5, 5, 10, 10));
		GraphicsUtil.restoreClip(g);
		// The first restore pops the saved (2,2,10,10) clip.
		assertEquals(10, g.getClipWidth());
		GraphicsUtil.restoreClip(g);
		assertEquals(20, g.getClipWidth());
	}
}
