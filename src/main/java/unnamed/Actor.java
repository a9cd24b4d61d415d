package unnamed;

/**
 * One slot of an ActorPool: a sprite frame or an animation at x, y (pixels with 8 fraction bits),
 * moved by dx, dy each update.
 */
public final class Actor {

	public static final int FREE = 0;
	public static final int VANISHING = 1;
	public static final int ALIVE = 2;

	/**
	 * x, y, dx and dy are 8.8 fixed point: dx 256 moves one pixel per update.
	 */
	public int x, y, dx, dy;
	public int state;
	/** The spawner's code for what this actor is. */
	public int kind;
	public int width, height;

	Sprite sprite;
	int frame;
	FrameSet frameSet;
	int animation, step, tick, delay;
}
