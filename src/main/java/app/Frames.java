package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The frame data of a sprite, read from a .sprite entry: image regions, frames and frame sequences
 */
public final class Frames {

	// Source image regions: x, y, width, height
	public short[][] regions;

	// Frames: [0] id, [1] region count, [2] box count, [3] point count, [4..7] bounds, then 4 shorts
	// per region (region index, dx, dy, state), 4 per box (x, y, width, height) and 2 per point
	public short[][] frames;

	// Sequences: [0] id, [1] frame count, [2] delay, [3] initial state, then the frame indices
	public short[][] sequences;
	public int sequenceCount;

	// ---------------- Methods ----------------

	// Every table is a short row count, then per row a short length and that many shorts
	public Frames(byte[] bytes) {
		try {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

			// Regions have a fixed length of 4
			regions = new short[in.readShort()][4];
			for (int i = 0; i < regions.length; i++)
				for (int j = 0; j < 4; j++)
					regions[i][j] = in.readShort();

			frames = readRows(in);
			sequences = readRows(in);
			sequenceCount = sequences.length;

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static short[][] readRows(DataInputStream in) throws IOException {
		final short[][] rows = new short[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new short[in.readShort()];
			for (int j = 0; j < rows[i].length; j++)
				rows[i][j] = in.readShort();
		}
		return rows;
	}

	// Return a new rectangle of box index of the frame, or null when the frame has no such box
	public Rect getBox(int frame, int index) {
		final short[] f = frames[frame];
		if (index >= f[2])
			return null;

		final int i = 8 + (f[1] << 2) + (index << 2);
		return new Rect(f[i], f[i + 1], f[i + 2], f[i + 3]);
	}

	// Return a new rectangle of the bounds of the frame
	public Rect getBounds(int frame) {
		final short[] f = frames[frame];
		return new Rect(f[4], f[5], f[6], f[7]);
	}
}
