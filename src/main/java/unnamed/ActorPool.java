package unnamed;

import javax.microedition.lcdui.Graphics;

/** A fixed number of actor slots. */
public final class ActorPool {

	public final Actor[] actors;
	public final int count;

	public ActorPool(int capacity) {
		actors = new Actor[capacity];
		for (int i = 0; i < capacity; ++i) {
			actors[i] = new Actor();
		}
		count = capacity;
	}

	public void clear() {
		for (int i = 0; i < count; ++i) {
			actors[i].state = Actor.FREE;
		}
	}

	/** slot -1 takes the first free one; returns the slot used, -1 when the pool is full. */
	private int take(int slot, int x, int y, int kind) {
		if (slot == -1) {
			// Only FREE slots count. A VANISHING actor keeps its slot until its animation ends.
			for (slot = 0; slot < count && actors[slot].state != Actor.FREE; ++slot) ;
			if (slot == count) return -1;
		}
		Actor actor = actors[slot];
		// Whole pixels become 8.8 fixed point.
		actor.x = x << 8;
		actor.y = y << 8;
		actor.dx = actor.dy = 0;
		actor.kind = kind;
		actor.state = Actor.ALIVE;
		actor.sprite = null;
		// Clearing both keeps a reused slot from drawing or advancing what it held before.
		actor.frameSet = null;
		return slot;
	}

	/** An actor showing the sprite frame with this id. */
	public int spawn(Sprite sprite, int slot, int frameId, int x, int y, int anchor, int kind) {
		slot = take(slot, x, y, kind);
		if (slot != -1) {
			actors[slot].sprite = sprite;
			actors[slot].frame = sprite.frameId(frameId);
		}
		return slot;
	}

	/** An actor playing animation animId, width by height pixels. */
	public int spawnAnimation(FrameSet set, int slot, int animId, int x, int y, int width, int height, int kind) {
		slot = take(slot, x, y, kind);
		if (slot != -1) {
			Actor actor = actors[slot];
			actor.width = width;
			actor.height = height;
			play(actor, set, animId, -1);
		}
		return slot;
	}

	/**
	 * Plays animation animId once, moving by dx, dy and showing each frame for delay updates,
	 * then frees the slot. Index -1 is ignored.
	 */
	public void dismiss(int index, FrameSet set, int animId, int dx, int dy, int delay) {
		if (index == -1) return;
		Actor actor = actors[index];
		actor.state = Actor.VANISHING;
		actor.dx = dx;
		actor.dy = dy;
		play(actor, set, animId, delay);
	}

	private static void play(Actor actor, FrameSet set, int animId, int delay) {
		actor.frameSet = set;
		actor.animation = set.indexOf(animId);
		actor.step = actor.tick = 0;
		// A delay of -1 takes the animation's own delay from the set.
		actor.delay = delay != -1 ? delay : set.delays[actor.animation];
	}

	public void update() {
		for (int i = 0; i < count; ++i) {
			Actor actor = actors[i];
			if (actor.state == Actor.FREE) continue;
			actor.x += actor.dx;
			actor.y += actor.dy;
			if (actor.frameSet != null && ++actor.tick >= actor.delay) {
				actor.tick = 0;
				// After the last frame, a vanishing actor frees its slot, a looping animation
				// starts over, and any other one stays on its last frame.
				if (++actor.step >= actor.frameSet.frames[actor.animation].length) {
					if (actor.state == Actor.VANISHING) {
						actor.state = Actor.FREE;
					} else {
						actor.step = actor.frameSet.loops[actor.animation] ? 0 : actor.step - 1;
					}
				}
			}
		}
	}

	public void draw(Graphics g) {
		for (int i = 0; i < count; ++i) {
			Actor actor = actors[i];
			if (actor.state == Actor.FREE) continue;
			if (actor.frameSet != null) {
				actor.frameSet.sprite.draw(g, actor.frameSet.frames[actor.animation][actor.step], actor.x >> 8, actor.y >> 8, 0);
			} else {
				actor.sprite.draw(g, actor.frame, actor.x >> 8, actor.y >> 8, 0);
			}
		}
	}
}
