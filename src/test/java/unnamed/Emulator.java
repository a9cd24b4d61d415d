package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator with no window, stops its frame loop and lets the tests
 * run the frames and press the keys.
 */
public final class Emulator {

	/**
	 * Negative key codes the tests hand to keyPressed and keyReleased.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	public static GameHost host;

	/**
	 * Synchronized and guarded by host, so all test classes share one emulator started once.
	 */
	public static synchronized GameHost start() throws InterruptedException {
		if (host == null) {
			Headless.main(new String[] {"--usesystemclassloader", "app.App"});
			// Waits up to 400 × 50 ms, 20 seconds, for the game to create its host; after that
			// host may still be null.
			for (int wait = 0; GameHost.instance == null && wait < 400; ++wait) Thread.sleep(50);
			host = GameHost.instance;
			// Stops the host's own frame loop so only tick advances the game; the sleep lets a
			// frame already under way end first.
			host.running = false;
			Thread.sleep(200);
		}
		return host;
	}

	public static void ticks(int count) {
		for (int i = 0; i < count; ++i) host.tick();
	}

	/** A tap: seen by the next frame only. */
	public static void press(int key) {
		host.keyPressed(key);
		host.keyReleased(key);
		host.tick();
	}

	/** Holds key down for count frames. */
	public static void hold(int key, int count) {
		host.keyPressed(key);
		ticks(count);
		host.keyReleased(key);
		host.tick();
	}
}
