package unnamed;

import app.App;

/**
 * The player: walks the route's outline with the held direction keys, draws a trail into the
 * unclaimed area and, on reaching the outline again, cuts the area along it.
 */
public final class Player {

	static final int MARKER_ANIMATION = 22;
	static final int SAFE_TIME = 60;   // updates of invulnerability after a lost life
	static final int ITEM_SCORE = 100;  // score of a spawn-point item that is cut off
	static final int AREA_SCORE = 5;    // square pixels claimed per point of score

	/** Pixels moved per update. */
	public static int speed = 1;

	public int lives;
	public byte power;
	public int powerTime;
	public boolean invulnerable;
	/** Route segment the player stands on, -1 while drawing. */
	public int segment;
	public boolean drawing, trailHidden;
	public Route trail = new Route();

	private Route route;
	private int startArea;
	private short x, y;
	private int lastDx, lastDy;
	private int safeTime;
	private int marker = -1;

	public void setRoute(Route route) {
		this.route = route;
		this.startArea = route.area();
	}

	/** Starts a stage at the middle of the route's bottom edge, with no trail and no power. */
	public void reset() {
		x = (short) ((route.left + route.right) >> 1);
		y = (short) route.bottom;
		trail.count = 0;
		setDrawing(false);
		power = 0;
		powerTime = 0;
		safeTime = 0;
		speed = 1;
		invulnerable = false;
		marker = GameScreen.actorPools[1].spawnAnimation(GameScreen.frameSet, -1, MARKER_ANIMATION, x, y, 8, 8, 1);
	}

	public short getX() {
		return x;
	}

	public short getY() {
		return y;
	}

	public void setDrawing(boolean flag) {
		drawing = flag;
		trailHidden = !flag;
		// Only a player off the trail has a route segment.
		segment = flag ? -1 : route.segmentAt(x, y);
	}

	/** Power 4 is one more life at once; the others last time updates. */
	public void setPower(byte power, int time) {
		this.power = power;
		this.powerTime = time;
		if (power == 4) ++lives;
	}

	/** One life less; a trail is dropped and the player goes back to where it began. */
	public void loseLife() {
		--lives;
		if (drawing) {
			// The trail's first point is where drawing left the outline.
			x = trail.points[0];
			y = trail.points[1];
			trail.count = 0;
			setDrawing(false);
		}
		safeTime = SAFE_TIME;
		invulnerable = true;
	}

	public void update() {
		if (power != 0 && --powerTime < 0) power = 0;
		// Power 1 doubles the speed and power 2 makes the player invulnerable.
		speed = power == 1 ? 2 : 1;
		if (safeTime > 0) --safeTime;
		invulnerable = power == 2 || safeTime > 0;

		int keys = GameHost.instance.keyStates;
		int dx = 0, dy = 0;
		// Each test covers a direction and its digit key. Up wins over down, down over left and
		// left over right, so there is one axis per update and no diagonal.
		if ((keys & 0x101) != 0) dy = -1;
		else if ((keys & 0x202) != 0) dy = 1;
		else if ((keys & 0x404) != 0) dx = -1;
		else if ((keys & 0x808) != 0) dx = 1;
		// Stops early once step refuses or closes the trail.
		for (int i = 0; i < speed && (dx != 0 || dy != 0) && step(dx, dy); ++i) ;

		Actor actor = GameScreen.actorPools[1].actors[marker];
		actor.x = x << 8;
		actor.y = y << 8;
	}

	/** Moves one pixel; false when the way is closed or the trail was just closed. */
	private boolean step(int dx, int dy) {
		int nx = x + dx, ny = y + dy;
		if (!drawing) {
			// On the outline, moving along it keeps the player there.
			int edge = route.segmentAt(nx, ny);
			if (edge != -1) {
				moveTo(nx, ny);
				segment = edge;
				return true;
			}
			// A step off the outline is allowed only into the area, and it starts a trail from the
			// current point.
			if (!route.contains(nx, ny)) return false;
			trail.count = 0;
			trail.addPoint(x, y);
			setDrawing(true);
			lastDx = lastDy = 0;
		} else if (trail.segmentAt(nx, ny) != -1) {
			return false;
		}
		// A turn keeps the last point as a corner; going straight on moves it.
		if (dx == lastDx && dy == lastDy) --trail.count;
		trail.addPoint(nx, ny);
		lastDx = dx;
		lastDy = dy;
		moveTo(nx, ny);
		// Touching the outline again closes the trail.
		if (route.segmentAt(nx, ny) != -1) {
			close();
			return false;
		}
		return true;
	}

	private void moveTo(int nx, int ny) {
		x = (short) nx;
		y = (short) ny;
	}

	/**
	 * Cuts the route along the trail. Of the two parts the one holding the Hud leader stays the
	 * route (the larger one when neither holds it); the other is claimed.
	 */
	private void close() {
		GameScreen game = App.gameScreen;
		int oldArea = route.area();
		// n is the index of the trail's last point, where the player now stands.
		int n = trail.count - 1;
		int startX = trail.points[0], startY = trail.points[1];

		Route forward = new Route();
		for (int i = 0; i <= n; ++i) {
			append(forward, trail.points[i << 1], trail.points[(i << 1) + 1]);
		}
		// forward runs along the trail, then along the outline from the end back to the start.
		// backward runs along the outline from start to end, then back along the trail. Both are
		// closed polygons.
		walk(forward, x, y, startX, startY);
		Route backward = new Route();
		append(backward, startX, startY);
		walk(backward, startX, startY, x, y);
		for (int i = n; i >= 0; --i) {
			append(backward, trail.points[i << 1], trail.points[(i << 1) + 1]);
		}

		Route kept = forward;
		if (game.hud.leaderIndex != -1) {
			Actor leader = GameScreen.actorPools[3].actors[game.hud.leaderIndex];
			if (!forward.contains(leader.x >> 8, leader.y >> 8)) {
				kept = backward.contains(leader.x >> 8, leader.y >> 8) || backward.area() > forward.area() ? backward : forward;
			}
		} else if (backward.area() > forward.area()) {
			kept = backward;
		}
		route.count = 0;
		for (int i = 0; i < kept.count; ++i) {
			route.addPoint(kept.points[i << 1], kept.points[(i << 1) + 1]);
		}
		trail.count = 0;
		setDrawing(false);

		// Claimed area only grows; a progress set higher by the key sequence stays.
		game.progress = Math.max(game.progress, (startArea - route.area()) * 100 / startArea);
		// 1000 square pixels claimed gives 200 points.
		game.addScore((oldArea - route.area()) / AREA_SCORE);
		collectItems(game);
		if (game.chaseIndex != -1) {
			Actor chaser = GameScreen.actorPools[2].actors[game.chaseIndex];
			if (route.segmentAt(chaser.x >> 8, chaser.y >> 8) == -1) {
				game.setChasing(false);
			} else {
				game.updateRouteTarget(true);
			}
		}
		game.renderWorld(true, false);
	}

	/** Items no longer inside the route are collected. */
	private void collectItems(GameScreen game) {
		ActorPool items = GameScreen.actorPools[0];
		for (int i = 0; i < items.count; ++i) {
			Actor item = items.actors[i];
			int ix = item.x >> 8, iy = item.y >> 8;
			// Items inside the area or on its outline stay.
			if (item.state != Actor.ALIVE || route.contains(ix, iy) || route.segmentAt(ix, iy) != -1) continue;
			if (i == game.itemIndex) {
				game.finishSpawn(true);
			} else if (item.kind == 40) {
				game.addScore(ITEM_SCORE);
				game.addPopup(ix, iy, "" + ITEM_SCORE, 10, 3);
				items.dismiss(i, GameScreen.frameSet, 20, 0, 0, 2);
			}
		}
	}

	/**
	 * Appends the route's corners met going forward along it from fromX, fromY to toX, toY,
	 * then toX, toY.
	 */
	private void walk(Route polygon, int fromX, int fromY, int toX, int toY) {
		int corners = route.count - 1;
		int total = route.length();
		int from = route.distanceTo(fromX, fromY);
		// Forward distance from from to to, wrapping. With a total of 400, from at 350 and to at
		// 50, it is 100.
		int to = (route.distanceTo(toX, toY) - from + total) % total;
		int fromSegment = route.segmentAt(fromX, fromY);
		for (int k = 1; k <= corners; ++k) {
			// The last point repeats the first, so only count - 1 corners are walked, starting
			// after from's segment.
			int j = (fromSegment + k) % corners;
			int distance = (route.distanceTo(route.points[j << 1], route.points[(j << 1) + 1]) - from + total) % total;
			// A corner at from itself is skipped, and walking stops at the first corner at or past
			// to.
			if (distance == 0) continue;
			if (distance >= to) break;
			append(polygon, route.points[j << 1], route.points[(j << 1) + 1]);
		}
		append(polygon, toX, toY);
	}

	/** Adds a point, dropping repeats and merging it into a straight run. */
	private static void append(Route polygon, int px, int py) {
		int c = polygon.count;
		if (c > 0 && polygon.points[(c - 1) << 1] == px && polygon.points[((c - 1) << 1) + 1] == py) return;
		if (c > 1) {
			int ax = polygon.points[(c - 2) << 1], ay = polygon.points[((c - 2) << 1) + 1];
			int bx = polygon.points[(c - 1) << 1], by = polygon.points[((c - 1) << 1) + 1];
			// When the last point lies on the line from the one before to the new point, it is
			// dropped, so runs keep only their ends.
			if ((ax == bx && bx == px) || (ay == by && by == py)) polygon.count = c - 1;
		}
		polygon.addPoint(px, py);
	}
}
