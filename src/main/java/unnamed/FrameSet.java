package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Animations over the frames of a Sprite, from a .a resource: a short count, then for each
 * animation its short id, a byte of updates per frame, a byte that is 1 when it loops, a byte
 * frame count and that many short sprite ids.
 */
public final class FrameSet {

	public Sprite sprite;
	short[] ids;
	byte[] delays;
	boolean[] loops;
	short[][] frames;

	public FrameSet load(String name, Sprite sprite) throws IOException {
		this.sprite = sprite;
		DataInputStream in = new DataInputStream(GameHost.class.getResourceAsStream(name));
		try {
			// Counts and ids are read big-endian, as DataInputStream does.
			int count = in.readShort();
			ids = new short[count];
			delays = new byte[count];
			loops = new boolean[count];
			frames = new short[count][];
			for (int i = 0; i < count; ++i) {
				ids[i] = in.readShort();
				delays[i] = in.readByte();
				loops[i] = in.readByte() == 1;
				// The frame count is a single byte.
				frames[i] = new short[in.readByte()];
				for (int f = 0; f < frames[i].length; ++f) {
					// Holds the sprite's frame index rather than the id, so drawing needs no
					// lookup.
					frames[i][f] = (short) sprite.frameId(in.readShort());
				}
			}
		} finally {
			// Closed even when the data ends early, and the IOException still reaches the caller.
			in.close();
		}
		return this;
	}

	/** Index of the animation with this id. */
	int indexOf(int id) {
		for (int i = 0; i < ids.length; ++i) {
			if (ids[i] == id) return i;
		}
		// -1 when no animation has this id.
		return -1;
	}
}
