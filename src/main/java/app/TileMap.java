package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tiled map class for drawing scrolling game backgrounds
 */
public final class TileMap {

	// Dimensions
	public int rows;
	public int cols;
	public int pixelWidth;
	public int pixelHeight;
	public int minX, maxX, minY, maxY;

	// Tile size
	public int tileWidth, tileHeight;

	// Graphics
	private Image image;
	private int[][] cellIndex;
	private int imageRows;
	private int imageCols;

	// The map data
	protected short[][] map;

	// Scrolling game screen view
	public int viewX, viewY;
	public int viewWidth, viewHeight;

	// Screen position of the view
	public int screenX, screenY;

	// ---------------- Methods ----------------

	public TileMap(int tw, int th) {
		tileWidth = tw;
		tileHeight = th;		
    }

	// Helpers
	
	public final int scaleX(int x) { return x*tileWidth; }
	    
    public final int scaleY(int y) { return y*tileHeight; }

	public void setBounds(int minx, int miny, int maxx, int maxy) {
		minX = minx;
		maxX = maxx;
		minY = miny;
		maxY = maxy;
	}

	public void resetBounds() {
		setBounds(0, 0, pixelWidth, pixelHeight);
	}

	public void clampView() {
		final int vw = viewWidth;
		// The minimum is checked first, so when the view is wider than the range viewX ends at
		// maxX - vw, left of minX.
		if (viewX < minX)
			viewX = minX;
		else if (viewX + vw > maxX)
			viewX = maxX - vw;

		final int vh = viewHeight;
		// The bottom is clamped only when the view height fits within maxY.
		if (viewY < minY)
			viewY = minY;
		else if (vh <= maxY && viewY + vh > maxY)
			viewY = maxY - vh;
	}

	// Draw a tile of the tile set image with the given transform
	public void drawTile(Graphics g, int src, int transform, int sx, int sy, int anchor) {
		// Figure out what region to display
		int row = src / imageCols;
		int col = src % imageCols;
		src = (row * imageCols) + col;
		final int[] idx = cellIndex[src];

		// Draw tile
		GraphicsUtil.drawRegion(g, image, idx[0], idx[1], tileWidth, tileHeight,
				transform, sx, sy, anchor);
	}

	// Set the tile set image and the map data
	public void setMap(Image image, short[][] screenMap) {
		map = screenMap;
		
		cols = map.length;
		rows = map[0].length;
		// The first array index runs horizontally and is bounded by cols in inBounds and paint, so
		// map.length counts tiles across and sets pixelWidth.
		pixelWidth = cols * tileWidth;
		pixelHeight = rows * tileHeight;

		// save image data
		this.image = image;
		// Tiles are cut in whole units, so any leftover strip at the right or bottom of the image
		// is ignored.
		final int ic = image.getWidth() / tileWidth;
		final int ir = image.getHeight() / tileHeight;
		imageRows = ir;
		imageCols = ic;

		// calculate and store the source coordinates of each tile
		cellIndex = new int[imageRows * imageCols][2];
		int n = 0;
		for (int row = 0; row < imageRows; row++)
			for (int col = 0; col < imageCols; col++) {
				cellIndex[n][0] = tileWidth * col;
				cellIndex[n][1] = tileHeight * row;
				n++;
			}

		// The bounds are reset to the full map whenever a new map is set.
		resetBounds();
	}

	// Remove map and image data for garbage collection
	public void clear() {
		image = null;
		cellIndex = null;
		map = null;
	}

	// Draw a single map tile onto the view
	protected void drawCell(Graphics g, int col, int row, int sx, int sy) {
		if (!inBounds(col, row)) {
            return;
        }

		final short value = map[col][row];
		// The upper byte holds the tile number plus one, and zero marks an empty cell. Bits 5 to 7
		// hold the transform, so 0x0320 draws tile set index 2 with transform 1.
		final int tile = (value >>> 8) & 0xFF;

		if (tile == 0) {
            return;
        }
        
		// Draw
		drawTile(g, tile - 1, (value >>> 5) & 0x7, sx, sy, Graphics.TOP
				| Graphics.LEFT);
	}

	// Helper for range checking
	private boolean inBounds(int col, int row) {
		return (col >= 0 && row >= 0 && col < cols && row < rows);
	}

	// Convert binary data to level maps
	public static short[][][] loadMap(byte[] bytes) {
		short[][][] maps = null;

		// Decode and read the original data
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					bytes));

			// Read in world name
			in.readUTF();
			final int rows = in.readInt();
			final int cols = in.readInt();

			// initialise container for levels
			final int levelCount = in.readInt();
			maps = new short[levelCount][cols][rows];

			// Read in all the levels
			for (int l = 0, x, y; l < levelCount; l++) {
				for (y = 0; y < rows; y++) {
					for (x = 0; x < cols; x++)
						maps[l][x][y] = in.readShort();
				}
			}

			in.close();
			in = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return maps;
	}

	// ---------------- Transformations & View ----------------

	// Draw
	public void paint(Graphics g) {
		final int tx = viewX;
		final int ty = viewY;

		// Calculate start and end of visible area
		final int x0 = tx / tileWidth;
		final int y0 = ty / tileHeight;
		// The -1 keeps a view ending exactly on a tile edge from reaching into the next tile:
		// viewX 0, width 128, tile 16 gives tiles 0 to 7.
		final int x1 = (tx + viewWidth - 1) / tileWidth;
		final int y1 = (ty + viewHeight - 1) / tileHeight;

		// Integer division rounds toward zero, so a negative view start is clamped to the first
		// tile here.
		int x = (x0 < 0) ? 0 : x0;
		int y = (y0 < 0) ? 0 : y0;
		int w = (x1 > cols - 1) ? cols - 1 : x1;
		int h = (y1 > rows - 1) ? rows - 1 : y1;
		
		// Draw the columns and rows
		final int offsetY = -ty + screenY;
		final int offsetX = -tx + screenX;
		for (int row = y; row <= h; row++) {
			final int sy = row * tileHeight + offsetY;
			for (int col = x; col <= w; col++)
				drawCell(g, col, row, col * tileWidth + offsetX, sy);
		}
	}

	// Get the current view
	public Rect getView() {
		return new Rect(viewX, viewY, viewWidth, viewHeight);
	}

	// Set the graphics coordinates of the tile map
	public void setScreenRect(int x, int y, int w, int h) {
		screenX = x;
		screenY = y;
		viewWidth = w;
		viewHeight = h;
	}

	// Get the current game screen graphics view
	public Rect getScreenView() {
		return new Rect(screenX, screenY, viewWidth, viewHeight);
	}

	// Convert a world co-ordinate to the equivalent graphics screen co-ordinate
	public int worldToScreenX(int x) {
		return x - viewX + screenX;
	}

	public int worldToScreenY(int y) {
		return y - viewY + screenY;
	}
	
}
