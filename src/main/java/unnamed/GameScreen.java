/*
 * Runs one play session of a board-claiming game inside a bordered panel centred on the canvas.
 * update advances a state machine through loading, setup, starting, play, stage finishing, game
 * over, ending and return to the menu, and paint draws what the current state needs. The board is
 * rendered once into an offscreen image by renderWorld from the stage tile sprite, background
 * image and route outline, and the camera offsets scroll that image inside the panel. Four static
 * actor pools hold the items (pool 0), the chaser that walks the route (pool 2) and other actors
 * driven by unshown classes. State changes that need loading go through setState, which raises
 * App.loading so paint shows the loading screen until the next update applies nextState.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {

	/**
	 * addScore grants power 4 each time the score reaches nextBonus, then raises nextBonus by this
	 * step.
	 */
	static final int BONUS_STEP = 5000;   // score step between bonuses
	/**
	 * GS_SETUP uses this for stage 1 step 1, adds 10 for other steps of stages 1 and 2, and adds
	 * stage * 5 from stage 3, so stage 5 needs 95.
	 */
	static final int DEFAULT_QUALIFY = 70;   // percent of the board to claim in the first stage
	static final byte DEFAULT_SPEED = 1;  // speed of the chaser
	static final short SPAWN_MARGIN = 20;   // margin from the route bounds for spawned items
	static final short MAX_POPUP_COUNT = 10;   // maximum popup count
	static final short POPUP_MARGIN = 5;    // distance of a bubble popup from its point
	/**
	 * Capacity of pool 0, which holds the random items and the stage's fixed spawn-point actors.
	 */
	static final int ACTOR_POOL_MAX = 12;   // size of the item pool
	static final int TIME_BAR_WIDTH = 42;     // full width of the time bar
	static final short ENDING_TIME = 100;  // delay before the ending scroll starts
	static final short STATUS_HEIGHT = 23;    // status bar height
	static final short SCORE_BAR_Y = 5;   // top margin of the score bar

	static final byte GS_SETUP = 1;   // sets up the current stage
	static final byte GS_STARTING = 2;   // waits for a key before play
	static final byte GS_GAME = 3;
	static final byte GS_FINISHING = 4;   // stage cleared
	static final byte GS_GAME_OVER = 5;   // game over
	static final byte GS_LOADING = 6;   // loading
	static final byte GS_ENDING = 7;
	static final byte GS_CONTINUE = 8;   // back to the menu
	/**
	 * Held for exactly one update after setState; the next update copies nextState into state.
	 */
	static final byte STATE_CHANGING = 100;

	/**
	 * endingPhase 0 means the ending has not loaded yet; phases then run 1 to 3 in order, and
	 * handleKey can jump to ETF_FINISH from any phase.
	 */
	static final byte ETF_DELAY = 1;
	static final byte ETF_MOVE_UP = 2;
	static final byte ETF_MOVE_TEXT = 3;
	static final byte ETF_FINISH = 4;

	/**
	 * Set when the player leaves a running game with key bit 0x4000. onExit then keeps the pools
	 * and popups and sets menu mode 1, and the next onEnter resumes the game instead of starting a
	 * new one.
	 */
	public boolean restoring = false;
	/**
	 * Incremented once per update that runs to the end; its low bits drive blinking in paint (bit
	 * 0 every other frame, & 31 < 15 for a slower blink).
	 */
	public static int frameCounter;
	public byte state, nextState;
	private boolean initialized;
	/**
	 * When set, paint fills the whole canvas before drawing; paint clears it at its end.
	 */
	public boolean dirty;
	public int offsetX, offsetY;
	public int panelWidth, panelHeight;
	/**
	 * stage runs 1 to 5 and stageStep from 1 up to the tile sprite's frame count; stageStep also
	 * picks the background part and how many tile frames renderWorld layers.
	 */
	public byte stage, stageStep;
	/**
	 * progress is compared against goal as a percentage; pathLength and pathSteps both start at
	 * the length of the setup rectangle.
	 */
	public int nextBonus, score, bonusTotal, pathLength, pathSteps, progress, goal;
	public Route route;
	public static Sprite spriteSheet;
	public static FrameSet frameSet;
	public static ActorPool[] actorPools;
	public int itemIndex;
	public short spawnType;
	/**
	 * While no item is out, each game update tries a spawn with chance 1 in spawnDelay;
	 * spawnCooldown then counts down the item's lifetime.
	 */
	public int spawnDelay, spawnCooldown;
	public int borderFrame;
	public short digitBase, tileFrame;
	/**
	 * True after the chaser catches the player; stage graphics switch to the fixed /t0.s and /0b.i
	 * set until the stage is left.
	 */
	public boolean fleeing;
	public Sprite tileLoader;
	public Image background, offscreen;
	public Graphics offscreenGraphics;
	/**
	 * cameraX and cameraY are the offscreen image's offset inside the panel, kept between minX or
	 * minY and 3.
	 */
	public short cameraX, cameraY, targetX, targetY, minX, minY;
	public short[] spawnPoints;
	public Player player;
	public Hud hud;
	public byte scoreFrame, timeFrame, lifeFrame;
	public Image topBorder, leftBorder;
	public short hudY, statusY, hudTargetY, statusTargetY, timeLimit, warnTime, timeLeft, timerTicks, powerFrame;
	public int[] keySequence = {49, 51, 53, 55, 57, 50, 52, 54, 56};   // key codes of 1, 3, 5, 7, 9, 2, 4, 6, 8
	/**
	 * Position reached in keySequence.
	 */
	public byte keyIndex = 0;
	/**
	 * Each popup owns four shorts at index * 4: x, y and remaining life. A null entry in popups
	 * marks a free slot.
	 */
	private short[] popupData;
	private String[] popups;
	/**
	 * chaseIndex is -1 while no chaser exists; routeIndex is the route segment the chaser is
	 * walking.
	 */
	public int chaseIndex, routeIndex;
	public byte moveSpeed = DEFAULT_SPEED;
	/**
	 * routeX and routeY are the chaser's current target point; respawnTimer counts updates until a
	 * new chaser appears.
	 */
	public short routeX, routeY, respawnTimer;
	/**
	 * Step within GS_FINISHING, 0 to 3.
	 */
	private byte substate;
	/**
	 * Half-side of the square renderWorld redraws around the player while the board is revealed;
	 * grows by 5 each finishing update.
	 */
	private short revealRange;
	private byte endingPhase;
	private short scrollY;
	private short creditsY, creditsDelay;

	/**
	 * Pool sizes are 12 for items, 2 for pool 1 and 10 each for pools 2 and 3. The pools and
	 * sprite sheet are static, so each new instance replaces them for all.
	 */
	public GameScreen() {
		this.spriteSheet = new Sprite();
		this.actorPools = new ActorPool[4];
		this.actorPools[1] = new ActorPool(2);
		this.actorPools[0] = new ActorPool(ACTOR_POOL_MAX);
		this.actorPools[2] = new ActorPool(10);
		this.actorPools[3] = new ActorPool(10);
		this.popupData = new short[MAX_POPUP_COUNT * 4];
		this.popups = new String[MAX_POPUP_COUNT];
		this.route = new Route();
		this.tileLoader = new Sprite();
		this.player = new Player();
		this.hud = new Hud();
	}

	/**
	 * Any load failure is swallowed, leaving the frame fields at their earlier values, and the
	 * super call still runs.
	 */
	public final void loadResources() {
		try {
			System.gc();
			spriteSheet.load("/g.s");

			this.frameSet = new FrameSet().load("/g.a", spriteSheet);
			// frameId turns sprite ids into frame indices. paint draws borderFrame + 0 to 3 at the
			// four corners, and onEnter uses + 4 and + 5 as edge ornaments; digitBase + 0 to 9 are
			// the digits used by drawNumber.
			this.scoreFrame = (byte) spriteSheet.frameId(100);
			this.timeFrame = (byte) spriteSheet.frameId(101);
			this.lifeFrame = (byte) spriteSheet.frameId(109);
			this.borderFrame = spriteSheet.frameId(102);
			this.powerFrame = (short) spriteSheet.frameId(150);
			this.tileFrame = (short) spriteSheet.frameId(20);
			this.digitBase = (short) spriteSheet.frameId(120);
		} catch (Exception e) {
		}
		super.loadResources();
	}

	public final void release() {
		spriteSheet.release();
		super.release();
	}

	// Entered
	public final boolean onEnter() {
		// Builds the panel layout and border strips on every entry, then either starts a fresh
		// game or rebuilds the graphics of a game left through the restore path.
		System.gc();

		this.frameCounter = 0;
		App.lastScore = 0;
		// The panel is at most 138 by 206 and centred; the subtraction binds before the shift, so
		// a 176-wide canvas gives offsetX (176 - 138) >> 1 = 19.
		this.panelWidth = Math.min(138, GameHost.instance.getWidth());
		this.panelHeight = Math.min(206, GameHost.instance.getHeight());
		this.offsetX = GameHost.instance.getWidth() - this.panelWidth >> 1;
		this.offsetY = GameHost.instance.getHeight() - this.panelHeight >> 1;

		// Each strip is 3 pixels thick with three shades plus an ornament in the middle; paint
		// reuses it for both opposite edges.
		this.topBorder = Image.createImage(this.panelWidth - 6, 3);
		this.leftBorder = Image.createImage(3, this.panelHeight - 6);

		Graphics graphics = this.topBorder.getGraphics();
		graphics.setColor(0x58b2ff);
		graphics.fillRect(0, 0, this.panelWidth - 6, 1);
		graphics.setColor(0x0075d9);
		graphics.fillRect(0, 1, this.panelWidth - 6, 1);
		graphics.setColor(0x00447e);
		graphics.fillRect(0, 2, this.panelWidth - 6, 1);
		spriteSheet.draw(graphics, this.borderFrame + 5, this.topBorder.getWidth() >> 1, 0, 0);

		graphics = this.leftBorder.getGraphics();
		graphics.setColor(0x58b2ff);
		graphics.fillRect(0, 0, 1, this.panelHeight - 6);
		graphics.setColor(0x0075d9);
		graphics.fillRect(1, 0, 1, this.panelHeight - 6);
		graphics.setColor(0x00447e);
		graphics.fillRect(2, 0, 1, this.panelHeight - 6);
		spriteSheet.draw(graphics, this.borderFrame + 4, 0, this.leftBorder.getHeight() >> 1, 0);
		// Clears held keys so a key pressed on the previous screen does not act here.
		GameHost.instance.keyStates = 0;

		// A new game starts in GS_LOADING so the first update loads the stage. paint shows nothing
		// until GS_SETUP sets initialized.
		if (!this.restoring) {
			for (int poolId = actorPools.length - 1; poolId >= 0; poolId--) {
				actorPools[poolId].clear();
			}
			clearPopups();

			App.random.setSeed(System.currentTimeMillis());
			this.fleeing = false;
			this.player.lives = 3;
			this.nextBonus = BONUS_STEP;
			this.score = 0;
			this.state = GS_LOADING;
			this.initialized = false;
		} else { // continue
			// onExit dropped the tile sprite and offscreen image, so they are reloaded and the
			// board redrawn here; a game left mid-play comes back paused.
			App.stopMusic();

			if (this.state == GS_GAME) GameHost.instance.paused = true;
			this.player.setDrawing(this.player.drawing);
			loadStage(true, true);
			renderWorld(true, false);
			App.loading = false;
		}
		// Cleared so the next exit is a normal one unless the restore key sets it again.
		this.restoring = false;
		this.dirty = true;
		this.endingPhase = 0;
		return true;
	}

	// Exited
	public final void onExit() {
		// Drops the border strips, then keeps or clears the session depending on restoring. The
		// tile sprite and offscreen image are freed in both cases, so the next onEnter must
		// rebuild them.
		this.topBorder = (this.leftBorder = null);

		if (this.restoring) {
			App.menuScreen.mode = 1;
		} else {
			for (int poolId = actorPools.length - 1; poolId >= 0; poolId--) {
				actorPools[poolId].clear();
			}
			clearPopups();
			// Published so the menu can show the final score.
			App.lastScore = this.score;
			App.menuScreen.mode = 0;
		}

		this.tileLoader.release();
		this.offscreen = null;
		this.offscreenGraphics = null;
	}

	public final void onShow(boolean onscreen) {
		// A game in progress stays paused on return; handleKey unpauses on the next key.
		if (onscreen) {
			GameHost.instance.keyStates = 0;
			if (this.state != GS_GAME) GameHost.instance.paused = false;
			this.dirty = true;
		}
	}

	public final void handleKey(int key) {
		// While paused, any key unpauses: it closes an open dialog, or otherwise restarts the
		// stage music when in play.
		if (GameHost.instance.paused) {
			if (!App.dialogShown) {
				if (this.state == GS_GAME) App.playMusic("/play" + this.stage, 1);
			} else {
				App.closeDialog();
			}
			GameHost.instance.paused = false;
		} else if ((this.state == GS_GAME) && (GameHost.instance.keyStates & 0x1f1f) != 0) {
			if (this.player.drawing)
				App.playSound(1);
			else if (App.currentSound == 2) App.playSound(2);
		}
		if ((this.state == GS_ENDING) && ((GameHost.instance.keyStates & 0x4000) != 0)) this.endingPhase = ETF_FINISH;
		// the whole key sequence sets the progress to 100% at the last step
		if (key == this.keySequence[this.keyIndex]) {
			if (++this.keyIndex >= this.keySequence.length) {
				this.keyIndex = 0;
				this.progress = 100;
				this.stageStep = 6;
			}
		} else this.keyIndex = 0;
	}

	/**
	 * Updates route board
	 * @param clear      true to draw the route area and its outline
	 * @param focusPlayer  true to limit drawing to the square of revealRange around the player
	 */
	public final void renderWorld(boolean clear, boolean focusPlayer) {
		// Resets any clip left from a previous reveal pass before a new one is chosen.
		offscreenGraphics.setClip(0, 0, this.offscreen.getWidth(), this.offscreen.getHeight());

		if (focusPlayer) {
			final short playerX = this.player.getX();
			final short playerY = this.player.getY();

			// The clip is a square of side 2 * revealRange centred on the player. It is used while
			// at least one of its edges is still inside the panel; otherwise the whole board is
			// redrawn.
			if ((playerX - this.revealRange >= 0) || (playerX + this.revealRange < this.panelWidth) || (playerY - this.revealRange >= 0) || (playerY + this.revealRange < this.panelHeight)) {
				offscreenGraphics.setClip(playerX - this.revealRange, playerY - this.revealRange, this.revealRange << 1, this.revealRange << 1);
			}
		}
		// Centres the tile frames in the offscreen image; a 132-wide offscreen with 120-wide tiles
		// gives 6.
		final int tileAreaOffset = (this.offscreen.getWidth() - this.tileLoader.frames[0].image.getWidth()) >> 1;

		if (!this.fleeing) {
			// Layers frames 0 to frames.length - stageStep, so later steps draw fewer layers: with
			// 6 frames, step 1 draws six and step 6 only frame 0.
			for (int tile = 0; tile <= this.tileLoader.frames.length - this.stageStep; tile++) {
				this.tileLoader.draw(this.offscreenGraphics, tile, tileAreaOffset, 0, 0);
			}
		} else {
			this.tileLoader.draw(this.offscreenGraphics, 0, tileAreaOffset, 0, 0);
		}

		if (clear) {
			// Sets the fill colour only when there is no background image, then outlines the route
			// in white.
			if (this.background == null) offscreenGraphics.setColor(0x352f81);
			this.route.fill(this.offscreenGraphics, 0, 0, this.background, tileAreaOffset, 0);
			this.offscreenGraphics.setColor(0xffffff);
			this.route.draw(this.offscreenGraphics);
		}
	}

	/**
	 * Returns the slot used, or -1 when all 10 slots are taken, in which case the text is dropped.
	 * Anchor 1 centres the text on the point, 2 centres it in the visible panel and ignores x and
	 * y, 3 places it up and right of the point and flips it when it would leave the image; other
	 * anchors keep x and y.
	 */
	public final int addPopup(int x, int y, String text, int life, int anchor) {
		int index;

		for (index = this.popups.length - 1; index >= 0 && this.popups[index] != null; index--) ;
		if (index >= 0) {
			final int textWidth = App.font.stringWidth(text);
			switch (anchor) {
				case 1:
					// With a 40-pixel text and x = 60, the text starts at 40.
					x -= textWidth >> 1;
					y -= App.font.height >> 1;
					break;
				case 2:
					// Subtracting the camera offset turns a panel position into offscreen-image
					// coordinates.
					x = -this.cameraX + ((this.panelWidth - textWidth) >> 1);
					y = -this.cameraY + ((this.panelHeight - App.font.height) >> 1);
					break;
				case 3:
					x += POPUP_MARGIN;
					y -= POPUP_MARGIN + App.font.height;
					if (x > (App.gameScreen.offscreen.getWidth() - textWidth)) x -= textWidth + 10;
					if (y < 0) y += App.font.height + 10;
					break;
			}
			this.popupData[index << 2] = (short) x;
			this.popupData[(index << 2) + 1] = (short) y;
			this.popupData[(index << 2) + 2] = (short) life;
			this.popups[index] = text;
		}
		return index;
	}

	private void updatePopups() {
		int offset, index;

		// Slots and their data are walked together from the end, offset stepping by 4 per slot.
		offset = (index = this.popups.length - 1) << 2;
		while (index >= 0) {
			if (this.popups[index] != null) {
				// The life is tested before it is decremented, so a popup with life 10 is kept for
				// 11 updates and rises 10 pixels before its slot is freed.
				if (this.popupData[offset + 2]-- == 0) this.popups[index] = null;
				else this.popupData[offset + 1]--;
			}
			index--;
			offset -= 4;
		}
	}

	private void drawPopups(Graphics graphics) {
		int offset, index;

		offset = (index = this.popups.length - 1) << 2;
		while (index >= 0) {
			if (this.popups[index] != null) App.font.drawString(graphics, this.popups[index], this.popupData[offset], this.popupData[offset + 1], 0);
			index--;
			offset -= 4;
		}
	}

	private void clearPopups() {
		for (int index = this.popups.length - 1; index >= 0; index--) {
			this.popups[index] = null;
		}
	}

	/**
	 * apply grants the power for item types 50 to 53; type 54 gives nothing here. In every case
	 * the item in pool 0 is dismissed and spawnCooldown returns to 0, which re-enables spawn
	 * attempts.
	 */
	public final void finishSpawn(boolean apply) {
		if (apply) {
			switch (this.spawnType) {
				case 50:
					this.player.setPower((byte) 1, 160);
					break;

				case 51:
					this.player.setPower((byte) 2, 100);
					break;

				case 52:
					this.player.setPower((byte) 3, 80);
					break;

				case 53:
					this.player.setPower((byte) 4, 0);
					break;
			}
		}
		this.actorPools[0].dismiss(this.itemIndex, this.frameSet, 20, 0, 0, 2);
		this.spawnType = 0;
		this.itemIndex = -1;
		this.spawnCooldown = 0;
	}

	private void trySpawn() {
		// The point is drawn inside the route bounds inset by SPAWN_MARGIN. A point outside
		// the route spawns nothing this time.
		final int spawnX = App.randomRange(route.left + SPAWN_MARGIN, route.right - SPAWN_MARGIN);
		final int spawnY = App.randomRange(route.top + SPAWN_MARGIN, route.bottom - SPAWN_MARGIN);

		if (this.route.contains(spawnX, spawnY)) {
			// A roll up to 40 gives type 54 with one of sprites 155 to 157, up to 65 type 50, up
			// to 85 type 51, up to 95 type 52, and above that type 53.
			int roll = App.randomRange(1, 100);
			int spriteId;
			if (roll <= 40) {
				this.spawnType = 54;
				spriteId = App.randomRange(155, 157);
			} else if (roll <= 65) {
				this.spawnType = 50;
				spriteId = 150;
			} else if (roll <= 85) {
				this.spawnType = 51;
				spriteId = 151;
			} else if (roll <= 95) {
				this.spawnType = 52;
				spriteId = 152;
			} else {
				this.spawnType = 53;
				spriteId = 153;
			}
			// The item lives 300 updates; passing itemIndex lets the pool reuse the previous
			// item's slot.
			this.spawnCooldown = 300;
			this.itemIndex = this.actorPools[0].spawn(this.spriteSheet, this.itemIndex, spriteId, spawnX, spawnY, 0, this.spawnType);
			App.playSound(5);
		}
	}

	/**
	 * Route points are stored as x, y pairs, so segment n starts at index 2n. The chaser starts at
	 * the segment's midpoint: from (0,0) to (0,199) it appears at (0,99).
	 */
	private void setRoute(int routeId) {
		this.routeIndex = routeId;
		routeId <<= 1;
		this.chaseIndex = -1;
		this.chaseIndex = this.actorPools[2].spawnAnimation(frameSet, -1, 21, route.points[routeId] + route.points[routeId + 2] >> 1, (route.points[routeId + 1] + route.points[routeId + 3]) >> 1, 16, 13, 3);
		updateRouteTarget(false);
	}

	/**
	 * Actor positions hold pixels shifted left by 8. reroute first finds the segment under the
	 * chaser; the target is then that segment's end point.
	 */
	public final void updateRouteTarget(boolean reroute) {
		if (this.chaseIndex != -1) {
			Actor ghost = this.actorPools[2].actors[this.chaseIndex];
			if (reroute) {
				this.routeIndex = route.segmentAt(ghost.x >> 8, ghost.y >> 8);
			}
			this.routeX = route.points[(this.routeIndex << 1) + 2];
			this.routeY = route.points[(this.routeIndex << 1) + 3];
		}
	}

	private void updateChase() {
		if (this.chaseIndex != -1) {
			Actor ghost = this.actorPools[2].actors[this.chaseIndex];
			// Each axis moves at most moveSpeed pixels per update toward the target.
			final int newX = App.approach(ghost.x >> 8, this.routeX, this.moveSpeed);
			ghost.x = newX << 8;
			final int newY = App.approach(ghost.y >> 8, this.routeY, this.moveSpeed);
			ghost.y = newY << 8;
			if (newX == this.routeX && newY == this.routeY) {
				// The last route point repeats the first, so there are count - 1 segments and the
				// index wraps over them.
				this.routeIndex = (this.routeIndex + 1) % (this.route.count - 1);
				updateRouteTarget(false);
			}
			// A catch needs the same segment and less than 5 pixels on each axis, and is ignored
			// while the player is invulnerable.
			if (!this.player.invulnerable && (this.routeIndex == this.player.segment) && (Math.abs(newX - this.player.getX()) < 5) && (Math.abs(newY - this.player.getY()) < 5)) {
				setChasing(true);
			}
		} else if (this.respawnTimer > 0 && --this.respawnTimer == 0) {
			// Respawns roughly opposite the player's segment. With 5 points and the player on
			// segment 0 this gives (0 + 2) % 4 = 2.
			setRoute((this.player.segment + (this.route.count - 1 >> 1)) % (this.route.count - 1));
		}
	}

	/**
	 * caught switches to the fleeing graphics once; false switches back if they are shown. Either
	 * way the chaser is removed and a new one is due after 200 updates.
	 */
	public final void setChasing(boolean caught) {
		if (caught) {
			App.playSound(0);
			if (!this.fleeing) {
				this.fleeing = true;
				loadStage(true, true);
				renderWorld(true, false);
			}
		} else if (this.fleeing) {
			this.fleeing = false;
			loadStage(true, true);
			renderWorld(true, false);
		}
		this.actorPools[2].dismiss(this.chaseIndex, this.frameSet, 20, 0, 0, 2);
		this.chaseIndex = -1;
		this.respawnTimer = 200;
	}

	private void loadStage(boolean loadTile, boolean loadBackground) {
		// Old images are released before the collection so their memory is free for the loads.
		if (loadTile) this.tileLoader.release();
		if (loadBackground) this.background = null;
		System.gc();
		try {
			if (loadTile) this.tileLoader.load(!this.fleeing ? ("/t" + this.stage + ".s") : "/t0.s");
			// Load failures are swallowed; a missing background stays null and renderWorld then
			// fills the route with a plain colour.
			if (loadBackground) this.background = this.tileLoader.loadImage(!this.fleeing ? ("/" + this.stage + "b.i") : "/0b.i", !this.fleeing ? ("/" + this.stage + "b." + this.stageStep) : "/0b.1");
		} catch (Exception e) {
		}
		// The offscreen image is created only while none exists, 200 pixels tall. minX and minY
		// are the lowest camera offsets that keep its far edge inside the inner border: a 206-high
		// panel gives min(3, 3) = 3, so no vertical scroll, and a 160-high panel gives -43.
		if (loadTile && (this.offscreen == null)) {
			this.offscreen = Image.createImage(this.panelWidth - 6, 200);
			this.offscreenGraphics = this.offscreen.getGraphics();
			this.minX = (short) Math.min(this.panelWidth - 3 - this.offscreen.getWidth(), 3);
			this.minY = (short) Math.min(this.panelHeight - 3 - this.offscreen.getHeight(), 3);
		}
	}

	public final void addScore(int value) {
		// One call grants at most one bonus; if a value passes two steps, nextBonus stays at or
		// below the score and the next call grants another.
		if ((score += value) >= nextBonus) {
			this.player.setPower((byte) 4, 0);
			this.nextBonus += BONUS_STEP;
		}
	}

	private void setState(byte state) {
		// Lets paint show the loading screen during the one update spent in STATE_CHANGING.
		App.loading = true;
		this.state = STATE_CHANGING;
		this.nextState = state;
	}

	public final void update() { // main update loop
		try {
			// A paused game does not advance frameCounter or any state.
			if (GameHost.instance.paused) return;

			final int canvasWidth = GameHost.instance.getWidth();
			final int canvasHeight = GameHost.instance.getHeight();

			switch (state) {
				case GS_STARTING:
					// The key that starts play is cleared so it does not also steer the player.
					if (GameHost.instance.keyStates != 0) {
						GameHost.instance.keyStates = 0;
						App.playMusic("/play" + this.stage, 1);
						this.state = GS_GAME;
					}
					break;

				case GS_SETUP:
					GameHost.instance.keyStates = 0;
					for (int i = 0; i < actorPools.length; i++) {
						this.actorPools[i].clear();
					}
					// Rebuilds the route as the offscreen's edge rectangle, closed by repeating
					// the first point, giving 5 points and 4 segments.
					this.route.count = 0;
					this.route.addPoint(0, 0);
					this.route.addPoint(0, this.offscreen.getHeight() - 1);
					this.route.addPoint(this.offscreen.getWidth() - 1, this.offscreen.getHeight() - 1);
					this.route.addPoint(this.offscreen.getWidth() - 1, 0);
					this.route.addPoint(0, 0);
					this.pathSteps = (this.pathLength = this.route.length());
					this.progress = 0;

					if ((this.stage == 1) && (this.stageStep == 1)) this.goal = DEFAULT_QUALIFY;
					else if (this.stage <= 2) this.goal = DEFAULT_QUALIFY + 10;
					else this.goal = DEFAULT_QUALIFY + this.stage * 5;
					this.fleeing = false;
					// Reloads only the background for the new step; the tile sprite comes from
					// GS_LOADING or an earlier step.
					loadStage(false, true);
					renderWorld(true, false);
					this.player.setRoute(this.route);
					this.player.reset();
					// Centres the camera on the player, clamped so the board edges stay inside the
					// border.
					this.targetX = (this.cameraX = (short) App.clamp((this.panelWidth >> 1) - this.player.getX(), this.minX, 3));
					this.targetY = (this.cameraY = (short) App.clamp((this.panelHeight >> 1) - this.player.getY(), this.minY, 3));
					this.chaseIndex = -1;
					// The first chaser appears after 20 play updates through updateChase.
					this.respawnTimer = 20;
					// Stage 2 step 3 gives (6 + 3) * 10 / 30 = 3.
					this.hud.setLevel(((this.stage - 1) * 6 + this.stageStep) * 10 / 30);
					this.hud.reset();

					if (this.spawnPoints != null) {
						this.actorPools[0].clear();
						// The stage's fixed points are relative to a 132-wide area centred in the
						// offscreen image; each becomes a pool 0 actor of sprite 115 and kind 40.
						int startOffset = this.offscreen.getWidth() - 132 >> 1;
						for (int spawnPointId = 0; spawnPointId < this.spawnPoints.length; spawnPointId += 2) {
							this.actorPools[0].spawn(this.spriteSheet, -1, 115, startOffset + this.spawnPoints[spawnPointId], this.spawnPoints[spawnPointId + 1], 0, 40);
						}
					}
					this.itemIndex = -1;
					this.spawnDelay = 400;
					this.spawnCooldown = 0;
					this.hudY = SCORE_BAR_Y;
					this.hudTargetY = SCORE_BAR_Y;
					this.statusTargetY = (this.statusY = (short) (this.panelHeight - STATUS_HEIGHT));
					// Time starts at timeLimit: 300 in stage 1, 30 less each stage, 180
					// in stage 5. It drops by one every 20 updates.
					this.timeLeft = (this.timeLimit = (short) (300 - (this.stage - 1) * 30));
					this.warnTime = 30;
					this.timerTicks = 20;
					int screenCenterX = this.panelWidth >> 1;
					int screenCenterY = this.panelHeight >> 1;
					// Stage title and goal popups, centred above and below the middle of the
					// visible panel.
					addPopup(-this.cameraX + screenCenterX, -this.cameraY + screenCenterY - (App.font.height >> 1), App.texts[0] + this.stage + '-' + this.stageStep, 10, 1);
					addPopup(-this.cameraX + screenCenterX, -this.cameraY + screenCenterY + (App.font.height >> 1), App.texts[5] + this.goal + '%', 10, 1);
					this.substate = 0;

					GameHost.instance.keyStates = 0;
					this.initialized = true;
					this.state = GS_STARTING;
					App.loading = false;
					break;

				case GS_ENDING:
					switch (this.endingPhase) {
						case 0:
							try {
								this.tileLoader.release();
								this.offscreen = null;
								this.offscreenGraphics = null;
								System.gc();
								this.tileLoader.load("/end.s");
								// Game tiles and the board image are dropped first to make room
								// for the ending sprite. The text starts 60 pixels above the
								// bottom and, in ETF_MOVE_UP, scrolls up one pixel per update
								// until (textLines + 2) lines have passed the top.
								this.scrollY = (short) (canvasHeight - 60);
								this.creditsDelay = ENDING_TIME;
								App.setText(App.loadText("/ending.txt", App.font, canvasWidth), canvasWidth, canvasHeight);
								GameHost.instance.keyStates = 0;
								this.creditsY = (short) canvasHeight;
								this.dirty = true;
							} catch (Exception e) {
							}
							// The title music and the move to ETF_DELAY happen even if the ending
							// load failed.
							App.playMusic("/title", 1);
							this.endingPhase = ETF_DELAY;
							App.loading = false;
							break;

						case ETF_DELAY:
							// With ENDING_TIME 100 the scroll starts after 101 updates.
							if (this.creditsDelay-- == 0) this.endingPhase = ETF_MOVE_UP;
							break;

						case ETF_MOVE_UP:
							// The ending sprite moves down one pixel per update toward 40 below
							// the canvas; ETF_MOVE_TEXT brings it back to the bottom edge.
							this.creditsY = (short) App.approach(this.creditsY, canvasHeight + 40, 1);
							if (this.scrollY > -(App.textLines + 2) * App.font.height) this.scrollY--;
							else this.endingPhase = ETF_MOVE_TEXT;
							break;

						case ETF_MOVE_TEXT:
							this.creditsY = (short) App.approach(this.creditsY, canvasHeight, 1);
							break;

						case ETF_FINISH:
							App.endGame();
							App.menuScreen.mode = 0;
							setState(GS_CONTINUE);
							break;
					}
					break;

				case GS_GAME_OVER:
					// These key bits return to the menu; falling through keeps the world animating
					// under the game-over screen.
					if ((GameHost.instance.keyStates & 0x7010) != 0) {
						App.menuScreen.mode = 0;
						setState(GS_CONTINUE);
					}
					// falls through
				case GS_GAME:
					this.player.update();
					// Power 3 freezes the hud and the chaser; paint also skips updating pools 2
					// and 3.
					if (this.player.power != 3) {
						this.hud.update();
						updateChase();
					}

					if (this.spawnCooldown == 0) {
						if (App.randomInt(this.spawnDelay) == 0) trySpawn();
					} else if (--this.spawnCooldown == 0) finishSpawn(false);

					// The music change and the switch to GS_GAME_OVER happen once, on the first
					// update that sees no lives.
					if (this.player.lives == 0) {
						GameHost.instance.keyStates = 0;
						if (this.state == GS_GAME) {
							App.playMusic("/end" + this.stage, 0);
							this.state = GS_GAME_OVER;
						}
					}

					// Progress reaching the goal ends the stage.
					if ((this.progress >= this.goal) && this.substate == 0) {
						GameHost.instance.keyStates = 0;
						this.substate = 0;
						this.state = GS_FINISHING;
					}

					updatePopups();

					// The camera eases toward the centred target by Player.speed pixels per update
					// instead of jumping.
					this.targetX = (short) App.clamp((this.panelWidth >> 1) - this.player.getX(), this.minX, 3);
					this.cameraX = (short) App.approach(cameraX, this.targetX, Player.speed);
					this.targetY = (short) App.clamp((this.panelHeight >> 1) - this.player.getY(), this.minY, 3);
					this.cameraY = (short) App.approach(cameraY, this.targetY, Player.speed);

					// A warning popup appears when timeLeft reaches warnTime. At zero a life is
					// lost, and the time is refilled to 60 only if more than one life remained, so
					// on the last life it stays at zero.
					if (this.player.lives != 0 && --this.timerTicks == 0) {
						timeLeft--;
						if (this.timeLeft == this.warnTime) addPopup(0, 0, App.texts[4], 15, 2);
						if (this.timeLeft == 0) {
							if (this.player.lives > 1) {
								this.timeLeft = 60;
							}
							addPopup(0, 0, App.texts[16], 15, 2);
							this.player.loseLife();
						}
						this.timerTicks = 20;
					}
					break;

				case GS_FINISHING:
					// Step 0 stops every actor; step 1 reveals the board and clears bonus actors;
					// step 2 converts time left to points; step 3 pans the camera until a key
					// moves on.
					switch (this.substate) {
						case 0:
							this.bonusTotal = 0;
							this.revealRange = 5;

							this.actorPools[1].clear();
							for (int poolId = actorPools.length - 1; poolId >= 0; poolId--) {
								for (int index = this.actorPools[poolId].count - 1; index >= 0; index--) {
									Actor actor = this.actorPools[poolId].actors[index];
									actor.dy = 0;
									actor.dx = 0;
								}
							}
							this.substate++;
							break;

						case 1:
							renderWorld(false, true);

							boolean keepWaiting = true;
							// Every other update at most one actor in state 2 with nonzero kind is
							// dismissed; keepWaiting stays true while any were found.
							if ((frameCounter & 1) == 0) {
								keepWaiting = false;
								for (int poolId = 0; !keepWaiting && poolId < this.actorPools.length; poolId++) {
									for (int index = 0; !keepWaiting && index < this.actorPools[poolId].count; index++) {
										Actor bonus;
										if (((bonus = this.actorPools[poolId].actors[index]).state == 2) && (bonus.kind != 0)) {
											this.actorPools[poolId].dismiss(index, this.frameSet, 20, 0, 0, 2);
											// Dismissing the hud's leader in pool 3 also sets its
											// follower's state to 0.
											if ((this.hud.followerIndex != -1) && (poolId == 3) && (index == this.hud.leaderIndex)) {
												this.actorPools[poolId].actors[this.hud.followerIndex].state = 0;
											}
											keepWaiting = true;
										}
									}
								}
							}
							final short playerX = this.player.getX();
							final short playerY = this.player.getY();

							// Advances only when nothing was dismissed and the reveal square
							// extends past all four panel edges.
							if ((!keepWaiting && (playerX - this.revealRange < 0) && (playerX + this.revealRange > this.panelWidth) && (playerY - this.revealRange < 0) && (playerY + this.revealRange > this.panelHeight))) {
								this.targetY = this.minY;
								this.substate++;
							}
							this.revealRange += 5;
							break;

						case 2:
							// Pays 20 points per 5 time units: 47 left gives 9 steps and 180
							// points, and the remaining 2 are dropped.
							if (this.timeLeft >= 5) {
								addScore(20);
								this.bonusTotal += 20;
								this.timeLeft -= 5;
							} else {
								this.timeLeft = 0;
								this.substate++;
							}
							// falls through
						case 3:
							if (GameHost.instance.keyStates == 0) {
								// Pans the camera between its lowest offset and 3, reversing at
								// each end.
								if (this.cameraY == this.minY) this.targetY = 3;
								else if (this.cameraY == 3) this.targetY = this.minY;
								this.cameraY = (short) App.approach(this.cameraY, this.targetY, 1);
							} else {
								GameHost.instance.keyStates = 0;
								if (this.substate == 2) {
									// A key during the count pays the rest at once at 4 points per
									// unit: 47 left gives 188.
									this.addScore(this.timeLeft << 2);
									this.bonusTotal += timeLeft << 2;
									this.timeLeft = 0;
									this.substate++;
								} else {
									// When not fleeing the step advances, moving to the next stage
									// after the last tile frame and to the ending after stage 5;
									// after fleeing the same step is replayed with the normal
									// graphics.
									if (!this.fleeing && (++this.stageStep > this.tileLoader.frames.length)) {
										this.stage++;
										if (this.stage <= 5) {
											this.stageStep = 1;
											this.setState(GS_LOADING);
										} else {
											this.setState(GS_ENDING);
											this.endingPhase = 0;
										}
									} else {
										if (this.fleeing) {
											this.fleeing = false;
											loadStage(true, false);
										}
										this.setState(GS_SETUP);
									}
									// Stage 2 step 3 gives (2 - 1) * 6 + 2 = 8.
									int furthestStage = ((this.stage - 1) * 6 + (this.stageStep - 1));
									if (furthestStage > App.unlockedLevels) App.unlockedLevels = (byte) furthestStage;
								}
							}
							break;
					}
					// In this state the pools are updated here, not in paint.
					for (int poolId = 0; poolId < this.actorPools.length; poolId++) {
						this.actorPools[poolId].update();
					}
					updatePopups();
					break;

				case GS_LOADING:
					App.stopMusic();
					this.hud.load(this.stage, 1);
					loadStage(true, false);
					try {
						int remaining, index;
						// The resource holds a count byte followed by that many x, y pairs of
						// shorts.
						final DataInputStream spawnInputStream = new DataInputStream(getClass().getResourceAsStream("/b" + this.stage));
						remaining = spawnInputStream.readByte();
						this.spawnPoints = new short[remaining << 1];
						index = 0;
						while (remaining != 0) {
							this.spawnPoints[index] = spawnInputStream.readShort();
							this.spawnPoints[index + 1] = spawnInputStream.readShort();
							remaining--;
							index += 2;
						}
						spawnInputStream.close();
					} catch (Exception e) {
					}

					this.state = GS_SETUP;
					break;

				case GS_CONTINUE:
					// Set before leaving so a restored game resumes in play.
					this.state = GS_GAME;
					GameHost.instance.setScreen(App.menuScreen);
					break;

				case STATE_CHANGING:
					state = nextState;
					break;
			}
			// Key bit 0x4000 during play leaves for the menu with the game kept for a restore.
			if ((this.state == GS_GAME) && ((GameHost.instance.keyStates & 0x4000) != 0)) {
				this.restoring = true;
				setState(GS_CONTINUE);
				return;
			} else frameCounter++;
		} catch (Exception e) {
			// Errors are printed and the next update runs as normal.
			e.printStackTrace();
		}
	}

	/**
	 * Draws value right-aligned in exactly length digits with leading zeros: 305 in 5 digits draws
	 * 0, 0, 3, 0, 5; higher digits are dropped.
	 */
	private void drawNumber(Graphics graphics, int x, int y, int value, int length) {
		final short numberWidth = this.spriteSheet.frames[this.digitBase].width;
		int digitX = x + ((length - 1) * (numberWidth));

		while (length-- > 0) {
			this.spriteSheet.draw(graphics, this.digitBase + value % 10, digitX, y, 0);
			value /= 10;
			digitX -= numberWidth;
		}
	}

	public final void paint(Graphics graphics) { // Main renderer
		// Nothing is drawn until GS_SETUP has finished once.
		if (!initialized) return;
		if (App.loading) {
			App.drawLoading(graphics);
			return;
		}

		final int canvasWidth = GameHost.instance.getWidth();
		final int canvasHeight = GameHost.instance.getHeight();

		if (this.dirty) { // render background
			graphics.setColor(this.state != GS_ENDING ? 0x352f81 : 0);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		}
		// Panel coordinates start at the panel's top-left, except in the ending, which uses the
		// whole canvas.
		if (this.state != GS_ENDING) graphics.translate(this.offsetX, this.offsetY);

		// scene rendering
		if (this.state != GS_ENDING) graphics.setClip(3, 3, this.panelWidth - 6, this.panelHeight - 6);
		// The board image is drawn at the camera offset, clipped to the inside of the 3-pixel
		// border.
		if (this.state != GS_ENDING) graphics.drawImage(this.offscreen, this.cameraX, this.cameraY, 0);

		// render border
		graphics.setClip(0, 0, this.panelWidth, this.panelHeight);
		if (this.state != GS_ENDING) {
			graphics.drawImage(this.topBorder, 3, 0, 0);
			graphics.drawImage(this.topBorder, 3, this.panelHeight - 3, 0);
			graphics.drawImage(this.leftBorder, 0, 3, 0);
			graphics.drawImage(this.leftBorder, this.panelWidth - 3, 3, 0);
			this.spriteSheet.draw(graphics, this.borderFrame, 0, 0, 0);
			this.spriteSheet.draw(graphics, this.borderFrame + 1, this.panelWidth - 3, 0, 0);
			this.spriteSheet.draw(graphics, this.borderFrame + 2, 0, this.panelHeight - 3, 0);
			this.spriteSheet.draw(graphics, this.borderFrame + 3, this.panelWidth - 3, this.panelHeight - 3, 0);
		}

		if (this.state != GS_ENDING) {
			// From here coordinates are offscreen-image coordinates, matching the actors, trail
			// and popups.
			graphics.translate(this.cameraX, this.cameraY);

			if ((this.state != GS_FINISHING) && (!this.player.trailHidden)) {
				graphics.setColor(0xffff00);
				this.player.trail.draw(graphics);
			}

			// Items are clipped to the inner panel; the other pools may draw over the border.
			graphics.setClip(3 - this.cameraX, 3 - this.cameraY, this.panelWidth - 6, this.panelHeight - 6);
			this.actorPools[0].draw(graphics);
			graphics.setClip(-this.cameraX, -this.cameraY, this.panelWidth, this.panelHeight);

			for (int i = 1; i < this.actorPools.length; i++) {
				this.actorPools[i].draw(graphics);
			}
			drawPopups(graphics);
		}

		switch (this.state) {
			case GS_GAME_OVER:
			case GS_GAME:
				// Actor animation for play and game over is advanced here, so its rate follows
				// paint calls rather than update calls.
				if (!GameHost.instance.paused) {
					this.actorPools[1].update();
					this.actorPools[0].update();
					if (this.player.power != 3) {
						this.actorPools[2].update();
						this.actorPools[3].update();
					}
				}
				break;

			case GS_FINISHING:
				switch (this.substate) {
					case 2:
					case 3:
						App.font.drawString(graphics, App.texts[13] + this.bonusTotal, this.panelWidth >> 1, (this.panelHeight >> 1) - this.cameraY + 5, Graphics.HCENTER | Graphics.TOP);
						// falls through
					case 0:
					case 1:
						App.font.drawString(graphics, App.texts[12], this.panelWidth >> 1, (this.panelHeight >> 1) - this.cameraY - 5, Graphics.HCENTER | Graphics.BOTTOM);
						break;

					default:
						break;
				}
				break;

			case GS_ENDING:
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				switch (this.endingPhase) {
					case ETF_MOVE_UP:
						App.drawText(graphics, 0, 0, this.scrollY, 0);
						break;
					case ETF_MOVE_TEXT:
						graphics.setColor(0);
						graphics.fillRect(0, 0, canvasWidth, canvasHeight);
						if ((frameCounter & 31) < 15) App.font.drawString(graphics, App.texts[6], canvasWidth >> 1, (canvasHeight - 100 - App.font.height) >> 1, Graphics.HCENTER);
				}
				// The ending sprite is drawn once the ending has loaded.
				if (this.endingPhase != 0) this.tileLoader.draw(graphics, 0, canvasWidth >> 1, this.creditsY, 0);
				break;
		}

		if (GameHost.instance.paused && (this.state == GS_GAME) && !App.dialogShown) {
			App.font.drawString(graphics, App.texts[2], (this.panelWidth >> 1) - this.cameraX, (this.panelHeight >> 1) - this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
		}

		if (this.state != GS_ENDING) {
			// Undoes the camera translation so the hud is placed in panel coordinates.
			graphics.translate(-this.cameraX, -this.cameraY);
			final short playerY = this.player.getY();
			// The score bar slides off the top when the player is within 20 pixels of the panel
			// top, and the status bar slides below the panel when the player enters its band.
			hudTargetY = (short) (playerY + this.cameraY < SCORE_BAR_Y * 4 ? -SCORE_BAR_Y * 4 : SCORE_BAR_Y);
			statusTargetY = (short) (playerY + this.cameraY > this.panelHeight - STATUS_HEIGHT ? this.panelHeight : this.panelHeight - STATUS_HEIGHT);

			// While finishing, the score bar hides once the time left has been paid out.
			if (this.state == GS_FINISHING) this.hudY = (short) App.approach(this.hudY, (this.timeLeft == 0) ? -SCORE_BAR_Y * 4 : SCORE_BAR_Y, 1);
			else this.hudY = (short) App.approach(this.hudY, this.hudTargetY, 3);
			this.statusY = (short) App.approach(this.statusY, this.statusTargetY, 3);

			final int centerX = this.panelWidth >> 1;
			this.spriteSheet.draw(graphics, this.scoreFrame, centerX, this.hudY, 0);
			// The time bar is clipped to timeLeft / timeLimit of 42 pixels, so half the time left
			// shows 21.
			graphics.setClip(centerX - this.spriteSheet.frames[this.timeFrame].width, 0, (this.timeLeft * TIME_BAR_WIDTH / this.timeLimit), 100);
			this.spriteSheet.draw(graphics, this.timeFrame, centerX, this.hudY, 0);
			graphics.setClip(0, 0, this.panelWidth, this.panelHeight);
			drawNumber(graphics, centerX - 43, this.hudY + 4, this.score, 7);

			// The power icon blinks every other frame during the last 20 units of powerTime.
			if ((this.player.power != 0) && ((this.player.powerTime > 20) || ((frameCounter & 1) == 0))) {
				this.spriteSheet.draw(graphics, this.powerFrame + this.player.power - 1, centerX, this.hudY + 8, 0);
			}

			if (this.state != GS_FINISHING) {
				this.spriteSheet.draw(graphics, this.lifeFrame, 8, this.statusY, 0);
				this.spriteSheet.draw(graphics, this.lifeFrame + 1, this.panelWidth - 27, statusY, 0);
				this.spriteSheet.draw(graphics, this.powerFrame + 3, 13, this.statusY + 10, 0);
				this.spriteSheet.draw(graphics, this.digitBase + 11, 17, this.statusY + 9, 0);

				// Lives as one digit and progress as two, drawn on the status bar.
				drawNumber(graphics, 29, this.statusY + 8, this.player.lives, 1);
				drawNumber(graphics, this.panelWidth - 22, this.statusY + 8, this.progress, 2);
				this.spriteSheet.draw(graphics, this.digitBase + 10, this.panelWidth - 16, this.statusY + 8, 0);
			}
		}

		if ((this.state == GS_GAME_OVER) && (this.player.lives == 0)) { // game over
			graphics.setClip(0, 0, this.panelWidth, this.panelHeight);
			// Covers the panel with 32-pixel tiles before the blinking text.
			for (int j = 0; j < this.panelHeight; j += 32) {
				for (int i = 0; i < this.panelHeight; i += 32) {
					this.spriteSheet.draw(graphics, this.tileFrame, i, j, 0);
				}
			}
			if ((frameCounter & 31) < 15) App.font.drawString(graphics, App.texts[6], this.panelWidth >> 1, this.panelHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}

		App.drawOverlay(graphics);
		this.dirty = false;
		// Restores the origin for the caller.
		if (this.state != GS_ENDING) graphics.translate(-this.offsetX, -this.offsetY);
	}
}
