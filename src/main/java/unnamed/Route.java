package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Axis-aligned points as x, y pairs: the unclaimed area as a closed polygon, its first point
 * repeated at the end, or the player's trail as an open line.
 */
public final class Route {

	public short[] points = new short[32];
	public int count;
	public int left, top, right, bottom;

	public void addPoint(int x, int y) {
		// Doubles when full. 32 shorts hold 16 points.
		if (points.length < (count + 1) << 1) {
			short[] grown = new short[points.length << 1];
			System.arraycopy(points, 0, grown, 0, points.length);
			points = grown;
		}
		// Coordinates are stored as shorts.
		points[count << 1] = (short) x;
		points[(count << 1) + 1] = (short) y;
		// The first point after count is set to 0 resets the bounds.
		if (count++ == 0) {
			left = right = x;
			top = bottom = y;
		} else {
			left = Math.min(left, x);
			right = Math.max(right, x);
			top = Math.min(top, y);
			bottom = Math.max(bottom, y);
		}
	}

	/** Summed length of the segments. */
	public int length() {
		return lengthBefore(count - 1);
	}

	/** Distance along the segments from the first point to x, y, which lies on one of them. */
	public int distanceTo(int x, int y) {
		int s = segmentAt(x, y);
		// Segments (0,0)-(10,0) and (10,0)-(10,20) put (10,5) at 10 + 0 + 5 = 15.
		return lengthBefore(s) + Math.abs(x - points[s << 1]) + Math.abs(y - points[(s << 1) + 1]);
	}

	/** Summed length of the first segments. */
	private int lengthBefore(int segments) {
		int sum = 0;
		for (int i = 0; i < segments; ++i) {
			sum += Math.abs(points[(i << 1) + 2] - points[i << 1]) + Math.abs(points[(i << 1) + 3] - points[(i << 1) + 1]);
		}
		return sum;
	}

	/** Enclosed area of the closed polygon, in square pixels. */
	public int area() {
		int sum = 0;
		for (int i = 0; i < count - 1; ++i) {
			// Shoelace formula. The square (0,0) (10,0) (10,10) (0,10) (0,0) sums to 200, giving
			// 100.
			sum += points[i << 1] * points[(i << 1) + 3] - points[(i << 1) + 2] * points[(i << 1) + 1];
		}
		return Math.abs(sum) >> 1;
	}

	/** Index of the first segment that x, y lies on, -1 if none. */
	public int segmentAt(int x, int y) {
		for (int i = 0; i < count - 1; ++i) {
			int x0 = points[i << 1], y0 = points[(i << 1) + 1];
			int x1 = points[(i << 1) + 2], y1 = points[(i << 1) + 3];
			// The bounds test holds because every segment is axis-aligned. A shared corner belongs
			// to the earlier segment.
			if (x >= Math.min(x0, x1) && x <= Math.max(x0, x1) && y >= Math.min(y0, y1) && y <= Math.max(y0, y1)) {
				return i;
			}
		}
		return -1;
	}

	/** True when x, y is inside the closed polygon and not on its outline. */
	public boolean contains(int x, int y) {
		if (segmentAt(x, y) != -1) return false;
		boolean inside = false;
		// Counts the vertical segments crossed by a ray going right from the point.
		for (int i = 0; i < count - 1; ++i) {
			int x0 = points[i << 1];
			// Only vertical segments can cross a horizontal ray. The half-open test counts a
			// corner at the ray's height once.
			if (x0 == points[(i << 1) + 2] && x0 > x && (points[(i << 1) + 1] > y) != (points[(i << 1) + 3] > y)) {
				inside = !inside;
			}
		}
		return inside;
	}

	public void draw(Graphics g) {
		for (int i = 0; i < count - 1; ++i) {
			g.drawLine(points[i << 1], points[(i << 1) + 1], points[(i << 1) + 2], points[(i << 1) + 3]);
		}
	}

	/**
	 * Fills the polygon, moved by x, y, with image drawn at imageX, imageY, or with the current
	 * colour when image is null. The polygon is cut into one rectangle for each span between
	 * two vertical segments within each band between two successive corner heights.
	 */
	public void fill(Graphics g, int x, int y, Image image, int imageX, int imageY) {
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// There are no more distinct heights than points.
		int[] heights = new int[count];
		int bands = 0;
		for (int i = 0; i < count; ++i) {
			bands = insert(heights, bands, points[(i << 1) + 1]);
		}
		int[] crossings = new int[count];
		for (int b = 0; b < bands - 1; ++b) {
			int crossed = 0;
			for (int i = 0; i < count - 1; ++i) {
				int x0 = points[i << 1], y0 = points[(i << 1) + 1], y1 = points[(i << 1) + 3];
				// Only vertical segments spanning the whole band count.
				if (x0 == points[(i << 1) + 2] && Math.min(y0, y1) <= heights[b] && Math.max(y0, y1) >= heights[b + 1]) {
					crossings[crossed] = x0;
					++crossed;
					sort(crossings, crossed);
				}
			}
			// Sorted crossings pair up into the spans inside the polygon.
			for (int c = 0; c + 1 < crossed; c += 2) {
				int rx = x + crossings[c], ry = y + heights[b];
				int rw = crossings[c + 1] - crossings[c], rh = heights[b + 1] - heights[b];
				if (image == null) {
					g.fillRect(rx, ry, rw, rh);
				} else {
					// clipRect only narrows, so the clip is reset before each rectangle.
					g.setClip(clipX, clipY, clipW, clipH);
					g.clipRect(rx, ry, rw, rh);
					g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Adds value to the sorted distinct values[0..n-1]; returns the new n. */
	private static int insert(int[] values, int n, int value) {
		int i = n;
		while (i > 0 && values[i - 1] > value) --i;
		// A height already present is not added twice.
		if (i > 0 && values[i - 1] == value) return n;
		System.arraycopy(values, i, values, i + 1, n - i);
		values[i] = value;
		return n + 1;
	}

	/** Moves the last of values[0..n-1] into its sorted place. */
	private static void sort(int[] values, int n) {
		for (int i = n - 1; i > 0 && values[i - 1] > values[i]; --i) {
			int t = values[i];
			values[i] = values[i - 1];
			values[i - 1] = t;
		}
	}
}
