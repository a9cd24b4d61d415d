package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Font;
import unnamed.GameHost;
import unnamed.GameScreen;
import unnamed.MainMenu;

/**
 * The MIDlet: builds the font, the string table, both screens and the canvas, and keeps what the
 * screens share: options, high scores, unlocked levels, the text screen, music and sound.
 */
public final class App extends MIDlet {

	/**
	 * Name of the record store holding the one saved record; load() and save() both open it and
	 * create it when it is missing.
	 */
	static final String RECORD_NAME = "save";

	public static Font font;
	public static String[] texts;
	public static Random random = new Random();
	public static boolean loading, dialogShown;
	public static int currentSound = -1;
	public static boolean musicOn = true, soundOn = true;
	public static byte gameMode;
	public static byte unlockedLevels;
	public static int[] highScores = new int[3];
	public static String[] highScoreNames = new String[3];
	public static int highScoreRank = -1;
	public static int lastScore;
	public static MainMenu menuScreen;
	public static GameScreen gameScreen;

	// The current text screen (help, about, ending).
	public static int textLines;
	private static String[] textScreen;
	private static int textWidth, textHeight;

	private static Player music, sound;

	protected void startApp() {
		// Resumed after pauseApp: a game stays paused until a key is pressed.
		if (GameHost.instance != null) return;
		font = new Font(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
				javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL), 0xffffff);
		texts = loadText("/text.txt", null, 0);
		for (int i = 0; i < highScoreNames.length; ++i) {
			// Every name starts as this entry, and load() replaces it only when a saved record
			// exists.
			highScoreNames[i] = texts[3];
		}
		// Runs before the screens are built, so they see the saved options, levels and scores.
		load();
		menuScreen = new MainMenu();
		gameScreen = new GameScreen();
		GameHost host = new GameHost(this);
		host.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(host);
		host.setScreen(menuScreen);
		host.start();
	}

	protected void pauseApp() {
		GameHost.instance.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		stopMusic();
	}

//{#-- Helpers
	public static int approach(int value, int target, int step) {
		// Never steps past target: approach(7, 10, 5) gives 10, and approach(10, 3, 4) gives 6.
		if (value < target) return Math.min(value + step, target);
		return Math.max(value - step, target);
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static int sign(int value) {
		return value > 0 ? 1 : (value < 0 ? -1 : 0);
	}

	/** 0..n-1 */
	public static int randomInt(int n) {
		// Masking the sign bit makes the value non-negative, so the remainder is in 0..n-1.
		// Math.abs would leave Integer.MIN_VALUE negative. n must be positive, since 0 throws
		// ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % n;
	}

	/** a..b, both included */
	public static int randomRange(int a, int b) {
		// randomRange(3, 5) is 3 + randomInt(3), so 3, 4 or 5.
		return a + randomInt(b - a + 1);
	}
//}#-- Helpers

//{#-- Text
	/**
	 * Reads a UTF-8 text resource, one entry per line. With a font the lines are wrapped at word
	 * breaks to fit width; with none they are kept as they are.
	 */
	public static String[] loadText(String path, Font f, int width) {
		String all;
		try {
			all = new String(GameHost.loadBytes(path), "UTF-8");
		} catch (Exception e) {
			// loadBytes gives null for a missing resource, and new String(null, ...) throws. The
			// text then counts as empty and yields a single empty entry.
			all = "";
		}
		Vector lines = new Vector();
		int start = 0;
		// The <= also turns the text after the last newline into an entry, so "a\nb" gives "a" and
		// "b".
		while (start <= all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) end = all.length();
			String line = all.substring(start, end);
			// Lines ending in CRLF lose the carriage return.
			if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
			if (f == null) {
				lines.addElement(line);
			} else {
				wrap(line, f, width, lines);
			}
			start = end + 1;
		}
		// A file ending with a newline gives no extra empty entry.
		if (all.endsWith("\n")) lines.removeElementAt(lines.size() - 1);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static void wrap(String line, Font f, int width, Vector lines) {
		while (f.stringWidth(line) > width) {
			int cut = line.length();
			// cut never drops below 1, so every pass takes at least one character and the outer
			// loop ends.
			while (cut > 1 && f.stringWidth(line.substring(0, cut)) > width) {
				int space = line.lastIndexOf(' ', cut - 1);
				// Breaks at the last space before cut; with no space past index 0 it backs off one
				// character and splits the word.
				cut = space > 0 ? space : cut - 1;
			}
			lines.addElement(line.substring(0, cut));
			// trim drops the space left at the break.
			line = line.substring(cut).trim();
		}
		lines.addElement(line);
	}

	public static void setText(String[] lines, int width, int height) {
		textScreen = lines;
		textLines = lines.length;
		textWidth = width;
		textHeight = height;
	}

	/** Clears the area of the text screen to colour and draws its lines from y + scroll down. */
	public static void drawText(Graphics g, int x, int y, int scroll, int colour) {
		g.setColor(colour);
		g.fillRect(x, y, textWidth, textHeight);
		if (textScreen == null) return;
		int lineY = y + scroll;
		for (int i = 0; i < textLines; ++i) {
			// Draws only lines that overlap the area between the screen top and the bottom of the
			// text box.
			if (lineY > -font.height && lineY < y + textHeight) {
				font.drawString(g, textScreen[i], x + (textWidth >> 1), lineY, Graphics.HCENTER);
			}
			lineY += font.height;
		}
	}

	public static void closeTextScreen() {
		textScreen = null;
		textLines = 0;
	}

	/** A box in the middle of the screen; the rest stays as it was. */
	public static void drawLoading(Graphics g) {
		int w = GameHost.instance.getWidth();
		int h = GameHost.instance.getHeight();
		int boxW = font.stringWidth(texts[1]) + 10;
		int boxH = font.height + 6;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		// Shift binds looser than minus, so this is (w - boxW) / 2. For w 240 and boxW 100 the box
		// starts at x 70.
		g.fillRect(w - boxW >> 1, h - boxH >> 1, boxW, boxH);
		// Anchor 3 is HCENTER | VCENTER in Font.
		font.drawString(g, texts[1], w >> 1, h >> 1, 3);
	}

	/** Nothing opens a dialog yet, so there is nothing to draw over the screen. */
	public static void drawOverlay(Graphics g) {
	}

	public static void closeDialog() {
		dialogShown = false;
	}
//}#-- Text

//{#-- Sound
	/** loop 1 repeats the music, 0 plays it once. */
	public static void playMusic(String name, int loop) {
		if (!musicOn) return;
		stopMusic();
		// For MMAPI setLoopCount, -1 means repeat without end.
		music = play(name, loop == 1 ? -1 : 1);
	}

	public static void stopMusic() {
		if (music != null) {
			music.close();
			music = null;
		}
	}

	public static void playSound(int id) {
		if (!soundOn) return;
		currentSound = id;
		// Only one sound plays at a time, and a new one closes the one before.
		if (sound != null) sound.close();
		sound = play("/s" + id, 1);
	}

	private static Player play(String name, int loopCount) {
		try {
			// Every clip is read as WAV. Any failure gives null, so that music or sound stays
			// unplayed.
			Player p = Manager.createPlayer(new ByteArrayInputStream(GameHost.loadBytes(name)), "audio/x-wav");
			p.setLoopCount(loopCount);
			p.start();
			return p;
		} catch (Exception e) {
			return null;
		}
	}
//}#-- Sound

//{#-- Saved record
	static void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_NAME, true);
			try {
				if (store.getNumRecords() > 0) {
					// A store only ever gets one record, and the first record added to a store has
					// id 1.
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					for (int i = 0; i < highScores.length; ++i) {
						// The fields are read in the order save() writes them. A change to one
						// method must be made in the other.
						highScores[i] = in.readInt();
						highScoreNames[i] = in.readUTF();
					}
					unlockedLevels = in.readByte();
					musicOn = in.readBoolean();
					soundOn = in.readBoolean();
					gameMode = in.readByte();
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: per rank an int score and a UTF name, then unlockedLevels, musicOn, soundOn
			// and gameMode.
			for (int i = 0; i < highScores.length; ++i) {
				out.writeInt(highScores[i]);
				out.writeUTF(highScoreNames[i]);
			}
			out.writeByte(unlockedLevels);
			out.writeBoolean(musicOn);
			out.writeBoolean(soundOn);
			out.writeByte(gameMode);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(RECORD_NAME, true);
			try {
				// Overwrites record 1 once it exists, so the store never holds a second record.
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/** Called on Exit. */
	public static void shutdown() {
		save();
	}

	/** Called when the ending is left. */
	public static void endGame() {
		save();
	}
//}#-- Saved record
}
