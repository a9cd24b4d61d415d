/*
 * Checks App's saved record and text loading in the shared headless emulator: one test sets
 * options, progress and a high score, saves them through shutdown, scrambles every field and
 * expects load to bring them all back; the other checks line wrapping.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Emulator;

public class AppTest {

	@Test
	public void savedRecordKeepsOptionsScoresAndProgress() throws Exception {
		Emulator.start();
		App.musicOn = false;
		App.gameMode = 2;
		App.unlockedLevels = 9;
		App.highScores[1] = 1234;
		App.highScoreNames[1] = "ABC";
		App.shutdown();
		App.musicOn = true;
		App.gameMode = 0;
		App.unlockedLevels = 0;
		App.highScores[1] = 0;
		App.highScoreNames[1] = "";
		App.load();
		assertFalse(App.musicOn);
		assertEquals(2, App.gameMode);
		assertEquals(9, App.unlockedLevels);
		assertEquals(1234, App.highScores[1]);
		assertEquals("ABC", App.highScoreNames[1]);
		// App's fields are static and the emulator is started once, so music is turned back on for
		// the tests that follow.
		App.musicOn = true;
	}

	@Test
	public void textIsWrappedToTheWidth() throws Exception {
		Emulator.start();
		String[] lines = App.loadText("/help.txt", App.font, 100);
		for (int i = 0; i < lines.length; ++i) {
			assertTrue(lines[i], App.font.stringWidth(lines[i]) <= 100);
		}
		assertEquals(20, App.loadText("/menu.txt", null, 0).length);
	}
}
