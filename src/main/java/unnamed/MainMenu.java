/*
 * Runs the game's front end as a byte state machine: intro splash (0 and 6), title (1), scrolling
 * menu (2), high-score table (3), help and about text (4, 5), name entry (7), level previews (8,
 * 9), game start (10) and a one-step loading hop (100). Each update() calls handleInput() for key
 * presses, then advances that state's animation, then bumps tick. paint() draws from the same
 * state and fields and then clears needsRedraw. loadResources() must run before use and release()
 * drops what it loaded. onEnter() switches to name entry when the last score beats a stored one.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends Screen {
	
	/**
	 * State that case 100 moves to on the update after it sets App.loading, so one paint shows the
	 * loading screen before the work of that state runs.
	 */
	public byte nextState;
	
	// Fields
	public byte state = 0;
	/**
	 * Set by GameScreen on leaving play: 1 when the game can be continued, else 0.
	 */
	public byte mode;
	/**
	 * Menu sprite sheet; the frame fields below are looked up from it once in loadResources.
	 */
	public Sprite sprites = new Sprite();
	private byte headerFrame;
	
//{#-- Menu System
	public String[] menuText;
	/**
	 * Absolute menuText index of the highlighted entry, kept within firstIndex to firstIndex +
	 * itemCount - 1.
	 */
	public byte selection = 0;
	/**
	 * Animated scroll offset in pixels; update moves it 3 at a time toward scrollPos, and menu
	 * input is only taken once the two are equal.
	 */
	public int scrollTarget;
	public int scrollPos;
	/**
	 * First menuText index and entry count of the list shown: 0 and 8 for the main menu, 9 and 5
	 * for options.
	 */
	public byte firstIndex;
	public byte itemCount;
//}#-- Menu System

//{#-- Name Input
	public byte[] nameChars;
	/**
	 * Index into nameChars shown at the cursor; it carries over when the cursor advances, so each
	 * new letter starts on the previous one.
	 */
	public int charIndex;
	/**
	 * One nameChars index per letter of the three-letter name.
	 */
	public byte[] nameIndexes;
	public byte cursor;
	/**
	 * Updates left before another left/right step; set to 5 after each step and zeroed by
	 * handleKey so a fresh press moves at once.
	 */
	public byte moveCooldown;
//}#-- Name Input

	public Sprite previewSprite;
	public Image previewImage;
	public byte previewFrame;
	/**
	 * Top of the 200-pixel preview; centred on tall screens, and on short ones scrolled between 0
	 * and height - 200.
	 */
	public short previewY;
	
	/**
	 * When true, paint clears the whole screen and redraws the header; otherwise states 2 and 3
	 * repaint only below y = 65.
	 */
	public boolean needsRedraw;
	
//{#-- Animation Values
	public int tick;
	public int decorFrame;
	public int arrowFrame;
	public int arrowLeftX;
	public int arrowRightX;
	public int targetLeft;
	public int targetRight;
	/**
	 * Starts above the screen and falls under logoVelocity until it bounces at y = 2.
	 */
	public byte logoY = -100;
	public byte logoVelocity = 0;
	public byte titleFrame;
	public int textScroll;
	public int textVelocity;
//}#-- Animation Values

	public MainMenu() {}

//{#-- Force Title
	public final boolean onEnter() {
		System.gc();
		tick = 0;
	//{#-- Reset info
		setMenuRange(0, 8, selection);
	//}#-- Reset info
		GameHost.instance.keyStates = 0;
		
	//{#-- Enter name input on a new high score
		if (App.lastScore != 0) {
			// Finds the first rank whose score lastScore beats; break leaves highScoreRank there.
			// With no such rank the loop ends at highScores.length and the state is left
			// unchanged.
			for (App.highScoreRank = 0; App.highScoreRank < App.highScores.length; ++App.highScoreRank) {
				if (App.lastScore > App.highScores[App.highScoreRank]) {
					moveCooldown = 0;
					cursor = 0;
					charIndex = 0;
					state = 7;
					break;
				}
			}
		}
	//}#-- Enter name input on a new high score
		
		App.playMusic("/title", 1);
		needsRedraw = true;
		App.loading = false;
		return true;
	}
//}#-- Force Title

	public final void onExit() {}

//{#-- Loading
	public final void loadResources() {
		super.loadResources();
		
		try {
			System.gc();
			sprites.load("/menu.s");
		} catch (Exception e) {}
		// Frame ids are resolved once here; paint draws decorFrame + 1 and arrowFrame + 1 as the
		// paired bottom and right images.
		titleFrame = (byte)sprites.frameId(100);
		headerFrame = (byte)sprites.frameId(2);
		decorFrame = sprites.frameId(21);
		arrowFrame = sprites.frameId(11);
		
		menuText = App.loadText("/menu.txt", null, 0);
		
		// Characters the name entry cycles through, one byte per character.
		nameChars = GameHost.instance.loadBytes("/chname");
		nameIndexes = new byte[3];
	}

	public final void release() {
		super.release();
		
		sprites.release();
		
		// Nulls each entry so the strings can be collected along with the array.
		for (int i = 0; i < menuText.length; ++i) {
			menuText[i] = null;
		}
		menuText = null;
		
		nameChars = null;
		nameIndexes = null;
	}
//}#-- Loading

	public final void onShow(boolean active) {
		if (active) {
			App.playMusic("/title", 1);
			needsRedraw = true;
		} else {
			App.stopMusic();
		}
		// The host is paused whenever this screen is hidden.
		GameHost.instance.paused = !active;
	}

	public final void handleKey(int key) {
		switch (state) {
		case 7:
			// In name entry, the left/right bits clear the cooldown so the next update steps
			// without waiting.
			if ((GameHost.instance.keyStates & 0xc0c) != 0) {
				moveCooldown = 0;
			}
			break;
		}
	}
	
//{#-- State Handler
	private void handleInput() {
		switch (state) {
		case 1: { // title screen
			// Any key leaves the title; keys are cleared so the same press does not also pick a
			// menu entry.
			if (GameHost.instance.keyStates != 0) {
				GameHost.instance.keyStates = 0;
				state = 2;
				needsRedraw = true;
				return;
			}
			break;
		}
		case 2: { // main menu
			// Selections are ignored while the list is still scrolling.
			if (scrollPos == scrollTarget) {
				if ((GameHost.instance.keyStates & 0x3010) != 0) {
					switch (selection) {
//{#-- Menu Selection
					case 1:
						// With a game to continue, entry 1 starts it straight away via the loading
						// hop.
						if (App.gameScreen.restoring) {
							state = 100;
							nextState = 10;
							break;
						}
						// falls through to the level preview
					case 0:
					case 4:
						// Centres the preview: a height of 240 gives (240 - 200) >> 1 = 20.
						if (200 > GameHost.instance.getHeight()) {
							previewY = 0;
						} else {
							previewY = (short)(GameHost.instance.getHeight() - 200 >> 1);
						}
						if (selection == 0) {
							// Entry 0 opens on the newest unlocked level, or on the first one once
							// 30 or more are unlocked.
							previewFrame = App.unlockedLevels < 30 ? App.unlockedLevels : 0;
						} else {
							previewFrame = 0;
						}
						previewSprite = new Sprite();
						previewImage = null;
						// Entry 4 opens a view-only preview (8); entries 0 and 1 open one that can
						// start play (9).
						state = selection == 4 ? (byte) 8 : (byte) 9;
						break;
					case 2:
						// Swaps the list to the option entries 9 to 13; entry 13 swaps back with
						// entry 2 selected.
						setMenuRange(9, 5, 9);
						break;
					case 3:
						state = 3;
						break;
					case 5:
						System.gc();
						// Help text is wrapped to width - 5 and starts at the top; the about text
						// below starts one screen lower so it scrolls up into view.
						App.setText(App.loadText("/help.txt", App.font, GameHost.instance.getWidth() - 5),
								GameHost.instance.getWidth(), GameHost.instance.getHeight());
						GameHost.instance.keyStates = 0;
						textVelocity = 0;
						textScroll = 0;
						needsRedraw = true;
						state = 4;
						break;
					case 6:
						System.gc();
						App.setText(App.loadText("/about.txt", App.font, GameHost.instance.getWidth() - 5),
								GameHost.instance.getWidth(), GameHost.instance.getHeight());
						GameHost.instance.keyStates = 0;
						textScroll = GameHost.instance.getHeight();
						needsRedraw = true;
						state = 5;
						break;
//{#-- Options
					case 9:
						App.musicOn = !App.musicOn;
						if (App.musicOn) {
							App.playMusic("/title", 1);
						} else {
							App.stopMusic();
						}
						break;
					case 10:
						GameHost.instance.keyStates = 0;
						App.soundOn = !App.soundOn;
						break;
					case 11:
						// Cycles 0, 1, 2, matching the labels menuText[17..19] shown in paint.
						App.gameMode = (byte)((App.gameMode + 1) % 3);
						break;
					case 12:
						App.unlockedLevels = 0;
						break;
					case 13:
						setMenuRange(0, 8, 2);
						break;
//}#-- Options
					case 7:
						App.stopMusic();
						App.shutdown();
						GameHost.instance.quit(true);
						break;
//}#-- Menu Selection
					default:
						break;
					}
					// Clears keys after any selection so the press is not handled twice.
					GameHost.instance.keyStates = 0;
					return;
				}
			}
			break;
		}
		case 3:
		case 4:
		case 5: { // high scores, help, about
			// 0x7010 covers the 0x3010 select bits plus 0x4000; highScoreRank = -1 stops the new
			// entry blinking next time.
			if ((GameHost.instance.keyStates & 0x7010) != 0) {
				GameHost.instance.keyStates = 0;
				needsRedraw = true;
				App.highScoreRank = -1;
				App.closeTextScreen();
				state = 2;
				return;
			}
			break;
		}
		case 7: { // name input
			if ((GameHost.instance.keyStates & 0x3010) != 0) {
				GameHost.instance.keyStates = 0;
				if (cursor < 2) {
					// Moves to the next letter; the new slot takes the current charIndex.
					nameIndexes[++cursor] = (byte)charIndex;
				} else {
					// Shifts lower scores down one place, dropping the last; with three slots and
					// rank 1, slot 1 is copied to 2, then slot 1 gets the new score and name.
					for (int i = App.highScores.length - 1; i > App.highScoreRank; --i) {
						App.highScores[i] = App.highScores[i - 1];
						App.highScoreNames[i] = App.highScoreNames[i - 1];
					}
					App.highScores[App.highScoreRank] = App.lastScore;
					App.highScoreNames[App.highScoreRank] = "" + (char)nameChars[nameIndexes[0]]
							+ (char)nameChars[nameIndexes[1]]
							+ (char)nameChars[nameIndexes[2]];
					needsRedraw = true;
					state = 3;
				}
				return;
			} else if ((GameHost.instance.keyStates & 0x4000) != 0) {
				GameHost.instance.keyStates = 0;
				if (cursor > 0) {
					// Clears the current letter and steps back, restoring charIndex to that
					// letter's character.
					nameIndexes[cursor--] = 0;
					charIndex = nameIndexes[cursor];
					return;
				}
			}
			break;
		}
		case 8:
		case 9: { // level preview
			// Previews run from 0 to min(29, unlockedLevels), so the one past the last unlocked
			// level is included and shown as a still image.
			byte previewMax = (byte)Math.min(29, App.unlockedLevels);
			if ((GameHost.instance.keyStates & 0x404) != 0) {
				// One sprite sheet holds a world of six stages; crossing a multiple of 6 releases
				// it so paint loads the next world's sheet. Going back it is checked before the
				// step, going forward after.
				if (App.unlockedLevels > 5 && previewFrame % 6 == 0) {
					previewSprite.release();
				}
				if (--previewFrame < 0) previewFrame = previewMax;
				if (previewFrame < App.unlockedLevels) {
					previewImage = null;
				} else {
					previewSprite.release();
				}
				GameHost.instance.keyStates = 0;
			} else if ((GameHost.instance.keyStates & 0x808) != 0) {
				if (++previewFrame > previewMax) previewFrame = 0;
				if (App.unlockedLevels > 5 && previewFrame % 6 == 0) {
					previewSprite.release();
				}
				if (previewFrame < App.unlockedLevels) {
					previewImage = null;
				} else {
					previewSprite.release();
				}
				GameHost.instance.keyStates = 0;
			} else if ((GameHost.instance.keyStates & 0x7010) != 0) {
				if (previewSprite != null) {
					previewSprite.release();
					previewSprite = null;
				}
				previewImage = null;
				needsRedraw = true;
				
				// Only preview 9 with a select key starts play: frame 13 gives stage 13 / 6 + 1 =
				// 3 and step 13 % 6 + 1 = 2. Any other exit returns to the menu.
				if (state == 9 && (GameHost.instance.keyStates & 0x3010) != 0) {
					App.gameScreen.stage = (byte)(previewFrame / 6 + 1);
					App.gameScreen.stageStep = (byte)(previewFrame % 6 + 1);
					App.gameScreen.restoring = false;
					state = 100;
					nextState = 10;
				} else {
					state = 2;
				}
				GameHost.instance.keyStates = 0;
			}
			break;
		}
		case 10: { // start the game
			// Reset first so leaving the game lands back on the menu.
			state = 2;
			GameHost.instance.setScreen(App.gameScreen);
			break;
		}
		case 100: { // show the loading screen, then go on
			// paint shows the loading screen until onEnter clears App.loading again.
			App.loading = true;
			state = nextState;
			return;
		}
		default:
			break;
		}
	}
	
	private void setMenuRange(int first, int count, int select) {
		firstIndex = (byte)first;
		itemCount = (byte)count;
		selection = (byte)select;
		// Both scroll values are set equal so the jump does not animate; a font height of 12 and
		// select 2 give 2 * 12 + 6 = 30.
		scrollPos = scrollTarget = select * App.font.height + (App.font.height >> 1);
	}
//}#-- State Handler
	
	private static void drawText(Graphics g, String str, int x, int y, Font f) {
		// Each glyph is offset by App.randomInt(2) on both axes, and the offsets change each
		// paint, so the settled selection shakes.
		g.setColor(0xFFFF00);
		g.setFont(f.systemFont);
		for (int i = 0, len = str.length(); i < len; ++i) {
			char c = str.charAt(i);
			g.drawChar(c, x + App.randomInt(2), y + App.randomInt(2), 0);
			x += f.charWidth(c);
		}
	}

	public final void paint(Graphics g) {
		// The loading screen replaces every other view.
		if (App.loading) {
			App.drawLoading(g);
			return;
		}
		
		int SCR_CX = GameHost.instance.getWidth();
		int SCR_CY = GameHost.instance.getHeight();
		int fontHeight = App.font.height;
		// Resets the clip, since the menu narrows it.
		g.setClip(0, 0, SCR_CX, SCR_CY);
		
		switch (state) {
		case 1: {
		//{#-- Title Decoration
			g.setColor(0x352F81);
			g.fillRect(0, 0, SCR_CX, SCR_CY);
			
			sprites.draw(g, titleFrame, SCR_CX >> 1, Math.max(160, SCR_CY), 0);
			sprites.draw(g, headerFrame, SCR_CX >> 1, logoY, 0);
			
			// Blinks the prompt, visible 15 of every 32 ticks.
			if ((tick & 0x1f) < 15) {
				App.font.drawString(g, App.texts[7],
						SCR_CX >> 1, SCR_CY - fontHeight - 2,
						Graphics.HCENTER);
			}
		//}#-- Title Decoration
			break;
		}
		case 6:
		//{#-- Intro
			drawIntro(g);
		//}#-- Intro
			break;
		case 2:
		case 3: {
			g.setColor(0x352F81);
			if (needsRedraw) {
				g.fillRect(0, 0, SCR_CX, SCR_CY);
			} else {
				g.fillRect(0, 65, SCR_CX, SCR_CY - 65);
			}
			
		//{#-- Header
			if (needsRedraw) {
				sprites.draw(g, headerFrame, SCR_CX >> 1, 2, 0);
			}
		//}#-- Header
			
			if (state == 2) {
			//{#-- Menu
				int menuH = SCR_CY - 65 - 3;
				if (menuH > fontHeight * 5) {
					menuH = fontHeight * 5;
				}
				int menuCY = (65 + SCR_CY) >> 1;
				g.setClip(0, menuCY - (menuH >> 1), SCR_CX, menuH);
			//{#-- Item Drawing
				int offset = (scrollTarget - ((fontHeight << 1) + (fontHeight >> 1))) / fontHeight - 1;
				int menuY = menuCY - scrollTarget + offset * fontHeight;
				
				for (int i = 0; i <= 6; ++i) {
				//{#-- Determine menu item to draw
					int entry = (offset - firstIndex + i) % itemCount;
					if (entry < 0) {
						entry += itemCount;
					}
					entry += firstIndex;
				//}#-- Determine menu item to draw
					
				//{#-- Get draw text
					String str = menuText[entry];
					switch (entry) {
					case 9:
						// Option labels get the on or off suffix menuText[15] or [16].
						str += (App.musicOn ?
								menuText[15] :
									menuText[16]);
						break;
					case 10:
						str += (App.soundOn ?
								menuText[15] :
									menuText[16]);
						break;
					case 11:
						str += menuText[17 + App.gameMode];
						break;
					}
				//}#-- Get draw text
					
				//{#-- Draw text
					int textW = App.font.stringWidth(str);
					// Subtraction binds before >>, so this is (SCR_CX - textW) >> 1, which centres
					// the text.
					int x = SCR_CX - textW >> 1;
					if (entry == selection && scrollPos == scrollTarget) {
						drawText(g, str, x, menuY, App.font);
					} else {
						App.font.drawString(g, str, x, menuY, 0);
					}
					
				//{#-- Selection
					if (entry == selection) {
						// The arrows aim 5 pixels outside the selected text; after a full redraw
						// they jump there instead of sliding.
						targetLeft = x - 5;
						targetRight = x + textW + 5;
						
						if (needsRedraw) {
							arrowLeftX = targetLeft;
							arrowRightX = targetRight;
						}
					}
				//}#-- Selection
			
				//}#-- Draw text
					menuY += fontHeight;
				}
			//}#-- Item Drawing
				
			//{#-- Decoration
				for (int col = 0; col < SCR_CX; col += 132) {
					sprites.draw(g,
							decorFrame,
							col, menuCY - (menuH >> 1),
							0);
					sprites.draw(g,
							decorFrame + 1,
							col, menuCY + (menuH >> 1),
							0);
				}
			//}#-- Decoration
				
			//{#-- Override selection x
				arrowLeftX = App.approach(arrowLeftX,
						targetLeft, 4);
				arrowRightX = App.approach(arrowRightX,
						targetRight, 4);
			//}#-- Override selection x
				
			//{#-- selection
				int leftX = arrowLeftX;
				int rightX = arrowRightX;
				// Once the arrows arrive they pulse outward by tick & 3 pixels.
				if (arrowLeftX == targetLeft) {
					leftX -= tick & 3;
					rightX += tick & 3;
				}
				sprites.draw(g, arrowFrame, leftX, menuCY, 0);
				sprites.draw(g, arrowFrame + 1, rightX, menuCY, 0);
			//}#-- selection
			//}#-- Menu
			}
		//{#-- High Score Table
			if (state == 3) {
				App.font.drawString(g, App.texts[14], SCR_CX >> 1, 70, Graphics.HCENTER);
				int ty = 70 + (fontHeight + 3);
				for (int i = 0; i < 3; ++i) {
					// The newly entered score's row blinks on the same 15-of-32 rhythm as the
					// title prompt.
					if (i != App.highScoreRank || (tick & 0x1f) < 15) {
						App.font.drawString(g, App.highScoreNames[i], 30, ty, 0);
						App.font.drawString(g, " " + App.highScores[i], SCR_CX - 30, ty, Graphics.RIGHT);
					}
					ty += fontHeight + 2;
				}
			}
		//}#-- High Score Table
			break;
		}
		case 4:
		case 5: {
		//{#-- Text screen
			App.drawText(g, 0, 0, textScroll, 0x352F81);
			for (int col = 0; col < SCR_CX; col += 132) {
				sprites.draw(g, decorFrame, col, 0, 0);
				if (state == 4) {
					sprites.draw(g, decorFrame + 1, col, SCR_CY - 1, 0);
				}
			}
			if (state == 5) {
				sprites.draw(g, titleFrame, SCR_CX >> 1, SCR_CY + 40, 0);
			}
		//}#-- Text screen
			break;
		}
		case 8:
		case 9: {
		//{#-- Level preview
			g.setColor(0x352F81);
			g.fillRect(0, 0, SCR_CX, SCR_CY);
			
			int world = previewFrame / 6 + 1;
			int stage = previewFrame % 6 + 1;
			
			if (previewFrame < App.unlockedLevels) {
				// The world's sprite is loaded on demand when it has no frames.
				if (previewSprite.frames == null) {
					try {
						System.gc();
						previewSprite.load("/t" + world + ".s");
					} catch (IOException e) {}
				}
				// Draws frames 0 to frames.length - stage at one spot, so later stages draw fewer
				// layers: with 7 frames, stage 1 draws all 7 and stage 6 draws 2.
				for (int i = 0, cnt = previewSprite.frames.length - stage; i <= cnt; ++i) {
					previewSprite.draw(g, i, SCR_CX - 132 >> 1, previewY, 0);
				}
			} else {
				if (previewImage == null) {
					try {
						System.gc();
						// The level past the unlocked range shows the world's still image instead.
						previewImage = previewSprite.loadImage("/" + world + "b.i", "/" + world + "b.1");
					} catch (IOException e) {}
				}
				if (previewImage != null) {
					g.drawImage(previewImage, SCR_CX - 132 >> 1, previewY, 0);
				}
			}
			
			if (state == 9) {
				App.font.drawString(g, App.texts[15], SCR_CX >> 1, 5, Graphics.HCENTER);
			}
			App.font.drawString(g,
					"< " + App.texts[
					(state == 9) ? 0 : 11]
					+ world + "-" + stage + " >",
					SCR_CX >> 1, SCR_CY - 5,
					Graphics.BOTTOM | Graphics.HCENTER);
		//}#-- Level preview
			break;
		}
		case 7: {
			g.setColor(0x352F81);
			g.fillRect(0, 0, SCR_CX, SCR_CY);
			
		//{#-- Header
			sprites.draw(g, headerFrame, SCR_CX >> 1, 2, 0);
		//}#-- Header
			
			App.font.drawString(g, App.texts[10], SCR_CX >> 1, SCR_CY - 5, Graphics.HCENTER | Graphics.BOTTOM);
			
			int charW = App.font.charWidth('W');
			// Centres three slots using the width of 'W'.
			int charX = SCR_CX - (3 * charW) >> 1;
			for (int i = 0; i < 3; ++i) {
				// Confirmed letters always show; the current one blinks 3 of 8 ticks but stays lit
				// while left or right is held.
				if (i < cursor || (i == cursor && ((GameHost.instance.keyStates & 0xc0c) != 0
						|| (tick & 7) < 3))) {
					App.font.drawChar(g, (char)nameChars[nameIndexes[i]], charX, 75, 0);
				}
				App.font.drawChar(g, '_', charX, 77, 0);
				charX += charW;
			}
			break;
		}
		default:
			break;
		}
		needsRedraw = false;
	}

	public final void update() {
		// Input is handled before the state's animation, so a state changed here already gets its
		// first step this update.
		handleInput();
	//{#-- State Logic
		switch (state) {
//{#-- Intro
		case 0: {
			loadIntro();
			state = 6;
			break;
		}
		case 6: {
			// Keys are cleared so the press that skipped the intro does not also leave the title.
			if (stepIntro()) {
				releaseIntro();
				GameHost.instance.keyStates = 0;
				state = 1;
			}
			break;
		}
//}#-- Intro
		case 1: {
			// logo drops in and bounces
			logoVelocity++;
			logoY += logoVelocity;
			if (logoY > 2) {
				logoY = 2;
				// Each bounce keeps two thirds of the speed, so 12 becomes -8; small speeds round
				// to 0 and the logo comes to rest.
				logoVelocity = (byte)(-logoVelocity * 2 / 3);
			}
			break;
		}
		case 2: {
			// scrollTarget chases scrollPos; a move shifts scrollPos by one line and wraps
			// selection within the shown range.
			scrollTarget = App.approach(scrollTarget, scrollPos, 3);
			if (scrollPos == scrollTarget) {
				if ((GameHost.instance.keyStates & 0x101) != 0) {
					--selection;
					if (selection < firstIndex) {
						selection = (byte)(firstIndex + itemCount - 1);
					}
					scrollPos -= App.font.height;
				} else if ((GameHost.instance.keyStates & 0x202) != 0) {
					++selection;
					if (selection >= firstIndex + itemCount) {
						selection = firstIndex;
					}
					scrollPos += App.font.height;
				}
			}
			break;
		}
		case 7: {
			if (moveCooldown > 0) --moveCooldown;
			if (moveCooldown == 0) {
				if ((GameHost.instance.keyStates & 0x404) != 0) {
					// Wraps around the character set in both directions.
					if (--charIndex < 0) charIndex = nameChars.length - 1;
					nameIndexes[cursor] = (byte)charIndex;
					moveCooldown = 5;
				} else if ((GameHost.instance.keyStates & 0x808) != 0) {
					if (++charIndex >= nameChars.length) charIndex = 0;
					nameIndexes[cursor] = (byte)charIndex;
					moveCooldown = 5;
				}
			}
			break;
		}
		case 8:
		case 9: {
			// screens shorter than the preview can scroll it
			if (200 > GameHost.instance.getHeight()) {
				if ((GameHost.instance.keyStates & 0x101) != 0) {
					previewY = (short)App.approach(previewY, 0, 3);
				} else if ((GameHost.instance.keyStates & 0x202) != 0) {
					previewY = (short)App.approach(previewY, GameHost.instance.getHeight() - 200, 3);
				}
			}
			break;
		}
		case 4: {
			// Keys build speed up to ±3; with none held it decays by one step toward 0. The clamp
			// keeps scrolling between 0 and -(h - screen height), pinned at 0 when the text fits.
			if ((GameHost.instance.keyStates & 0x202) != 0
					&& textVelocity > -3) {
				--textVelocity;
			} else if (((GameHost.instance.keyStates & 0x101) != 0)
					&& textVelocity < 3) {
				++textVelocity;
			} else {
				textVelocity -= App.sign(textVelocity);
			}
			textScroll += textVelocity;
			int h = App.textLines * App.font.height;
			textScroll = App.clamp(textScroll,
					h <= GameHost.instance.getHeight() ? 0 : -(h - GameHost.instance.getHeight()),
					0);
			break;
		}
		case 5: {
			// Scrolls up one pixel per update until only the last four lines remain.
			if (textScroll > -(App.textLines - 4) * App.font.height) {
				--textScroll;
			}
			break;
		}
		default:
			break;
		}
	//}#-- State Logic
		++tick;
	}

// States
//{#-- Intro
private void loadIntro() {
	// Loads the background and one hand image drawn twice; the hands start 100 and 150 pixels
	// above their rest so they land at different times.
	try {
		introBackground = Image.createImage("/m.png");
		introHand = Image.createImage("/p.png");
	} catch (Exception e) {}
	introLeftY = -100;
	introLeftVelocity = 0;
	introRightY = -150;
	introRightVelocity = 0;
	// Two seconds in ticks; fps is the frame time in ms, so 20 gives 2*50 = 100.
	introTimer = (int)(2L * (1000L / GameHost.instance.fps));
}

/**
 * Drops the intro images once the intro ends.
 */
private void releaseIntro() {
	introHand = null;
	introBackground = null;
}

//{#-- Animation Values
public Image introBackground;
public int introTimer;
public Image introHand;
public int introLeftY;
public int introLeftVelocity;
public int introRightY;
public int introRightVelocity;
//}#-- Animation Values

private boolean stepIntro() {
	// Both hands fall with speed capped at 9 and bounce at y = 8 with three quarters of it: 9
	// becomes -27 / 4 = -6. The timer only runs while both rest, and any key ends the intro at
	// once.
	if (++introLeftVelocity > 9) {
		introLeftVelocity = 9;
	}
	introLeftY += introLeftVelocity;
	if (introLeftY > 8) {
		introLeftY = 8;
		introLeftVelocity = (-introLeftVelocity * 3) / 4;
	}
	
	if (++introRightVelocity > 9) {
		introRightVelocity = 9;
	}
	introRightY += introRightVelocity;
	if (introRightY > 8) {
		introRightY = 8;
		introRightVelocity = (-introRightVelocity * 3) / 4;
	}
	
	if (introLeftY == 8 && introLeftVelocity == 0
			&& introRightY == 8 && introRightVelocity == 0) {
		--introTimer;
	}
	return introTimer == 0 || GameHost.instance.keyStates != 0;
}

/**
 * Centres the background on an orange fill; the hands are drawn at fixed offsets of 73 and 97
 * pixels from its left edge.
 */
private void drawIntro(Graphics g) {
	int SCR_CX = GameHost.instance.getWidth();
	int SCR_CY = GameHost.instance.getHeight();
	int bgX = SCR_CX - introBackground.getWidth() >> 1;
	int bgY = SCR_CY - introBackground.getHeight() >> 1;
	g.setColor(0xFF6600);
	g.fillRect(0, 0, SCR_CX, SCR_CY);
	
	g.drawImage(introBackground, bgX, bgY, 0);
	g.drawImage(introHand, bgX + 73, bgY + introLeftY, 0);
	g.drawImage(introHand, bgX + 97, bgY + introRightY, 0);
}
//}#-- Intro

}
