/*
 * Plays GameScreen stages in the shared emulator. Before each test, newGame switches to the menu
 * and restarts stage 1, step 1 through play, which drives the screen from GS_STARTING into GS_GAME
 * with one FIRE. Tests then move the player with held keys and read score, progress, lives, the
 * route and the actor pools. cut draws a trail from the bottom edge to a side border. The leader
 * is the actor in pool 3 picked by the HUD's leaderIndex.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.Test;

import app.App;

public class GameTest {

	GameScreen game;
	Player player;

	@Before
	public void newGame() throws InterruptedException {
		start();
		game = App.gameScreen;
		player = game.player;
		// Going to the menu first makes the following setScreen(game) a real change of screen, so
		// nothing is carried over from the last test's game.
		host.setScreen(App.menuScreen);
		play(1, 1);
	}

	/** Starts stage-step from the menu's side, runs the loading frames and the first key. */
	void play(int stage, int step) {
		game.restoring = false;
		game.stage = (byte) stage;
		game.stageStep = (byte) step;
		host.setScreen(game);
		ticks(2);
		assertEquals(GameScreen.GS_STARTING, game.state);
		press(FIRE);
		assertEquals(GameScreen.GS_GAME, game.state);
		// With respawnTimer at 0 no chaser shows up; the chaser test sets it to 1 to bring one in
		// on the next frame. A zero speed keeps the leader wherever the test puts it.
		game.respawnTimer = 0;
		leader().dx = leader().dy = 0;
	}

	Actor leader() {
		return GameScreen.actorPools[3].actors[game.hud.leaderIndex];
	}

	/** From the middle of the bottom edge: up rise pixels, then to the left or right border. */
	void cut(int rise, int key) {
		// The player moves one pixel a frame: from x 65 the left border is 65 frames away and the
		// right one 66, so 70 frames of the side key always reach it.
		assertEquals(199, player.getY());
		hold(UP, rise);
		assertTrue(player.drawing);
		hold(key, 70);
		assertFalse(player.drawing);
	}

	/** The digits also walk the player, so they are handed to the screen alone. */
	void typeSequence() {
		for (int key = 0; key < game.keySequence.length; ++key) game.handleKey(game.keySequence[key]);
		host.tick();
	}

	@Test
	public void aCutClaimsTheSideWithoutTheLeader() {
		assertNotNull(game.background);
		cut(20, LEFT);
		assertEquals(0, player.getX());
		// The field is 131 by 199, 26069 square pixels; a 20-pixel rise taken left from x 65 cuts
		// off about 65 * 20 = 1300, roughly 5 percent.
		int claimed = (131 * 199 - game.route.area()) * 100 / (131 * 199);
		assertTrue(claimed > 3 && claimed < 7);
		assertEquals(claimed, game.progress);
		assertTrue(game.score > 0);
		// Actor positions are 8.8 fixed point, so shifting right by 8 gives pixels; the leader
		// must lie in the part still left.
		assertTrue(game.route.contains(leader().x >> 8, leader().y >> 8));
	}

	@Test
	public void theLeaderKeepsTheSmallSide() {
		// With the leader inside the small left strip, the cut keeps that strip and claims the
		// rest, over 90 percent.
		leader().x = 20 << 8;
		leader().y = 190 << 8;
		cut(20, LEFT);
		assertTrue(game.progress > 90);
		assertTrue(game.route.contains(20, 190));
	}

	@Test
	public void cutOffItemsAreCollected() {
		// The long cooldown stops another item from spawning. The item with frame id 151 is placed
		// at x 120, y 190, inside the area a 60-pixel cut to the right takes.
		game.spawnType = 51;
		game.spawnCooldown = 300;
		game.itemIndex = GameScreen.actorPools[0].spawn(GameScreen.spriteSheet, -1, 151, 120, 190, 0, 51);
		cut(60, RIGHT);
		// stage 1 has a spawn point at 100, 150
		assertTrue(game.score >= Player.ITEM_SCORE);
		assertEquals(2, player.power);
		assertTrue(player.invulnerable);
		assertEquals(-1, game.itemIndex);
		int alive = 0;
		for (int i = 0; i < GameScreen.actorPools[0].count; ++i) {
			if (GameScreen.actorPools[0].actors[i].state == Actor.ALIVE) ++alive;
		}
		assertEquals(1, alive);
	}

	@Test
	public void anEnemyOnTheTrailCostsALife() {
		// After 30 frames up, the trail runs from y 199 to 169 at the player's x; a leader at y
		// 185 on that column touches it.
		hold(UP, 30);
		leader().x = player.getX() << 8;
		leader().y = 185 << 8;
		host.tick();
		assertEquals(2, player.lives);
		assertFalse(player.drawing);
		assertEquals(199, player.getY());
		assertTrue(player.invulnerable);
	}

	@Test
	public void theTrailCannotBeCrossed() {
		hold(UP, 10);
		hold(LEFT, 5);
		hold(DOWN, 5);
		hold(RIGHT, 10);
		assertEquals(64, player.getX());
		assertTrue(player.drawing);
	}

	@Test
	public void timeOutCostsALife() {
		// One second and one tick left, so a single frame runs the timer out.
		game.timeLeft = 1;
		game.timerTicks = 1;
		host.tick();
		assertEquals(2, player.lives);
		assertEquals(60, game.timeLeft);
	}

	@Test
	public void theChaserRunsTheBorderAndItsCatchTurnsThePictureAway() {
		game.respawnTimer = 1;
		host.tick();
		assertTrue(game.chaseIndex != -1);
		Actor chaser = GameScreen.actorPools[2].actors[game.chaseIndex];
		// opposite the player's bottom edge
		assertEquals(65, chaser.x >> 8);
		hold(LEFT, 65);
		assertEquals(0, player.getX());
		// The chaser is given up to 300 frames to reach the player at x 0.
		for (int i = 0; i < 300 && !game.fleeing; ++i) host.tick();
		assertTrue(game.fleeing);
		assertEquals(1, game.tileLoader.frames.length);
	}

	@Test
	public void gameOverReturnsToTheMenuAndAskesForAName() {
		// With no lives left, one frame ends the game. BACK is expected to open name entry, menu
		// state 7. RIGHT and three FIREs are expected to store BBB with the score in first place.
		game.score = 987654;
		player.lives = 0;
		host.tick();
		assertEquals(GameScreen.GS_GAME_OVER, game.state);
		press(BACK);
		ticks(2);
		MainMenu menu = App.menuScreen;
		assertEquals(7, menu.state);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(3, menu.state);
		assertEquals(987654, App.highScores[0]);
		assertEquals("BBB", App.highScoreNames[0]);
		App.lastScore = 0;
	}

	@Test
	public void leftGamesContinuePaused() {
		// Leaving mid-trail is expected to set menu mode 1 and restoring. Item 1 of menu state 2
		// resumes paused with the trail intact, and FIRE unpauses.
		hold(UP, 10);
		press(BACK);
		ticks(2);
		assertEquals(1, App.menuScreen.mode);
		assertTrue(game.restoring);
		App.menuScreen.state = 2;
		App.menuScreen.selection = 1;
		press(FIRE);
		ticks(2);
		assertEquals(GameScreen.GS_GAME, game.state);
		assertTrue(host.paused);
		assertTrue(player.drawing);
		press(FIRE);
		assertFalse(host.paused);
	}

	@Test
	public void theKeySequenceClearsTheStepAndUnlocksTheNext() {
		// Six unlocked levels are expected once stage 1 is finished.
		App.unlockedLevels = 0;
		typeSequence();
		assertEquals(GameScreen.GS_FINISHING, game.state);
		ticks(100);
		press(FIRE);
		press(FIRE);
		ticks(3);
		assertEquals(2, game.stage);
		assertEquals(1, game.stageStep);
		assertEquals(6, App.unlockedLevels);
		assertEquals(GameScreen.GS_STARTING, game.state);
	}

	@Test
	public void theLastStageEndsInTheEnding() {
		// Stage 5, step 6 is the last one: finishing it leads to GS_ENDING. After BACK, the
		// offscreen image is expected to be released and the menu to show in mode 0.
		play(5, 6);
		typeSequence();
		ticks(100);
		press(FIRE);
		press(FIRE);
		ticks(3);
		assertEquals(GameScreen.GS_ENDING, game.state);
		ticks(5);
		assertTrue(App.textLines > 0);
		press(BACK);
		ticks(3);
		assertNull(game.offscreen);
		assertEquals(0, App.menuScreen.mode);
	}
}
