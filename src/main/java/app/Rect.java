package app;

/**
 * An axis-aligned rectangle used for clips, bounding boxes and screen areas
 */
public final class Rect {

	public int x, y;
	public int width, height;

	// ---------------- Methods ----------------

	public Rect() {
	}

	public Rect(int x, int y, int w, int h) {
		set(x, y, w, h);
	}

	// Copy constructor
	public Rect(Rect r) {
		setBounds(r);
	}

	public void set(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	// Copy the bounds of another rectangle
	public void setBounds(Rect r) {
		set(r.x, r.y, r.width, r.height);
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	// Replace the rectangle by its bounding box after a frame transformation state (see:
	// GraphicsUtil.transformPoint); states 4 to 7 swap width and height.
	public void transform(int state) {
		final int[] a = { x, y };
		final int[] b = { x + width, y + height };
		GraphicsUtil.transformPoint(a, state);
		GraphicsUtil.transformPoint(b, state);
		set(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.abs(a[0] - b[0]), Math.abs(a[1] - b[1]));
	}

	public int centerX() {
		return x + width / 2;
	}

	public int centerY() {
		return y + height / 2;
	}

	// Whether the two rectangles share any area; touching edges do not count
	public boolean intersects(Rect r) {
		return x < r.x + r.width && r.x < x + width && y < r.y + r.height && r.y < y + height;
	}
}
