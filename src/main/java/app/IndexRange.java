package app;

/**
 * A wrapping cursor over a list of items with a window of visible rows, laid out in an area
 */
public final class IndexRange {

	// Selected item
	public int index;

	// First and last visible item
	public int first, last;

	// Horizontal centre of the rows
	public int centerX;

	private int count;
	private int visible;

	// Top of the first visible row and the distance between rows
	private int top;
	private int pitch;

	// ---------------- Methods ----------------

	public void setup(int count, int visible) {
		this.count = count;
		this.visible = Math.min(count, visible);
		reset();
	}

	// Lay the visible rows out centred in the area
	public void setup(Rect area, int count, int itemHeight, int maxVisible) {
		setup(count, maxVisible);
		pitch = itemHeight;
		centerX = area.centerX();
		top = area.y + (area.height - visible * pitch) / 2;
	}

	public void reset() {
		index = 0;
		first = 0;
		last = visible - 1;
	}

	// Moves down the list (index + 1), wrapping to the first item
	public void next() {
		index = (index + 1) % count;
		show();
	}

	// Moves up the list (index - 1), wrapping to the last item
	public void previous() {
		index = (index + count - 1) % count;
		show();
	}

	// Move the window so the selected item is visible
	private void show() {
		if (index < first)
			first = index;
		else if (index > last)
			first = index - visible + 1;
		last = first + visible - 1;
	}

	// Vertical centre of the row of item i
	public int rowCenterY(int i) {
		return top + (i - first) * pitch + pitch / 2;
	}

	public int getCenterY() {
		return rowCenterY(index);
	}
}
