/*
 * Checks Route on a U-shaped polygon added corner by corner and closed back at 0, 0. It tests
 * points inside, outside, on the outline and in the notch, finds segments, measures area and
 * perimeter, and measures distance along the outline. It also fills the shape into a 30 by 30
 * image.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RouteTest {

	/** A U: a 30 by 20 box with a 10 by 10 notch in the middle of its top. */
	static Route shape() {
		Route route = new Route();
		int[] corners = {0, 0, 0, 20, 30, 20, 30, 0, 20, 0, 20, 10, 10, 10, 10, 0, 0, 0};
		for (int i = 0; i < corners.length; i += 2) route.addPoint(corners[i], corners[i + 1]);
		return route;
	}

	@Test
	public void insideOutlineAndOutside() throws Exception {
		Emulator.start();
		Route route = shape();
		assertTrue(route.contains(5, 5));
		assertTrue(route.contains(25, 5));
		assertTrue(route.contains(15, 15));
		assertFalse(route.contains(15, 5));
		// (10, 5) lies on the notch's left wall, so points on the outline are not counted as
		// inside.
		assertFalse(route.contains(10, 5));
		assertFalse(route.contains(35, 5));
		// Segment 5 runs from (20, 10) to (10, 10), the bottom of the notch.
		assertEquals(5, route.segmentAt(15, 10));
		assertEquals(-1, route.segmentAt(15, 5));
		// The area is 30 * 20 = 600 less the 10 * 10 notch, 500. The eight sides add up to 120.
		// From (0, 0), it is 20 + 30 + 5 = 55 to (30, 15).
		assertEquals(500, route.area());
		assertEquals(120, route.length());
		assertEquals(55, route.distanceTo(30, 15));
	}

	@Test
	public void fillCoversTheInsideOnly() throws Exception {
		Emulator.start();
		Image image = Image.createImage(30, 30);
		Graphics g = image.getGraphics();
		g.setColor(0xff0000);
		shape().fill(g, 0, 0, null, 0, 0);
		int[] pixels = new int[30];
		image.getRGB(pixels, 0, 30, 0, 5, 30, 1);
		// Row 5 crosses both arms and the notch, so x 5 and 25 are filled and x 15 is left white;
		// row 15 lies below the notch.
		assertEquals(0xff0000, pixels[5] & 0xffffff);
		assertEquals(0xffffff, pixels[15] & 0xffffff);
		assertEquals(0xff0000, pixels[25] & 0xffffff);
		image.getRGB(pixels, 0, 30, 0, 15, 30, 1);
		assertEquals(0xff0000, pixels[15] & 0xffffff);
	}
}
