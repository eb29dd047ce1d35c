package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite with animation frames
 */
public final class Sprite {

	// Combined transformation states, indexed by region state and frame state (see: GraphicsUtil)
	private static final int rotateMap[][] = {
			{ 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 5, 4, 7, 6 },
			{ 2, 3, 0, 1, 6, 7, 4, 5 }, { 3, 2, 1, 0, 7, 6, 5, 4 },
			{ 4, 6, 5, 7, 0, 2, 1, 3 }, { 5, 7, 4, 6, 1, 3, 0, 2 },
			{ 6, 4, 7, 5, 2, 0, 3, 1 }, { 7, 5, 6, 4, 3, 1, 2, 0 } };

	// Corner map for each frame transformation state
	private static final int cornerMap[][] = { { 0x6, 0x5, 0x2, 0x1 }, // Frame Tx 0, Default
			{ 0x7, 0x4, 0x3, 0x0 }, // Frame Tx 1
			{ 0x4, 0x7, 0x0, 0x3 }, // Frame Tx 2
			{ 0x5, 0x6, 0x1, 0x2 }, // Frame Tx 3
			{ 0x1, 0x2, 0x5, 0x6 }, // Frame Tx 4
			{ 0x0, 0x3, 0x4, 0x7 }, // Frame Tx 5
			{ 0x3, 0x0, 0x7, 0x4 }, // Frame Tx 6
			{ 0x2, 0x1, 0x6, 0x5 }, // Frame Tx 7
	};

	// The sprite's sprite sheet and sequence data sources
	public Image image;
	public Frames data;

	// Frame transformation states (see: GraphicsUtil)
	// Sprite currently shown frame sequence and frame
	private int[] frameState;
	private int currentSequence;
	private int currentFrame;

	// Sprite origin offset, will be added to bounding boxes and frame point
	// data.
	public int originX;
	public int originY;
	// Whether the sprite should be drawn on screen
	public boolean visible = true;

	// ---------------- Methods ----------------

	// Constructor
	public Sprite(Image image, Frames map) {
		this.image = image;
		data = map;

		// Initialise rotation states for each sequence
		frameState = new int[data.sequenceCount];
		for (int index = 0; index < data.sequenceCount; index++)
			frameState[index] = data.sequences[index][3];
	}

	// Set the current frame sequence
	public void setSequence(int index) {
		currentSequence = index;
		currentFrame = 0;
	}

	// Set the selected frame from the current sequence
	public void setFrame(int index) {
		currentFrame = index;
	}

	public int getFrame() {
		return currentFrame;
	}

	// Set the frame transformation state for the current sequence
	public void setFrameState(int state) {
		frameState[currentSequence] = state;
	}

	// Get the frame state
	public int getFrameState() {
		return frameState[currentSequence];
	}

	// Select the next frame in the current sequence
	public void nextFrame() {
		// Wraps back to frame 0 after the last frame. A sequence with zero frames would throw on
		// the modulo.
		currentFrame = (currentFrame + 1) % getFrameCount();
	}

	public boolean isLastFrame() {
		return (getFrame() == (getFrameCount() - 1));
	}

	// Select the second-to-last frame in the current sequence
	public void previousFrame() {
		// This jumps to the second-to-last frame rather than stepping back one. Sequences of one
		// frame are left unchanged.
		final int count = getFrameCount();
		if (count > 1)
			setFrame(count - 2);
	}

	// Get the image frame index of the current frame in the current sequence
	public int getImageIndex() {
		return data.sequences[currentSequence][4 + currentFrame];
	}

	// Return the number of frames in the current sequence
	public int getFrameCount() {
		return data.sequences[currentSequence][1];
	}

	// Get the screen point for the supplied flag within the currently displayed
	// frame sequence
	public int[] getPoint(int index) {
		final int f = getImageIndex();// index of current frame
		// Frame data starts at 8, followed by 4 shorts per region, then 4 shorts per entry counted
		// at [2], then 2 shorts per point. Two regions and [2] = 1 put point 1 at 22 and 23.
		final int p0 = 8 + (data.frames[f][1] << 2) + (data.frames[f][2] << 2);
		final int p = p0 + (index << 1);
		int x = data.frames[f][p];
		int y = data.frames[f][p + 1];

		// Transform the point using the stored frame transform data
		final int[] point = new int[] { x, y };
		GraphicsUtil.transformPoint(point, getFrameState());

		// Add origin offset to flag points
		point[0] += originX;
		point[1] += originY;

		return point;
	}

	// Return a transformed clip rectangle for a region of the current frame
	public Rect getFrameBox(int index) {
		return getBox(getImageIndex(), index);
	}

	// Return a transformed clip rectangle for the specified region of an
	// arbitrary frame
	public Rect getBox(int imageFrame, int index) {
		final Rect clip = data.getBox(imageFrame, index);

		// A region missing from the frame data returns null rather than a box.
		if (clip == null)
			return null;

		// Supply the current cached frame transformation data
		clip.transform(getFrameState());
		clip.translate(originX, originY);

		return clip;
	}

	// Get a transformed bounding box of the currently selected image frame.
	public Rect getCurrentBox() {
		// Get the currently referenced frame data
		final int f = getImageIndex();

		// Get the bounding box for the frame
		final Rect box = data.getBounds(f);

		// Supply the current cached frame transformation data
		box.transform(getFrameState());
		box.translate(originX, originY);

		return box;
	}

	// ---------------- Transformations & View ----------------

	// Draw the current frame onto the given graphics context at the given
	// coordinates
	public void paint(Graphics g, int x, int y) {
		if (visible)
			paintFrame(g, getImageIndex(), getFrameState(), x, y);
	}

	// Draw an arbitrary frame (using an image frame number and state) onto the
	// given graphics context and using the supplied screen coordinates
	public void paintFrame(Graphics g, int frame, int state, int x, int y) {
		// Iterate over each region of the frame
		final int regionCount = data.frames[frame][1];

		// One rectangle is reused for every region; set() resets it each pass.
		final Rect offsets = new Rect();
		for (int index = 0; index < regionCount; index++) {
			// Get the region
			// Hold:  Source region, destination deltas and frame state
			final int i = 8 + (index << 2);
			final short region = data.frames[frame][i];
			final short fdx = data.frames[frame][i + 1];
			final short fdy = data.frames[frame][i + 2];
			final short frameState = data.frames[frame][i + 3];

			// Get the source image clip
			final short ix = data.regions[region][0];
			final short iy = data.regions[region][1];
			final short iw = data.regions[region][2];
			final short ih = data.regions[region][3];

			// Apply the current frame data to the clip region
			offsets.set(0, 0, iw, ih);
			offsets.transform(frameState);
			offsets.x = fdx;
			offsets.y = fdy;
			offsets.transform(state);
			offsets.translate(x, y);

			// Offset the frames destination
			final int dx = offsets.x;
			final int dy = offsets.y;

			// Apply state data to the source clip
			final int sourceState = rotateMap[frameState][state];

			// Draw the frame
			GraphicsUtil.drawRegion(g, image, ix, iy, iw, ih, sourceState, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}
}
