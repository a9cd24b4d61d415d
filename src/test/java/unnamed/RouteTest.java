package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RouteTest {

	/** An L: a 20 by 20 square missing its top right 10 by 10. */
	static Route shape() {
		Route route = new Route();
		int[] corners = {0, 0, 0, 20, 20, 20, 20, 10, 10, 10, 10, 0, 0, 0};
		for (int i = 0; i < corners.length; i += 2) route.addPoint(corners[i], corners[i + 1]);
		return route;
	}

	@Test
	public void insideOutlineAndOutside() throws Exception {
		Emulator.start();
		Route route = shape();
		assertTrue(route.contains(5, 15));
		assertTrue(route.contains(15, 15));
		assertFalse(route.contains(15, 5));
		assertFalse(route.contains(10, 5));
		assertEquals(3, route.segmentAt(15, 10));
		assertEquals(-1, route.segmentAt(15, 5));
		assertEquals(300, route.area());
		assertEquals(80, route.length());
		assertEquals(45, route.distanceTo(20, 15));
	}

	@Test
	public void fillCoversTheInsideOnly() throws Exception {
		Emulator.start();
		Image image = Image.createImage(30, 30);
		Graphics g = image.getGraphics();
		g.setColor(0xff0000);
		shape().fill(g, 0, 0, null, 0, 0);
		int[] pixels = new int[3];
		image.getRGB(pixels, 0, 3, 5, 15, 1, 1);
		image.getRGB(pixels, 1, 3, 15, 15, 1, 1);
		image.getRGB(pixels, 2, 3, 15, 5, 1, 1);
		assertEquals(0xff0000, pixels[0] & 0xffffff);
		assertEquals(0xff0000, pixels[1] & 0xffffff);
		assertEquals(0xffffff, pixels[2] & 0xffffff);
	}
}
