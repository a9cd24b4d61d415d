package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The one canvas: runs the current Screen, one update per frame, and turns key presses into the
 * keyStates bits that the screens test.
 */
public final class GameHost extends Canvas implements Runnable {

	public static GameHost instance;

	/** Frame time in milliseconds. */
	public int fps = 20;
	/**
	 * Held keys: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire; 0x100 key 2, 0x200 key 8,
	 * 0x400 key 4, 0x800 key 6, 0x1000 key 5; 0x2000 left soft key, 0x4000 right soft key.
	 */
	public int keyStates;
	public boolean paused;
	/** Released keys, cleared after the next update so that a short tap is still seen once. */
	private int releasedKeys;

	private Screen screen;
	private final MIDlet midlet;
	boolean running;

	public GameHost(MIDlet midlet) {
		this.midlet = midlet;
		instance = this;
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			tick();
			repaint();
			// Waits until paint has run, so a frame's update and its paint never overlap the next
			// ones.
			serviceRepaints();
			// The frame time minus the time spent. An update and paint of 15 ms at fps 20 sleeps 5
			// ms, never less than 1.
			long wait = fps - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One update of the current screen; keys released since the last one are then dropped. */
	synchronized void tick() {
		screen.update();
		// A key released during a frame stays set until one update has seen it.
		keyStates &= ~releasedKeys;
		releasedKeys = 0;
	}

	/** The old screen leaves and drops its resources before the new one loads and enters. */
	public synchronized void setScreen(Screen s) {
		if (screen != null) {
			screen.onExit();
			screen.release();
		}
		screen = s;
		s.loadResources();
		s.onEnter();
	}

	public void quit(boolean unconditional) {
		running = false;
		midlet.notifyDestroyed();
	}

	/** A resource's bytes, null when it cannot be read. */
	public static byte[] loadBytes(String name) {
		try {
			InputStream in = GameHost.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at the end. A null stream throws, and the catch turns that into
			// null.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	protected synchronized void paint(Graphics g) {
		if (screen != null) screen.paint(g);
	}

	protected synchronized void keyPressed(int keyCode) {
		keyStates |= keyBit(keyCode);
		// A press after a release in the same frame cancels the pending release.
		releasedKeys &= ~keyBit(keyCode);
		screen.handleKey(keyCode);
	}

	protected synchronized void keyReleased(int keyCode) {
		releasedKeys |= keyBit(keyCode);
	}

	protected void hideNotify() {
		paused = true;
		if (screen != null) screen.onShow(false);
	}

	protected void showNotify() {
		if (screen != null) screen.onShow(true);
	}

	private int keyBit(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2: return 0x100;
		case KEY_NUM8: return 0x200;
		case KEY_NUM4: return 0x400;
		case KEY_NUM6: return 0x800;
		case KEY_NUM5: return 0x1000;
		case -6: return 0x2000;
		case -7: return 0x4000;
		}
		// Other digit keys get no bit, even where the device maps them to a game action.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 0;
		int action;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case UP: return 0x1;
		case DOWN: return 0x2;
		case LEFT: return 0x4;
		case RIGHT: return 0x8;
		case FIRE: return 0x10;
		}
		return 0;
	}
}
