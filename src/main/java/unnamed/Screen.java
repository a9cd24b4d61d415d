package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen run by GameHost: entered and left through setScreen, updated once a frame and
 * painted after each update.
 */
public abstract class Screen {

	/** Called after loadResources when the screen becomes the current one. */
	public abstract boolean onEnter();

	/** Called before release when another screen takes over. */
	public abstract void onExit();

	/** The canvas was hidden (false) or shown again (true). */
	public abstract void onShow(boolean shown);

	/** A key was pressed; keyStates already holds its bit. */
	public abstract void handleKey(int key);

	public abstract void update();

	public abstract void paint(Graphics g);

	/**
	 * Does nothing by default and runs before onEnter, so a screen with nothing to load need not
	 * override it.
	 */
	public void loadResources() {
	}

	public void release() {
		// Only a hint to the VM; nothing here waits for memory to be freed.
		System.gc();
	}
}
