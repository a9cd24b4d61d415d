/*
 * Drives MainMenu through its states with the shared emulator's key presses. Each test enters the
 * menu from state 0. choose skips the intro and the title to reach the list, state 2, then moves
 * down to an item and picks it. The tests cover wrapping, the options, the help and about texts,
 * the level gallery and starting a game.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.App;

public class MenuTest {

	MainMenu menu;

	@Before
	public void enterMenu() throws InterruptedException {
		start();
		menu = App.menuScreen;
		host.setScreen(menu);
		menu.state = 0;
		// One frame from state 0 is expected to show the intro, state 6.
		host.tick();
	}

	/** Skips the intro and the title, then picks item with the menu's own keys. */
	void choose(int item) {
		press(FIRE);
		press(FIRE);
		assertEquals(2, menu.state);
		while (menu.selection != item) {
			press(DOWN);
			ticks(10);
		}
		press(FIRE);
	}

	@Test
	public void introTitleAndMenu() {
		assertEquals(6, menu.state);
		press(FIRE);
		assertEquals(1, menu.state);
		ticks(60);
		assertEquals(2, menu.logoY);
		press(RIGHT);
		assertEquals(2, menu.state);
	}

	@Test
	public void menuWrapsBothWays() {
		choose(0);
		menu.state = 2;
		press(UP);
		// UP from item 0 wraps to the last item, 7, and DOWN from there wraps back to 0.
		assertEquals(7, menu.selection);
		ticks(10);
		press(DOWN);
		assertEquals(0, menu.selection);
	}

	@Test
	public void optionsToggleCycleResetAndBack() {
		App.musicOn = App.soundOn = true;
		App.gameMode = 0;
		App.unlockedLevels = 7;
		choose(2);
		// The options begin at index 9. The loop below picks items 10 to 13, which are expected to
		// turn sound off, set game mode 1, reset the unlocked levels and return to the main list
		// at item 2.
		assertEquals(9, menu.firstIndex);
		press(FIRE);
		assertFalse(App.musicOn);
		for (int item = 10; item <= 13; ++item) {
			press(DOWN);
			ticks(10);
			press(FIRE);
		}
		assertFalse(App.soundOn);
		assertEquals(1, App.gameMode);
		assertEquals(0, App.unlockedLevels);
		assertEquals(0, menu.firstIndex);
		assertEquals(2, menu.selection);
		App.musicOn = App.soundOn = true;
	}

	@Test
	public void helpScrollsAndBackReturns() {
		choose(5);
		assertEquals(4, menu.state);
		assertTrue(App.textLines > 10);
		// Holding DOWN for 30 frames scrolls the help up, so textScroll goes negative.
		hold(DOWN, 30);
		assertTrue(menu.textScroll < 0);
		press(BACK);
		assertEquals(2, menu.state);
		assertEquals(0, App.textLines);
	}

	@Test
	public void aboutScrollsTheCredits() {
		choose(6);
		assertEquals(5, menu.state);
		int top = menu.textScroll;
		ticks(20);
		// The credits scroll one pixel a frame with no keys pressed: 20 frames lower textScroll by
		// 20.
		assertEquals(top - 20, menu.textScroll);
		press(BACK);
		assertEquals(2, menu.state);
	}

	@Test
	public void galleryStepsThroughUnlockedLevelsAndTheNextLocked() {
		// With 2 levels unlocked, the gallery shows frames 0 to 2. RIGHT past 2 wraps to 0, and
		// LEFT goes back to 2. Painting loads the six-frame preview sheet and a 132-wide image.
		App.unlockedLevels = 2;
		choose(4);
		assertEquals(8, menu.state);
		menu.paint(Image.createImage(176, 220).getGraphics());
		assertEquals(6, menu.previewSprite.frames.length);
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, menu.previewFrame);
		menu.paint(Image.createImage(176, 220).getGraphics());
		assertEquals(132, menu.previewImage.getWidth());
		press(RIGHT);
		assertEquals(0, menu.previewFrame);
		press(LEFT);
		assertEquals(2, menu.previewFrame);
		press(BACK);
		assertEquals(2, menu.state);
	}

	@Test
	public void newGamePicksTheNextLevelAndStartsIt() {
		// With 1 level unlocked, the next one, frame 1, is preselected, and FIRE starts stage 1,
		// step 2.
		App.unlockedLevels = 1;
		choose(0);
		assertEquals(9, menu.state);
		assertEquals(1, menu.previewFrame);
		press(FIRE);
		ticks(3);
		assertEquals(1, App.gameScreen.stage);
		assertEquals(2, App.gameScreen.stageStep);
		assertNotNull(App.gameScreen.offscreen);
	}
}
