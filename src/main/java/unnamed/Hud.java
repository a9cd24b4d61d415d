package unnamed;

import app.App;

/**
 * The stage's enemies in pool 3: a leader that wanders the unclaimed area, bouncing off the
 * route, and a follower that trails it along its path. Either touching the trail, or the player
 * while it draws, costs a life.
 */
public final class Hud {

	static final int LEADER_ANIMATION = 30;    // plus the stage number
	static final int FOLLOWER_ANIMATION = 36;
	static final int TRAIL_LENGTH = 16;        // updates the follower runs behind the leader

	public int leaderIndex = -1;
	public int followerIndex = -1;

	private int followers;
	private int leaderAnimation;
	/** Leader speed per axis, in 1/256 pixels per update. */
	private int speed;
	private final int[] path = new int[TRAIL_LENGTH << 1];
	private int pathIndex;

	public void load(int stage, int followers) {
		this.leaderAnimation = LEADER_ANIMATION + stage;
		this.followers = followers;
	}

	/** level 0-10; each game mode adds to it. */
	public void setLevel(int level) {
		// Level 5 in mode 1 gives 160 + 80 + 48 = 288, about 1.1 pixels per update.
		speed = 160 + level * 16 + App.gameMode * 48;
	}

	/** Spawns the leader, heading a random diagonal, and its follower in the middle of the route. */
	public void reset() {
		Route route = App.gameScreen.route;
		int cx = (route.left + route.right) >> 1;
		int cy = (route.top + route.bottom) >> 1;
		ActorPool pool = GameScreen.actorPools[3];
		// The leader is kind 1 and the follower kind 0, each in pool 3.
		leaderIndex = pool.spawnAnimation(GameScreen.frameSet, -1, leaderAnimation, cx, cy, 12, 12, 1);
		Actor leader = pool.actors[leaderIndex];
		leader.dx = App.randomInt(2) == 0 ? speed : -speed;
		leader.dy = App.randomInt(2) == 0 ? speed : -speed;
		followerIndex = followers > 0 ? pool.spawnAnimation(GameScreen.frameSet, -1, FOLLOWER_ANIMATION, cx, cy, 8, 8, 0) : -1;
		// Fills the trail with the start point so the follower begins on the leader.
		for (int i = 0; i < path.length; i += 2) {
			path[i] = leader.x;
			path[i + 1] = leader.y;
		}
	}

	public void update() {
		Route route = App.gameScreen.route;
		ActorPool pool = GameScreen.actorPools[3];
		Actor leader = pool.actors[leaderIndex];
		int x = leader.x >> 8, y = leader.y >> 8;
		// Now and then the leader turns on its own.
		if (App.randomInt(100) == 0) leader.dx = -leader.dx;
		// Each axis is tested alone, then the diagonal. At an inner corner both speeds reverse,
		// and since contains is false on the outline the leader never steps onto it.
		if (!route.contains((leader.x + leader.dx) >> 8, y)) leader.dx = -leader.dx;
		if (!route.contains(x, (leader.y + leader.dy) >> 8)) leader.dy = -leader.dy;
		if (!route.contains((leader.x + leader.dx) >> 8, (leader.y + leader.dy) >> 8)) {
			leader.dx = -leader.dx;
			leader.dy = -leader.dy;
		}
		hit(leader);

		if (followerIndex != -1) {
			Actor follower = pool.actors[followerIndex];
			// The follower takes the place the leader had TRAIL_LENGTH updates ago.
			follower.x = path[pathIndex];
			follower.y = path[pathIndex + 1];
			path[pathIndex] = leader.x;
			path[pathIndex + 1] = leader.y;
			// A ring of TRAIL_LENGTH x, y pairs that wraps after 32 values.
			pathIndex = (pathIndex + 2) % path.length;
			hit(follower);
		}
	}

	/** Costs a life when the enemy touches the trail or the drawing player. */
	private void hit(Actor enemy) {
		Player player = App.gameScreen.player;
		// No harm while the player walks the outline, is invulnerable or has no lives.
		if (!player.drawing || player.invulnerable || player.lives == 0) return;
		int x = enemy.x >> 8, y = enemy.y >> 8, reach = enemy.width >> 1;
		Route trail = player.trail;
		// A square test with reach half the width, so the 12 pixel leader hits within 6.
		boolean touching = Math.abs(player.getX() - x) <= reach && Math.abs(player.getY() - y) <= reach;
		for (int i = 0; !touching && i < trail.count - 1; ++i) {
			short[] p = trail.points;
			// The nearest point of an axis-aligned segment is the enemy's position clamped to the
			// segment's bounds.
			int nearX = App.clamp(x, Math.min(p[i << 1], p[(i << 1) + 2]), Math.max(p[i << 1], p[(i << 1) + 2]));
			int nearY = App.clamp(y, Math.min(p[(i << 1) + 1], p[(i << 1) + 3]), Math.max(p[(i << 1) + 1], p[(i << 1) + 3]));
			touching = Math.abs(nearX - x) <= reach && Math.abs(nearY - y) <= reach;
		}
		if (touching) {
			player.loseLife();
		}
	}
}
