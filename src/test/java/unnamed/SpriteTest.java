/*
 * Tests Sprite, FrameSet and ActorPool with the g.s sheet and the g.a animations, loaded once for
 * the class. The tests cover finding frames by id and drawing them at their hotspot, joining a
 * background from a head and a body resource, reusing slots in a pool, and moving in 8.8 fixed
 * point.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

	static Sprite sheet = new Sprite();
	static FrameSet animations;

	@BeforeClass
	public static void load() throws Exception {
		Emulator.start();
		sheet.load("/g.s");
		animations = new FrameSet().load("/g.a", sheet);
	}

	@Test
	public void framesAreFoundByIdAndDrawnAtTheirHotspot() {
		int bar = sheet.frameId(101);
		assertEquals(42, sheet.frames[bar].width);
		assertEquals(-1, sheet.frameId(999));
		Image image = Image.createImage(100, 30);
		// Drawn at x 50, column 49 is green and column 50 white, so this 42-wide frame ends at its
		// hotspot: hotX is 42.
		sheet.draw(image.getGraphics(), bar, 50, 0, 0);
		int[] pixels = new int[2];
		image.getRGB(pixels, 0, 2, 49, 14, 2, 1);
		assertEquals(0x00ff66, pixels[0] & 0xffffff);
		assertEquals(0xffffff, pixels[1] & 0xffffff);
		sheet.release();
		assertNull(sheet.frames);
		// The sheet is static and shared, so its frames are reloaded for the tests that follow.
		load2();
	}

	private static void load2() {
		try {
			sheet.load("/g.s");
		} catch (Exception e) {
			fail(e.toString());
		}
	}

	@Test
	public void backgroundsAreJoinedFromHeadAndStep() throws Exception {
		Image image = sheet.loadImage("/3b.i", "/3b.4");
		assertEquals(132, image.getWidth());
		assertEquals(200, image.getHeight());
		try {
			// The test expects no /3b.9 resource, so loadImage throws IOException.
			sheet.loadImage("/3b.i", "/3b.9");
			fail();
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void poolTakesFreeSlotsAndReusesDismissedOnes() {
		ActorPool pool = new ActorPool(2);
		assertEquals(0, pool.spawn(sheet, -1, 115, 10, 20, 0, 40));
		assertEquals(1, pool.spawnAnimation(animations, -1, 21, 5, 5, 16, 13, 3));
		// Both slots are taken, so spawn returns -1. Dismissing -1 is expected to do nothing, and
		// slot 0 goes VANISHING. After 8 updates slot 0 is FREE, so the next spawn takes it again.
		assertEquals(-1, pool.spawn(sheet, -1, 115, 0, 0, 0, 40));
		assertEquals(10 << 8, pool.actors[0].x);
		pool.dismiss(-1, animations, 20, 0, 0, 2);
		pool.dismiss(0, animations, 20, 0, 0, 2);
		assertEquals(Actor.VANISHING, pool.actors[0].state);
		for (int i = 0; i < 8; ++i) pool.update();
		assertEquals(Actor.FREE, pool.actors[0].state);
		assertEquals(Actor.ALIVE, pool.actors[1].state);
		assertEquals(0, pool.spawn(sheet, -1, 115, 0, 0, 0, 40));
	}

	@Test
	public void actorsMoveInFractionsOfAPixel() {
		ActorPool pool = new ActorPool(1);
		pool.spawnAnimation(animations, -1, 21, 5, 5, 16, 13, 3);
		// dx 128 is half a pixel in 8.8 fixed point. Two updates add 256, one pixel, so an actor
		// spawned at x 5 ends at 6.
		pool.actors[0].dx = 128;
		pool.update();
		pool.update();
		assertEquals(6, pool.actors[0].x >> 8);
	}
}
