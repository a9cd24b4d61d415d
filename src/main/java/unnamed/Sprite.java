package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames loaded from a .s resource: a short count, then for each frame its short id,
 * the short x and y of its hotspot, an int length and that many bytes of PNG image.
 */
public final class Sprite {

	public static final class Frame {
		public Image image;
		public short width;
		public short hotX, hotY;
		public short id;
	}

	public Frame[] frames;

	public void load(String name) throws IOException {
		DataInputStream in = new DataInputStream(GameHost.class.getResourceAsStream(name));
		try {
			Frame[] loaded = new Frame[in.readShort()];
			for (int i = 0; i < loaded.length; ++i) {
				Frame frame = loaded[i] = new Frame();
				frame.id = in.readShort();
				frame.hotX = in.readShort();
				frame.hotY = in.readShort();
				byte[] png = new byte[in.readInt()];
				// readFully waits for all the bytes of the length or throws EOFException if the
				// resource ends first.
				in.readFully(png);
				frame.image = Image.createImage(png, 0, png.length);
				// The width is kept as a short beside the image.
				frame.width = (short) frame.image.getWidth();
			}
			// Frames replace the old sheet only after every frame has been read, so a load that
			// fails part way keeps the previous frames.
			frames = loaded;
		} finally {
			in.close();
		}
	}

	public void release() {
		frames = null;
	}

	/** Index of the frame with this id, -1 if there is none. */
	public int frameId(int id) {
		// Linear search over the loaded sheet; if two frames share an id, the first one wins.
		for (int i = 0; i < frames.length; ++i) {
			if (frames[i].id == id) return i;
		}
		return -1;
	}

	/** Draws frame index with its hotspot at x, y. */
	public void draw(Graphics g, int index, int x, int y, int anchor) {
		Frame frame = frames[index];
		// Subtracting the hotspot makes x, y the hotspot's place on screen, not the image's
		// corner.
		g.drawImage(frame.image, x - frame.hotX, y - frame.hotY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * One PNG image from two resources: head holds its signature, header and palette, body its
	 * data, so bodies can share one head.
	 */
	public Image loadImage(String head, String body) throws IOException {
		byte[] first = GameHost.loadBytes(head);
		byte[] second = GameHost.loadBytes(body);
		// Either resource missing ends in an IOException whose message is both names joined.
		if (first == null || second == null) throw new IOException(head + body);
		// Head bytes come first, then body: a 100-byte head and a 900-byte body give a 1000-byte
		// PNG.
		byte[] png = new byte[first.length + second.length];
		System.arraycopy(first, 0, png, 0, first.length);
		System.arraycopy(second, 0, png, first.length, second.length);
		return Image.createImage(png, 0, png.length);
	}
}
