/*
 * Runs a 240 by 320 mobile game's whole life cycle from one update thread, started at the end of
 * the constructor. That thread shows splash images, then runs one loading step per frame to build
 * menus and items. After that, each frame consumes the key latched by keyPressed/keyReleased,
 * updates menu state, repaints and ticks the GameEngine. Static MenuScroller and ScrollPage
 * objects form a menu tree walked through currentScreen and parent links: mode 0 shows these
 * menus, while mode 1 hands keys and drawing to the engine. Settings, engine progress and two
 * ten-row score tables share one RMS record, written by saveProgress and read back by loadProgress
 * in the same field order. Music uses a single static MIDI Player.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every clip, centre point and offset in this class is computed from fixed 240 by 320 constants
 * rather than from getWidth or getHeight.
 */
public final class GameCanvas extends FullCanvas {
	/**
	 * Y position paint uses for the pause screens and for the sending-page dots; no code in this
	 * class assigns it, so it stays 0 unless set elsewhere.
	 */
	public static int menuBaseY;
	/**
	 * Spacing passed unchanged to every ScrollPage built in loadStep.
	 */
	public static int itemSpacing;

	/**
	 * Cleared by tickWhenHidden, so the first key after the canvas is shown again restarts music
	 * in handleKeyDown.
	 */
	public boolean musicResumed = true;

	public Thread updateThread = null;

	public static CoJGameMIDlet midlet;

	public static GameCanvas instance;
	/**
	 * fontStyle is passed to every MenuScroller; paint only draws menus while screenState is 0;
	 * mode 0 means menus and mode 1 means the engine owns input and drawing.
	 */
	public static int fontStyle = 0;
	public static int screenState = 0;
	public static int mode = 0;
	/**
	 * Images read from the "/m" resource: index 3's height bounds menu scrolling and index 4 is
	 * the arrow drawn by drawSideArrows.
	 */
	public static Image[] uiImages;

	/**
	 * Its first frame sequence is spread over the loading steps by drawLoadingProgress.
	 */
	public SpriteAnimation loadingAnimation;
	/**
	 * introPlaying stays true until every loading step has run; introActive stays true while
	 * splash images are still being shown.
	 */
	public boolean introPlaying = true;
	public boolean introActive = true;
	/**
	 * Counts loading steps; it only starts advancing once introActive is false.
	 */
	public int introStep = 0;
	public int introImageIndex = 0;
	/**
	 * Time of the last splash change; a new image is shown every 1500 ms.
	 */
	public long lastIntroTick = 0L;
	public static Image introImages[];
	public int introImageCount = 0;
	
	/**
	 * Grows by one dot per frame while sendingPage is shown, and restarts after reaching five
	 * dots.
	 */
	public String loadingDots = "";

	/**
	 * Index of the chosen language, persisted by saveProgress; -1 means none chosen yet.
	 */
	public static int chosenLanguage = -1;

	/**
	 * While any of these dialogs is open, translateKeyCode leaves direction keys untranslated and
	 * keyPressed copies the key into pendingKey for the text input.
	 */
	public static boolean playerNameOpen = false, nameInputOpen = false, textBoxOpen = false;
	/**
	 * -100 means no key; it is set on press while a dialog is open and reset to -100 on release,
	 * so updateState repeats a held key every frame.
	 */
	public int pendingKey = -100;
	public TextInput nameInput;
	public WrappedTextBox textBox;
	public static String versionText;
	public GameEngine game;
	/**
	 * Counts paints while the cheat notice blinks; the blink ends when it reaches 10.
	 */
	public int frameCounter = 0;
	/**
	 * cheatActivated flips each time the code is typed and selects text 111 or 112 for the notice;
	 * showingBlink makes paint show that notice.
	 */
	public boolean cheatMode = false,
			showingBlink = false,
			cheatActivated = false;
	/**
	 * Holds at most the last six recorded key characters, compared against the cheat code on every
	 * press.
	 */
	public StringBuffer keyBuffer = new StringBuffer();

	/**
	 * The update loop runs until running is false; hidePending lets tickWhenHidden run once per
	 * hide.
	 */
	public boolean running = true,
			hidePending;
	
	/**
	 * The first key of a frame is latched here; further presses are ignored until handleKeyDown
	 * clears keyPressedFlag.
	 */
	public int lastKeyCode = 0;
	public boolean keyPressedFlag = false;
	public boolean keyReleasedFlag = false;
	/**
	 * One bit per key, set by updateKeyMask during play.
	 */
	public int heldKeyMask = 0;
	public static SpriteAnimation menuAnimation;
	/**
	 * Images read from the "/b" resource: drawBackground centres index 0, and indexes 1 to 3 are
	 * border pieces drawn flipped and rotated.
	 */
	public Image[] frameImages;
	/**
	 * Keeps the chosen difficulty while replaceSavePage asks whether to drop the existing save.
	 */
	public boolean hardChosen = false;
	/**
	 * Set at loading step 3 to y 96 and x just right of the left border image.
	 */
	public int menuItemY = 0;
	public int menuItemX = 0;
	/**
	 * Current frame of the menu animation, wrapped by drawMenuAnimation.
	 */
	public static int animFrame = 0;

	/**
	 * Hard-mode table: ten name buffers and ten scores, index 0 drawn as rank 1.
	 */
	public StringBuffer[] hardScoreNames;
	public int[] hardScoreValues;
	
	/**
	 * Normal-mode table with the same ten-row layout as the hard one.
	 */
	public StringBuffer[] scoreNames;
	public int[] scoreValues;
	
	/**
	 * Reused for each row's zero-padded score text in drawScoreTable.
	 */
	public StringBuffer scoreBuffer = new StringBuffer();
	/**
	 * 0 shows the normal table and 1 the hard table; left and right on the score screen flip it.
	 */
	public byte shownTable;
	public static MenuScroller currentScreen;
	
	/**
	 * All of these are built at loading step introImageCount + 3; parent links passed there drive
	 * back navigation.
	 */
	public static MenuScroller mainMenu, newGameMenu, optionsMenu, helpMenu, highScoresScreen, pauseMenu, pauseOptionsMenu;
	public static MenuScroller difficultyMenu;
	public static ScrollPage soundPage, exitPage, leaveGamePage, replaceSavePage, sendScorePage, sendingPage,
			scoreSentPage, sendFailedPage, quitPage, aboutPage, controlsPage, rulesPage, resetScoresPage;

	/**
	 * Created at loading step introImageCount + 6; code comparing currentScreen items against them
	 * only runs after that step.
	 */
	public static OptionItem resumeItem, pauseExitItem, pauseVibrationItem, pauseHelpItem, mainMenuItem, continueItem,
			newGameItem, optionsItem, pauseOptionsItem, helpItem, resetScoresItem, pauseResetScoresItem, highScoresItem,
			aboutItem, exitItem, volumeItem, pauseVolumeItem, languageItem,
			controlsItem, rulesItem, playItem, levelTwoItem, normalItem, hardItem,
			vibrationItem, playerNameItem, pausePlayerNameItem;
	public static MenuScroller languageMenu;
	public static OptionItem[] languageItems;

	public String playerName;
	public static Random random = new Random();
	/**
	 * The single music player; playMusic always stops the previous one first.
	 */
	public static Player music = null;
	public HttpRequestThread scoreUploader;
	private Thread uploadThread;
	public String rankingReply;
	/**
	 * Written by setRankingReply on the upload thread and polled by updateState on the update
	 * thread.
	 */
	public boolean replyReady;
	
	/**
	 * Fields and images are set up before the update thread starts as the last statement, so the
	 * thread never sees them unset.
	 */
	public GameCanvas(CoJGameMIDlet midlet) {
		scoreBuffer = new StringBuffer();
		shownTable = 0;
		playerName = "RAY";
		replyReady = false;
		scoreNames = new StringBuffer[10];
		hardScoreNames = new StringBuffer[10];

		// Each buffer is allocated once here; loading and resetting clear and refill these same
		// buffers instead of replacing them.
		for (int i = 0; i < 10; i++) { scoreNames[i] = new StringBuffer(); hardScoreNames[i] = new StringBuffer(); }
		scoreValues = new int[10]; hardScoreValues = new int[10];
		game = new GameEngine(midlet);

		setFullScreenMode(true);
		// If the MIDlet-Version property is missing, StringBuffer.append adds the text null in its
		// place.
		versionText = 
				new StringBuffer()
				.append(" ")
				.append(':')
				.append(" ")
				.append(midlet.getAppProperty("MIDlet-Version"))
				.append(" ")
				.toString();
			
		// Set before loadStep runs, since GameData and SpriteAnimation calls there take the
		// MIDlet.
		GameCanvas.midlet = midlet;

		instance = this;
		loadIntroImages();
		// The true flag makes loadImages call showProgress after each image, which repaints.
		uiImages = loadImages("/m", true);
		loadingAnimation = new SpriteAnimation(GameCanvas.midlet, "loading.ani", "loading.bgs", null, true, 240, 320);
		screenState = 0;
		playerNameOpen = false;
		textBoxOpen = false;
		nameInputOpen = false;

		updateThread = new Thread() {
			// Holds the start time of the current frame, and for a moment holds how long the
			// previous frame took.
			private long startTime;
			
			public final void run() {
				// Starting 100 ms in the past makes the first frame's elapsed time at least 100
				// ms, so it sleeps only the 1 ms minimum.
				startTime = System.currentTimeMillis() - 100L;
				hidePending = true;
				lastIntroTick = System.currentTimeMillis();

				while (running) {
					// Being hidden is detected by polling isShown; hideNotify does nothing.
					if (!isShown()) {
						if (hidePending) tickWhenHidden();
						try { Thread.sleep(500L); } catch (InterruptedException e) {}
					} else {
						// How long the previous frame's work took.
						startTime = System.currentTimeMillis() - startTime;

						// Menus are paced at about 100 ms per frame, for example 70 ms of sleep
						// after a 30 ms frame; in play only a paused game sleeps, otherwise frames
						// run back to back.
						if (mode != 1) {
							try {
								Thread.sleep(100L - startTime > 1L ? 100L - startTime : 1L);
							} catch (InterruptedException e) {
							}
						} else if (game.paused) {
							try {
								Thread.sleep(100L - startTime > 1L ? 100L - startTime : 1L);
							} catch (InterruptedException e) {
							}
						}

						startTime = System.currentTimeMillis();
						// Set on every visible frame too, so a later hide calls tickWhenHidden
						// again.
						hidePending = true;

						// During loading, one loadStep runs per frame; introStep
						// only advances once the splash images are finished, and loading ends
						// after step 6 + introImageCount.
						if (introPlaying) {
							// While splashes show, introStep stays 0; loadStep(0) matches a step
							// only when there are no intro images, so those frames do no loading.
							loadStep(introStep);
							if (!introActive) {
								introStep++;
								if (introStep > 6 + introImageCount) {
									introPlaying = false;
								}
							}
							// Presses during loading are dropped rather than handled once the
							// menus exist.
							keyPressedFlag = false;
							keyReleasedFlag = false;
						}

						// Example with three splash images: index 0 shows images 0 and 1 together;
						// after 1500 ms the index goes to 1 and at once to 2; after another 1500
						// ms index + 1 equals the count, so the images are freed and introActive
						// turns off without further increment.
						if (introActive
								&& ((System.currentTimeMillis() - lastIntroTick) > 1500L)) {
							if (introImageIndex + 1 >= introImageCount) {
								clearIntroImages();
								introActive = false;
							}
							if (introImageIndex + 1 != introImageCount) {
								introImageIndex++;
							}
							lastIntroTick = System.currentTimeMillis();
							if (introImageIndex == 1) {
								introImageIndex++;
								lastIntroTick = System.currentTimeMillis();
							}
						}

						// Input and screen updates only run once every menu object has been built,
						// since handleKeyDown and updateState use them.
						if (introStep > 6 + introImageCount) {
							if (keyPressedFlag) {
								handleKeyDown();
								keyPressedFlag = false;
							}

							updateState();

							if (keyReleasedFlag) {
								handleKeyUp();
								keyReleasedFlag = false;
							}
						}

						// serviceRepaints waits for paint to finish, so drawing and game.tick
						// never overlap on this thread.
						repaint();
						serviceRepaints();

						// The engine is ticked on every visible frame, including menu and loading
						// frames.
						game.tick();
					}
				}
				// Reached after stopRunning clears running; this thread ends the MIDlet itself.
				GameCanvas.midlet.destroyApp(true);
				GameCanvas.midlet.notifyDestroyed();
			}
		};

		updateThread.start();
	}

	/**
	 * Called from the update loop while the canvas is hidden, for example on an incoming call. It
	 * stops music, releases any held key and, if the game is in a state where leaving is allowed,
	 * drops back to the pause menu.
	 */
	public final void tickWhenHidden() {
		// With musicResumed false, the next key press in handleKeyDown restarts music before
		// handling the key.
		musicResumed = false;

		// Before loading finishes there are no menus or items to touch, so only the flags below
		// are reset.
		if (introStep > 6 + introImageCount) {
			stopMusic();
			// Sends a release for the latched key so neither the engine nor the text input keeps a
			// key held while hidden.
			keyReleased(lastKeyCode);
			if (lastKeyCode != 0)
				handleKeyUp();

			// Only during play may this drop to the pause menu, and then only when the engine
			// state allows it.
			if (mode == 1) {
				boolean canExit = false;
				
				// Whether play may be interrupted depends on the engine's playState; in mode 2 it
				// always may.
				if (game.playState == 1) {
					canExit = (!game.transitioning && !game.waiting);
				} else if (game.playState == 0) {
					canExit = (!game.hasItems && !game.dying && !game.transitioning && !game.waiting) ||
					          (game.hasItems && game.flagged);
				} else if (game.playState == 2) {
					canExit = true;
				}
				
				if (canExit) {
					game.pausedToMenu = true;
					currentScreen = pauseMenu;
					currentScreen.refresh();
					mode = 0;
				}
			}
		}

		// Clearing hidePending makes this run once per hide; showNotify sets it again.
		hidePending = false;
		// -100 marks both as empty, matching the sentinel tested by drawSoftKeyLabels and
		// keyReleased's dialogs.
		lastKeyCode = -100;
		pendingKey = -100;
		this.keyPressedFlag = false;
		keyReleasedFlag = false;
	}

	/**
	 * Empty; the update loop notices hiding through isShown.
	 */
	public final void hideNotify() {
	}

	/**
	 * Lets tickWhenHidden run again on the next hide.
	 */
	public final void showNotify() { hidePending = true; }

	/**
	 * Saves before clearing running, because the update loop destroys the MIDlet as soon as it
	 * sees running false.
	 */
	private void stopRunning() { saveProgress(); running = false; stopMusic(); }

	/**
	 * Runs once per frame after loading, between handleKeyDown and handleKeyUp.
	 */
	public final void updateState() {
		// playerNameOpen also uses nameInput; both dialogs share the same TextInput.
		if (nameInputOpen) nameInput.handleKey(pendingKey);
		if (playerNameOpen) nameInput.handleKey(pendingKey);
		if (textBoxOpen) textBox.handleKey(pendingKey);
	
		if (currentScreen == sendingPage) {
			loadingDots += ".";
			if (loadingDots.compareTo(".....") == 0) loadingDots = "";
		}
		// replyReady is set by setRankingReply from another thread; the reply string decides which
		// result page is shown.
		if (replyReady) {
			// The reply must equal this exact string to show scoreSentPage; any other reply shows
			// sendFailedPage.
			currentScreen = (rankingReply.compareTo("INF/Wynik zostal wprowadzony.") == 0 ? scoreSentPage
					: sendFailedPage);
			currentScreen.refresh();
			replyReady = false;
		}
		// The current screen's timer only advances while menus are shown.
		if (mode == 0) {
			currentScreen.updateTimer();
		}
	}

	/**
	 * Each direction maps both its device code and its number key to one bit, for example -3 or 4
	 * set bit 4; soft key -6 sets 0x8000, and unlisted keys leave the mask unchanged.
	 */
	private void updateKeyMask(int keyCode) {
		try {
			switch (keyCode) {
			case -6:
				heldKeyMask |= 0x8000;
				return;
			case -5:
			case KEY_NUM5:
				heldKeyMask |= 0x40;
				break;
			case -4:
			case KEY_NUM6:
				heldKeyMask |= 8;
				break;
			case -3:
			case KEY_NUM4:
				heldKeyMask |= 4;
				break;
			case -2:
			case KEY_NUM8:
				heldKeyMask |= 2;
				break;
			case -1:
			case KEY_NUM2:
				heldKeyMask |= 1;
				break;
			case KEY_POUND:
				heldKeyMask |= 0x80;
				break;
			case KEY_STAR:
				heldKeyMask |= 0x4000;
				break;
			case KEY_NUM0:
				heldKeyMask |= 0x800;
				break;
			case KEY_NUM1:
				heldKeyMask |= 0x200;
				break;
			case KEY_NUM3:
				heldKeyMask |= 0x400;
				break;
			case KEY_NUM7:
				heldKeyMask |= 0x1000;
				break;
			case KEY_NUM9:
				heldKeyMask |= 0x2000;
				break;
			default:
				return;
			}
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Runs on the event thread; it only records state, and the update thread acts on it next
	 * frame.
	 */
	public final void keyPressed(int keyCode) {
		// The held-key mask is only kept during play.
		if (mode == 1) {
			updateKeyMask(keyCode);
		}
		if (!keyPressedFlag) {
			keyPressedFlag = true;
			this.lastKeyCode = keyCode;
		}

		// Any key stops the cheat notice; cheatMode is true only from the press that completes the
		// code until the next press.
		showingBlink = false;
		if (cheatMode) {
			cheatMode = false;
		}

		// When six characters are already stored the oldest is dropped first; for example "123456"
		// followed by 7 becomes "234567".
		if (keyBuffer.toString().length() >= "220369".length()) {
			keyBuffer.delete(0, 1);
		}

		// The key pressed now is appended (not the latched lastKeyCode), so keys typed within one
		// frame are all recorded.
		if (keyCode == KEY_NUM1) {
			keyBuffer.append("1");
		} else if (keyCode == KEY_NUM2) {
			keyBuffer.append("2");
		} else if (keyCode == KEY_NUM3) {
			keyBuffer.append("3");
		} else if (keyCode == KEY_NUM4) {
			keyBuffer.append("4");
		} else if (keyCode == KEY_NUM5) {
			keyBuffer.append("5");
		} else if (keyCode == KEY_NUM6) {
			keyBuffer.append("6");
		} else if (keyCode == KEY_NUM7) {
			keyBuffer.append("7");
		} else if (keyCode == KEY_NUM8) {
			keyBuffer.append("8");
		} else if (keyCode == KEY_NUM9) {
			keyBuffer.append("9");
		} else if (keyCode == KEY_NUM0) {
			keyBuffer.append("0");
		} else if (keyCode == KEY_POUND) {
			keyBuffer.append("*");
		} else if (keyCode == KEY_STAR) {
			keyBuffer.append("#");
		}

		// typing the cheat code toggles cheat mode and shows a blinking notice
		if (keyBuffer.toString().equals("220369")) {
			cheatMode = !cheatMode;
			if (!cheatActivated) {
				enableCheatMode();
			} else {
				disableCheatMode();
			}
		}
		// Dialogs read pendingKey each frame in updateState until release clears it.
		if (playerNameOpen || textBoxOpen || nameInputOpen) {
			pendingKey = this.lastKeyCode;
		}
	}

	/**
	 * Only the first release per frame is handled; in play every release also goes straight to the
	 * engine.
	 */
	public final void keyReleased(int keyCode) {
		if (mode == 1) game.releaseKey(keyCode);
		if (!keyReleasedFlag) {
			keyReleasedFlag = true;
			if (nameInputOpen) {
				nameInput.resetHold();
				pendingKey = -100;
			}
			if (playerNameOpen) {
				nameInput.resetHold();
				pendingKey = -100;
			}
			if (textBoxOpen) {
				textBox.resetHold();
				pendingKey = -100;
			}
		}
	}

	/**
	 * Works on the key latched by keyPressed, translated into an action code before routing.
	 */
	public final void handleKeyDown() {
		int action = translateKeyCode(lastKeyCode);
		
		// After a hide/show, music is restarted on the first key, but only if volume
		// (volumeItem.value) is above zero. Music is used in menus, and playGameMusic is called in
		// play or on the listed screens.
		if (!musicResumed) {
			musicResumed = true;
			if (volumeItem.value > 0) {
				if (mode != 1 && currentScreen != pauseMenu && currentScreen != pauseOptionsMenu
						&& !(game.pausedToMenu && currentScreen == controlsPage)
						&& !(game.pausedToMenu && currentScreen == rulesPage)
						&& !(game.pausedToMenu && currentScreen == helpMenu)
						&& !(game.pausedToMenu && currentScreen == exitPage)
						&& !(game.pausedToMenu && currentScreen == leaveGamePage))
					playMusic(0);
				else
					game.playGameMusic();
			}
		}
		
		// During play every key goes to the engine and no menu logic runs.
		if (mode != 0) {
			game.pressKey(action);
			return;
		}

		// Name entry after a game: confirming with an empty field reuses playerName, the cursor is
		// moved to the text end, the score is entered and the score table is shown.
		if (nameInputOpen) {
			if (action == 305 && nameInput.text.length() == 0) {
				nameInput.cursor = 0;
				nameInput.scrollOffset = 0;
				nameInputOpen = false;

				if (nameInput.text.length() == 0) { nameInput.text.append(playerName); }
				for (int i = 0; i < nameInput.text.length(); i++) { nameInput.moveRight(); }
				nameInput.updateScroll();
				game.enterScore();
				currentScreen = highScoresScreen;
				// The score table opens on the list matching the current difficulty, hard when
				// hardMode is set.
				shownTable = (byte) (game.hardMode ? 1 : 0);
				currentScreen.refresh();
				return;
			}
			if (action == 304) {
				if (nameInput.text.length() == 0) { nameInput.text.append(playerName); }
				for (int i = 0; i < nameInput.text.length(); i++) { nameInput.moveRight(); }
				nameInput.updateScroll();
				nameInputOpen = false;
				game.enterScore();
				currentScreen = highScoresScreen;
				shownTable = (byte) (game.hardMode ? 1 : 0);
				currentScreen.refresh();
				return;
			}
			// Any other key edits the name text.
			nameInput.pressKey(lastKeyCode);
			currentScreen.refresh();
			return;
		}
		// Name edit from the options menus; right soft key with an empty field puts back the
		// previous name, and left soft key closes the dialog.
		if (playerNameOpen) {
			if (action == 305 && nameInput.text.length() == 0) {
				System.out.println("soft2");
				nameInput.cursor = 0;
				nameInput.scrollOffset = 0;
				playerNameOpen = false;

				if (nameInput.text.length() == 0) { nameInput.text.append(playerName); }
				for (int i = 0; i < nameInput.text.length(); i++) { nameInput.moveRight(); }
				nameInput.updateScroll();
				currentScreen.refresh();
				return;
			}
			if (action == 304) {
				System.out.println("soft1");
				if (nameInput.text.length() == 0) { nameInput.text.append(playerName); }
				for (int i = 0; i < nameInput.text.length(); i++) { nameInput.moveRight(); }
				nameInput.updateScroll();
				playerNameOpen = false;
			}
			nameInput.pressKey(lastKeyCode);
			currentScreen.refresh();
			return;
		}
		// Free text box: right soft key with empty text resets its cursor and closes it; left soft
		// key closes it keeping the text.
		if (textBoxOpen) {
			if (action == 305 && textBox.text.length() == 0) {
				textBoxOpen = false;
				textBox.cursor = 0;
				textBox.scrollOffset = 0;
				currentScreen.refresh();
				return;
			}
			if (action == 304) {
				textBoxOpen = false;
				currentScreen.refresh();
				return;
			}
			textBox.pressKey(lastKeyCode);
			currentScreen.refresh();
			return;
		}
		
		// On the options and in-game options menus, left lowers volume and right raises it; the
		// volume item and its twin pauseVolumeItem always keep the same value, in the range 0 to 5.
		if (action == 302) {
			if (currentScreen == highScoresScreen) {
				// Left and right both just flip between the normal and hard tables.
				shownTable = (byte) (shownTable > 0 ? 0 : 1);
				return;
			}
			if (currentScreen == optionsMenu || currentScreen == pauseOptionsMenu) {
				OptionItem item = currentScreen.getSelected();
				if (item == pauseVibrationItem) {
					pauseVibrationItem.toggleState = !pauseVibrationItem.toggleState;
					// The two vibration items share one stored flag, so toggling either item sets
					// both and saves right away.
					vibrationItem.toggleState = pauseVibrationItem.toggleState;
					GameEngine.vibrationOn = vibrationItem.toggleState;
					saveProgress();
					return;
				}
				if (item == vibrationItem) {
					vibrationItem.toggleState = !vibrationItem.toggleState;
					GameEngine.vibrationOn = vibrationItem.toggleState;
					pauseVibrationItem.toggleState = vibrationItem.toggleState;
					saveProgress();
					return;
				}
				if (item == pauseVolumeItem) {
					// Pre-decrement: from 1 it reaches 0, which is clamped and stops music; from 3
					// it reaches 2, and applyVolume sets level 40.
					if (--pauseVolumeItem.value <= 0) {
						pauseVolumeItem.value = 0;
						volumeItem.value = pauseVolumeItem.value;
						stopMusic();
					} else {
						volumeItem.value = pauseVolumeItem.value;
						applyVolume();
					}
				}
				if (item == volumeItem) {
					if (--volumeItem.value <= 0) {
						volumeItem.value = 0;
						stopMusic();
					} else {
						applyVolume();
					}
					pauseVolumeItem.value = volumeItem.value;
				}
				return;
			}
		}
		if (action == 303) {
			if (currentScreen == highScoresScreen) {
				shownTable = (byte) (shownTable > 0 ? 0 : 1);
				return;
			}
			if (currentScreen == optionsMenu || currentScreen == pauseOptionsMenu) {
				OptionItem item = currentScreen.getSelected();
				if (item == volumeItem) {
					// From 5 the value reaches 6 and is put back to 5 with no volume change; from
					// 0 it reaches 1, and playMusic creates the player that applyVolume could not
					// reach.
					if (++volumeItem.value == 6) {
						volumeItem.value--;
						pauseVolumeItem.value = volumeItem.value;
					} else {
						pauseVolumeItem.value = volumeItem.value;
						applyVolume();
						if (volumeItem.value == 1) playMusic(0);
					}
				}
				if (item == pauseVolumeItem) {
					if (++pauseVolumeItem.value == 6) {
						pauseVolumeItem.value--;
						volumeItem.value = pauseVolumeItem.value;
					} else {
						volumeItem.value = pauseVolumeItem.value;
						if (pauseVolumeItem.value == 1) {
							// This raise path calls playGameMusic rather than playMusic when the
							// counter reaches 1.
							game.playGameMusic();
						} else {
							applyVolume();
						}
					}
				}
				if (item == pauseVibrationItem) {
					pauseVibrationItem.toggleState = !pauseVibrationItem.toggleState;
					GameEngine.vibrationOn = pauseVibrationItem.toggleState;
					vibrationItem.toggleState = pauseVibrationItem.toggleState;
					saveProgress();
				}
				if (item == vibrationItem) {
					vibrationItem.toggleState = !vibrationItem.toggleState;
					GameEngine.vibrationOn = vibrationItem.toggleState;
					pauseVibrationItem.toggleState = vibrationItem.toggleState;
					saveProgress();
				}
				return;
			}
		}
		// Right soft key acts as "back": special screens jump to fixed targets, other screens go
		// to their parent, and on the pause menu it resumes play.
		if (action == 305) {
			if (currentScreen == leaveGamePage) {
				currentScreen = pauseMenu;
				return;
			}
			if (currentScreen == replaceSavePage) {
				currentScreen = mainMenu;
				return;
			}
			if (currentScreen == scoreSentPage || currentScreen == sendFailedPage) {
				currentScreen = highScoresScreen;
				currentScreen.refresh();
				return;
			}
			// The language picker shown at first start cannot be dismissed; a language must be chosen.
			if (currentScreen == languageMenu && currentScreen.parent == soundPage) {
				return;
			}
			// Leaving the new-game menu restarts menu music from the beginning when volume is on.
			if (currentScreen == newGameMenu && volumeItem.value > 0) {
				playMusic(0);
			}
			// Scroll pages handle the back key themselves; other sub-menus go to their parent, or
			// stay put if they have none.
			if (currentScreen != mainMenu && currentScreen != pauseMenu) {
				if (currentScreen instanceof ScrollPage) {
					currentScreen.handleKey(action);
					return;
				}
				if (currentScreen.parent != null)
					currentScreen = currentScreen.parent;
				currentScreen.refresh();
				return;
			}
			// On the main menu, back moves the cursor to the last item and scrolls it into view
			// one label height at a time; with 12 items of height 30 and a limit of 300, the
			// offset ends at -60.
			if (currentScreen != pauseMenu) {
				currentScreen.selectedIndex = currentScreen.items.size() - 1;
				if (currentScreen.needsScroll()) {
					int i = 0;
					while (currentScreen.scrollOffset + currentScreen.items.size() * currentScreen.getSelected().labelHeight
							> 320 - uiImages[3].getHeight() - 2) {
						currentScreen.scrollOffset = -i * currentScreen.getSelected().labelHeight;
						i++;
					}
				}
				currentScreen.refresh();
				return;
			}
			// Back on the pause menu returns to the running game.
			game.pausedToMenu = false;
			mode = 1;
			return;
		}
		// Everything except select and left soft key, such as up and down, goes to the screen's
		// own handler.
		if (action != 299 && action != 304) {
			currentScreen.handleKey(action);
			return;
		}

		// On scoreSentPage or sendFailedPage, confirm skips everything below and reaches the score
		// table at the end of this method.
		if (currentScreen != scoreSentPage && currentScreen != sendFailedPage) {
			if (currentScreen == leaveGamePage) {
				game.pausedToMenu = false;
				currentScreen = mainMenu;
				if (volumeItem.value > 0) playMusic(0);
				return;
			}
			// Confirming the overwrite starts level 0 with the difficulty saved in hardChosen.
			if (currentScreen == replaceSavePage) {
				mode = 1;
				game.hardMode = hardChosen;
				game.startLevel(0);
				return;
			}
			// A language picked from the options menu returns there and keeps that menu's cursor (100
			// means leave the index alone); at first start it goes on to the sound page.
			if (currentScreen == languageMenu && (action == 304 || action == 299)) {
				selectLanguage(currentScreen.selectedIndex);
				if (currentScreen.parent != optionsMenu) {
					setCurrentScreen(soundPage, null, 0);
				} else {
					setCurrentScreen(currentScreen.parent, null, 100);
				}
				return;
			}
			// stopRunning only ends the loop; the checks below still run this frame.
			if (currentScreen == exitPage) {
				stopRunning();
			}
			if (currentScreen == sendScorePage) {
				// The upload runs on its own thread; sendingPage shows the dots until
				// setRankingReply delivers the reply.
				currentScreen = sendingPage;
				currentScreen.refresh();
				uploadScore();
				return;
			}
			// After this, currentScreen is sendScorePage, so the remaining checks see that page,
			// not the score table.
			if (currentScreen == highScoresScreen) {
				currentScreen = sendScorePage;
				currentScreen.refresh();
				currentScreen.parent = highScoresScreen;
			}
			// Confirming on the sound page turns sound on at volume 3; the 305 branch cannot run
			// here because 305 returned above.
			if (currentScreen == soundPage) {
				if (action != 304 && action != 299) {
					if (action == 305) {
						volumeItem.value = 0;
						pauseVolumeItem.value = 0;
					}
				} else {
					volumeItem.value = 3;
					pauseVolumeItem.value = 3;
					playMusic(0);
					musicResumed = true;
				}
				setCurrentScreen(mainMenu, null, 0);
				return;
			}
			// Returns to the reset page's parent and passes that parent's own parent back in
			// unchanged, with the cursor on the first item.
			if (currentScreen == resetScoresPage) {
				clearScores();
				setCurrentScreen(resetScoresPage.parent, resetScoresPage.parent.parent, 0);
				return;
			}

			OptionItem item = currentScreen.getSelected();
			// Only items with enabled set are acted on; in paint, continueItem's flag follows
			// game.saved, so resume can't be chosen without a save.
			if (item != null && item.enabled) {
				// The current text is kept as playerName so an empty confirm can restore it.
				if (item == playerNameItem) {
					playerNameOpen = true;
					playerName = nameInput.text.toString();
				}
				if (item == pausePlayerNameItem) {
					playerNameOpen = true;
					playerName = nameInput.text.toString();
				}
				if (currentScreen == difficultyMenu) {
					// When a save exists the choice is stored in hardChosen and the player is first
					// asked on replaceSavePage whether to continue; the Normal item stores false and
					// the Hard item true, and game.hardMode is set from that same flag.
					if (item == normalItem) {
						if (game.saved) {
							hardChosen = false;
							currentScreen = replaceSavePage;
							return;
						}
						mode = 1;
						game.hardMode = false;
						game.startLevel(0);
						return;
					}
					if (item == hardItem) {
						if (game.saved) {
							hardChosen = true;
							currentScreen = replaceSavePage;
							return;
						}
						game.hardMode = true;
						mode = 1;
						game.startLevel(0);
						return;
					}
				}
				if (currentScreen == newGameMenu) {
					if (item == playItem) {
						currentScreen = difficultyMenu;
						return;
					}
					// This item starts at level index 1 directly, without the difficulty menu.
					if (item == levelTwoItem) {
						mode = 1;
						game.startLevel(1);
						return;
					}
				}
				if (currentScreen == pauseMenu) {
					if (item == resumeItem) {
						mode = 1;
						game.pausedToMenu = false;
					}
					// The scroll offset is reset, then moved up one pixel at a time until all
					// items fit 10 pixels above the soft-key image.
					if (item == pauseOptionsItem) {
						currentScreen.scrollOffset = 0;
						while (currentScreen.scrollOffset + currentScreen.items.size() * currentScreen.getSelected().labelHeight
								>= 320 - uiImages[3].getHeight() - 10) {
							currentScreen.scrollOffset = currentScreen.scrollOffset - 1;
						}
						currentScreen.refresh();
					}
					if (item == mainMenuItem) {
						currentScreen = leaveGamePage;
						return;
					}
					// Each pause item, including resume and options, is then also passed to
					// activate with pauseMenu.
					item.activate(pauseMenu);
					return;
				}
				if (currentScreen != pauseOptionsMenu && currentScreen != optionsMenu) {
					if (currentScreen == quitPage || currentScreen == exitPage) {
						stopRunning();
						return;
					}
				} else {
					// Select on a volume item raises it like right does, capped at 5.
					if (item == volumeItem) {
						if (volumeItem.value < 5) {
							volumeItem.value++;
							pauseVolumeItem.value = volumeItem.value;
							if (volumeItem.value == 1) {
								playMusic(0);
								return;
							}
							applyVolume();
						}
						return;
					}
					if (item == pauseVolumeItem) {
						if (++pauseVolumeItem.value == 6) {
							pauseVolumeItem.value--;
							volumeItem.value = pauseVolumeItem.value;
							return;
						}
						volumeItem.value = pauseVolumeItem.value;
						if (pauseVolumeItem.value == 1) {
							playMusic(0);
							return;
						}
						applyVolume();
						return;
					}
					if (item == pauseVibrationItem) {
						pauseVibrationItem.toggleState = !pauseVibrationItem.toggleState;
						GameEngine.vibrationOn = pauseVibrationItem.toggleState;
						vibrationItem.toggleState = pauseVibrationItem.toggleState;
						saveProgress();
					}
					if (item == vibrationItem) {
						vibrationItem.toggleState = !vibrationItem.toggleState;
						GameEngine.vibrationOn = vibrationItem.toggleState;
						pauseVibrationItem.toggleState = vibrationItem.toggleState;
						saveProgress();
					}
					if (item == languageItem) {
						setCurrentScreen(languageMenu, optionsMenu, 0);
						return;
					}
					// The pause reset item only activates from the pause options menu.
					if (item == pauseResetScoresItem) {
						if (currentScreen == pauseOptionsMenu) {
							item.activate(pauseOptionsMenu);
							return;
						}
					} else if (item == resetScoresItem) {
						item.activate(optionsMenu);
						return;
					}
				}
				if (currentScreen == helpMenu) {
					item.activate(helpMenu);
					return;
				}
				// Resume only happens when activate returns false, the item is continueItem and a
				// save exists.
				if (!item.activate(mainMenu) && item == continueItem && game.saved) {
					mode = 1;
					game.resume();
				}
				return;
			}
			return;
		}
		currentScreen = highScoresScreen;
		currentScreen.refresh();
	}

	/**
	 * In menus a key release calls reset on the current screen.
	 */
	public final void handleKeyUp() {
		translateKeyCode(lastKeyCode);
		if (mode == 0) {
			currentScreen.reset();
		}
	}

	// Performs one loading step per call; steps are counted from the number of intro images.
	public final void loadStep(int step) {
		// The first step after the splash images does nothing; with three images, steps 4 to 9 do
		// the loading.
		if (step == introImageCount + 0)
			return;
		if (step == introImageCount + 1) {
			// Runs before any menu exists, so the restored language, volume-independent settings
			// and player name are in place for later steps.
			loadProgress();
			return;
		}
		if (step == introImageCount + 2) {
			// loadLanguage reads chosenLanguage, which loadProgress restored in the previous step; -1
			// means no language picked yet.
			GameData.init(midlet, false, true);
			showProgress(1, 2, 7);
			GameData.loadLanguage(midlet, (chosenLanguage != -1 ? chosenLanguage : 0));
			return;
		}
		if (step == introImageCount + 3) {
			// Menus are built before any items, because items take menus and pages as targets.
			menuAnimation = new SpriteAnimation(midlet, "menu.ani", "menu.bgs", null, true, 240, 320);
			frameImages = loadImages("/b", false);
			System.out.println("1");
			menuItemY = 96;
			menuItemX = frameImages[1].getWidth() + 5;
			System.out.println("1.1");
			mainMenu = new MenuScroller(fontStyle, null);
			newGameMenu = new MenuScroller(fontStyle, mainMenu);
			optionsMenu = new MenuScroller(fontStyle, mainMenu);
			helpMenu = new MenuScroller(fontStyle, mainMenu);
			highScoresScreen = new MenuScroller(fontStyle, mainMenu);
			pauseMenu = new MenuScroller(fontStyle, null);
			pauseOptionsMenu = new MenuScroller(fontStyle, pauseMenu);
			difficultyMenu = new MenuScroller(fontStyle, newGameMenu);
			System.out.println("1.11");
			// The first ScrollPage argument is the text id of its content, and the second its
			// parent for back navigation.
			soundPage = new ScrollPage(5, mainMenu, itemSpacing, 1, 5, true);
			System.out.println("1.12");
			exitPage = new ScrollPage(15, mainMenu, itemSpacing, 1, 5, true);
			// Leaving a game returns to the pause menu on back, and confirm goes to the main menu
			// in handleKeyDown.
			leaveGamePage = new ScrollPage(105, pauseMenu, itemSpacing, 1, 5, true);
			replaceSavePage = new ScrollPage(106, mainMenu, itemSpacing, 1, 5, true);
			System.out.println("1.13");
			sendScorePage = new ScrollPage(33, highScoresScreen, itemSpacing, 1, 5, true);
			sendingPage = new ScrollPage(38, highScoresScreen, itemSpacing, 1, 5, true);
			scoreSentPage = new ScrollPage(35, mainMenu, itemSpacing, 1, 5, false);
			sendFailedPage = new ScrollPage(36, mainMenu, itemSpacing, 1, 5, false);
			quitPage = new ScrollPage(15, exitPage, itemSpacing, 1, 5, true);
			aboutPage = new ScrollPage(14, mainMenu, itemSpacing, 1, 5, false);
			controlsPage = new ScrollPage(13, helpMenu, itemSpacing, 1, 5, false);
			rulesPage = new ScrollPage(47, helpMenu, itemSpacing, 1, 5, false);
			resetScoresPage = new ScrollPage(44, optionsMenu, itemSpacing, 1, 5, true);
			System.out.println("1.2");
			return;
		}
		if (step == introImageCount + 4) {
			System.out.println("2");
			languageMenu = new MenuScroller(fontStyle, null);
			// Language item ids start at 1000, so language i uses text id 1000 + i.
			languageItems = new OptionItem[GameData.getLanguageCount()];
			for (int i = 0; i < GameData.getLanguageCount(); i++) {
				languageItems[i] = new OptionItem(1000 + i, null);
				languageMenu.addItem(languageItems[i]);
			}
			return;
		}
		if (step == introImageCount + 5) {
			System.out.println("3");
			// With no saved language and more than one available, the player must choose one first.
			if (chosenLanguage == -1) {
				if (GameData.getLanguageCount() > 1) {
					// soundPage as parent is what handleKeyDown checks to forbid back here and to
					// move on to the sound page after a pick.
					setCurrentScreen(languageMenu, soundPage, 0);
					return;
				}
				setCurrentScreen(soundPage, mainMenu, 0);
				return;
			}
			// Reloads the saved language after the previous step's call loaded it too.
			GameData.loadLanguage(midlet, chosenLanguage);
			setCurrentScreen(soundPage, mainMenu, 0);
			return;
		}
		if (step == introImageCount + 6) {
			System.out.println("4");
			// Two-argument items open a target screen on activate; the three-int form is used for
			// the volume counters and vibration toggles.
			resumeItem = new OptionItem(88, null);
			pauseExitItem = new OptionItem(92, exitPage);
			pauseVibrationItem = new OptionItem(103, 18, 2);
			pauseHelpItem = new OptionItem(90, helpMenu);
			mainMenuItem = new OptionItem(91, mainMenu);
			continueItem = new OptionItem(27, null);
			newGameItem = new OptionItem(8, newGameMenu);
			optionsItem = new OptionItem(9, optionsMenu);
			pauseOptionsItem = new OptionItem(89, pauseOptionsMenu);
			helpItem = new OptionItem(10, helpMenu);
			resetScoresItem = new OptionItem(24, resetScoresPage);
			pauseResetScoresItem = new OptionItem(96, resetScoresPage);
			highScoresItem = new OptionItem(26, highScoresScreen);
			aboutItem = new OptionItem(11, aboutPage);
			exitItem = new OptionItem(12, exitPage);
			// The volume counter starts at 0 (silent) until the sound page or loadProgress changes
			// it.
			volumeItem = new OptionItem(16, 19, 6);
			volumeItem.value = 0;
			pauseVolumeItem = new OptionItem(93, 95, 6);
			pauseVolumeItem.value = 0;
			languageItem = new OptionItem(20, languageMenu);
			// The main menu's item order, continue first and exit last, is what back on the main
			// menu relies on to select exit.
			mainMenu.addItem(continueItem);
			mainMenu.addItem(newGameItem);
			mainMenu.addItem(optionsItem);
			mainMenu.addItem(highScoresItem);
			mainMenu.addItem(helpItem);
			mainMenu.addItem(aboutItem);
			mainMenu.addItem(exitItem);

			controlsItem = new OptionItem(31, controlsPage);
			rulesItem = new OptionItem(32, rulesPage);
			helpMenu.addItem(controlsItem);
			helpMenu.addItem(rulesItem);
			new OptionItem(29, null);
			new OptionItem(43, null);
			new OptionItem(42, mainMenu);
			pauseMenu.addItem(resumeItem);
			pauseMenu.addItem(pauseOptionsItem);
			pauseMenu.addItem(pauseHelpItem);
			pauseMenu.addItem(mainMenuItem);
			pauseMenu.addItem(pauseExitItem);
			playItem = new OptionItem(30, null);
			levelTwoItem = new OptionItem(46, null);
			normalItem = new OptionItem(107, null);
			hardItem = new OptionItem(108, null);
			
			difficultyMenu.addItem(normalItem);
			difficultyMenu.addItem(hardItem);
			newGameMenu.addItem(playItem);
			newGameMenu.addItem(levelTwoItem);
			vibrationItem = new OptionItem(83, 18, 2);
			// Both vibration items start from the flag loadProgress restored.
			vibrationItem.toggleState = GameEngine.vibrationOn;
			pauseVibrationItem.toggleState = GameEngine.vibrationOn;
			optionsMenu.addItem(volumeItem);
			pauseOptionsMenu.addItem(pauseVolumeItem);
			// The language item appears only when there is more than one language to choose from.
			if (GameData.getLanguageCount() > 1) { optionsMenu.addItem(languageItem); }
			optionsMenu.addItem(resetScoresItem);
			optionsMenu.addItem(vibrationItem);
			pauseOptionsMenu.addItem(pauseResetScoresItem);
			pauseOptionsMenu.addItem(pauseVibrationItem);
			
			textBox = new WrappedTextBox(20, 3);
			nameInput = new TextInput(144);
			// Fills the name field with the loaded name and moves the cursor to its end.
			nameInput.text.append(playerName);
			for (int i = 0; i < playerName.length(); i++) { nameInput.moveRight(); }
			nameInput.updateScroll();
			playerNameItem = new OptionItem(57, null);
			pausePlayerNameItem = new OptionItem(97, null);
			optionsMenu.addItem(playerNameItem);
			pauseOptionsMenu.addItem(pausePlayerNameItem);
		}
	}

	/**
	 * A null parent keeps the screen's existing parent, and a cursorIndex of 100 keeps its current
	 * selection.
	 */
	public static void setCurrentScreen(MenuScroller menu, MenuScroller parent,
			int cursorIndex) {
		currentScreen = menu;
		if (parent != null)
			currentScreen.parent = parent;
		if (cursorIndex != 100)
			currentScreen.selectedIndex = cursorIndex;
		currentScreen.refresh();
	}
	
	/**
	 * The choice is stored even when unchanged, but only saved when a new language is loaded.
	 */
	private void selectLanguage(int index) {
		chosenLanguage = index;
		// Picking the language already loaded changes nothing except the stored choice.
		if (index == GameData.loadedLanguage)
			return;
		GameData.loadLanguage(midlet, index);
		// These screens are reset because their content depends on the loaded language's texts.
		mainMenu.reset();
		pauseMenu.reset();
		quitPage.reset();
		soundPage.reset();
		sendFailedPage.reset();
		sendScorePage.reset();
		scoreSentPage.reset();
		sendingPage.reset();
		saveProgress();
	}

	/**
	 * The resource holds an int image count, then for each image an int length and that many
	 * PNG-style bytes; a length of 0 or less leaves a null entry, and any error returns null for
	 * the whole array.
	 */
	public final Image[] loadImages(final String name, boolean reportProgress) {
		InputStream is = null;
		DataInputStream dis = null;
		Image result[] = null;
		try {
			is = getClass().getResourceAsStream(name);
			dis = new DataInputStream(is);

			final int imageCount = dis.readInt();
			result = new Image[imageCount];
			int imageLength = 0;
			byte array[] = null;

			for (int i = 0; i < imageCount; ++i) {
				imageLength = dis.readInt();
				if (imageLength <= 0)
					result[i] = null;
				else {
					array = new byte[imageLength];
					// Reads one byte at a time into an array sized from the length prefix.
					for (int s = 0; s < imageLength; ++s) {
						array[s] = dis.readByte();
					}
					// For example, a count of 2 with lengths 500 and 0 yields an image followed by
					// null.
					result[i] = Image.createImage(array, 0, array.length);
				}
				if (reportProgress)
					showProgress(i, imageCount, 7);
			}
			dis.close();
			dis = null;
			is = null;
		} catch (Exception ex) {
			System.out.println((new StringBuffer()).append(
					"loadImages Exception: B\u0142\u0105d pliku o nazwie:  ").append(name)
					.toString());
			result = null;
			if (is != null)
				try {
					is.close();
				} catch (Exception ex1) {
				}
			if (dis != null)
				try {
					dis.close();
				} catch (Exception ex1) {
				}
		}
		return result;
	}

	/**
	 * With no splash resource, introActive is off and introImageCount is 0, so loading starts at
	 * step 0 on the first frame.
	 */
	private void loadIntroImages() {
		introImages = loadImages("/s", true);
		if (introImages == null) {
			introActive = false;
			return;
		} else {
			introImageCount = introImages.length;
		}
	}

	/**
	 * Drops the references so the splash images can be collected once shown.
	 */
	public static void clearIntroImages() {
		if (introImages != null) {
			for (int i = 0; i < introImages.length; ++i) {
				introImages[i] = null;
			}
			introImages = null;
		}
	}

	private void enableCheatMode() {
		cheatActivated = true;
		showingBlink = true;
	}

	private void disableCheatMode() {
		cheatActivated = false;
		showingBlink = true;
	}

	private void clearScores() {
		resetScoreTables();
		saveProgress();
	}

	/**
	 * The clip spans twice the screen around the origin so the animation can be drawn at offset
	 * positions; each call advances one frame and wraps at the first sequence's length.
	 */
	public static void drawMenuAnimation(final Graphics g, final int x, final int y) {
		g.setClip(-240, -320, 480, 640);
		menuAnimation.drawFrame(0, animFrame, x, y, 0, g);
		++animFrame;
		if (animFrame >= menuAnimation.frameIds[0].length) { animFrame = 0; }
	}

	/**
	 * Resets any translation left by earlier drawing, then draws the left border pieces using
	 * DirectGraphics rotations and flips.
	 */
	private void drawFrame(final Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, 240, 320);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawImage(frameImages[1], 0, frameImages[2].getHeight(), 0, 180);
		dg.drawImage(frameImages[1], 0, 320 - frameImages[2].getHeight()
				- frameImages[1].getHeight(), 0, DirectGraphics.FLIP_HORIZONTAL);
		dg.drawImage(frameImages[3], 0, 160 - frameImages[3].getWidth(), 0,
				DirectGraphics.FLIP_HORIZONTAL | 90);
		dg.drawImage(frameImages[3], 0, 160, 0, 270);
	}

	/**
	 * Draws the centred background, then the right border, corner and edge pieces, each placed by
	 * mirroring or rotating the same three images.
	 */
	private void drawBackground(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(frameImages[0], (240 - frameImages[0].getWidth()) / 2,
				frameImages[2].getHeight(), 0);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawImage(frameImages[1], 240 - frameImages[2].getHeight(), 320
				- frameImages[2].getHeight() - frameImages[1].getHeight(), 0, 0);
		dg.drawImage(frameImages[1], 240 - frameImages[2].getHeight(),
				frameImages[2].getHeight(), 0, DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(frameImages[2], 0, 0, 0, 180);
		dg.drawImage(frameImages[2], 240 - frameImages[2].getWidth(), 320
				- frameImages[2].getHeight(), 0, 0);
		dg.drawImage(frameImages[2], 240 - frameImages[2].getWidth(), 0, 0, DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(frameImages[2], 0, 320 - frameImages[2].getHeight(), 0, DirectGraphics.FLIP_HORIZONTAL);
		dg.drawImage(frameImages[3], 120 - frameImages[3].getWidth(), 0, 0,
				180);
		dg.drawImage(frameImages[3], 120, 0, 0, DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(frameImages[3], 120, 320 - frameImages[3].getHeight(), 0,
				0);
		dg.drawImage(frameImages[3], 120 - frameImages[3].getWidth(), 320
				- frameImages[3].getHeight(), 0, DirectGraphics.FLIP_HORIZONTAL);
		dg.drawImage(frameImages[3], 240 - frameImages[3].getHeight(), 160
				- frameImages[3].getWidth(), 0, 90);
		dg.drawImage(frameImages[3], 240 - frameImages[3].getHeight(), 160, 0,
				DirectGraphics.FLIP_VERTICAL | 90);
	}

	/**
	 * Every row becomes the default name with a score of 0; the buffers are cleared in place.
	 */
	private void resetScoreTables() {
		for (int i = 0; i < 10; i++) {
			scoreNames[i].delete(0,
				scoreNames[i].length());
			hardScoreNames[i].delete(0,
					hardScoreNames[i].length());
			scoreNames[i].append("RAY");
			hardScoreNames[i].append("RAY");
			scoreValues[i] = 0;
			hardScoreValues[i] = 0;
		}
	}

	private void drawScoreTable(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		// Title text 109 is the normal table and 110 is the hard table; shownTable picks which one.
		if (shownTable == 0) {
			GameData.drawText(109, 0, (240 - GameData.getTextWidth(109, 0)) / 2, 96, g, 0);
		} else {
			GameData.drawText(110, 0, (240 - GameData.getTextWidth(110, 0)) / 2, 96, g, 0);
		}
		// Rows start two text heights below the title and are one text height apart.
		int y = 96 + 2 * GameData.getTextHeight(109);
		for (int row = 0; row < 10; row++) {
			if (shownTable == 0) {
				GameData.drawString(Integer.toString(row + 1) + '.', 35, y, 1, 1, g, 0);
				GameData.drawString(scoreNames[row].toString(), 60, y, 1, 1, g, 0);
				scoreBuffer.delete(0, scoreBuffer.length());
			
				// Scores are padded to five digits, for example 42 becomes "000" + "42" = "00042",
				// while 12345 gets no padding.
				if (scoreValues[row] < 10) {
					scoreBuffer.insert(0, "0000");
				} else if (scoreValues[row] < 100) {
					scoreBuffer.insert(0, "000");
				} else if (scoreValues[row] < 1000) {
					scoreBuffer.insert(0, "00");
				} else if (scoreValues[row] < 10000) {
					scoreBuffer.insert(0, "0");
				}
				scoreBuffer.append(Integer.toString(scoreValues[row]));
			} else {
				GameData.drawString(Integer.toString(row + 1) + '.', 35, y, 1, 1, g, 0);
				GameData.drawString(hardScoreNames[row].toString(), 60, y, 1, 1, g, 0);
				scoreBuffer.delete(0, scoreBuffer.length());
				if (hardScoreValues[row] < 10) { scoreBuffer.insert(0, "0000"); }
				else if (hardScoreValues[row] < 100) { scoreBuffer.insert(0, "000"); }
				else if (hardScoreValues[row] < 1000) { scoreBuffer.insert(0, "00"); }
				else if (hardScoreValues[row] < 10000) { scoreBuffer.insert(0, "0"); }
				scoreBuffer.append(Integer.toString(hardScoreValues[row]));
			}
			// Scores are right-aligned so they end at x 208.
			int width = GameData.getStringWidth(scoreBuffer.toString(), 1, 1);
			GameData.drawString(scoreBuffer.toString(), 208 - width, y, 1, 1, g, 0);
			y += GameData.getTextHeight(109);
		}
	}

	/**
	 * Draws in priority order: name dialogs, text box, splash and loading, then menus or the game,
	 * and finally the cheat notice.
	 */
	public final void paint(Graphics g) {
		// The continue item is enabled only while the engine reports a save.
		if (game != null && continueItem != null) continueItem.enabled = game.saved;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (playerNameOpen) {
			drawBackground(g);
			drawFrame(g);
			GameData.drawText(29, 0, (240 - GameData.getTextWidth(29, 0)) / 2, 112, g, 0);
			nameInput.paint(g);
		} else if (nameInputOpen) {
			drawBackground(g);
			drawFrame(g);
			GameData.drawText(29, 0, (240 - GameData.getTextWidth(29, 0)) / 2, 112, g, 0);
			nameInput.paint(g);
		} else if (textBoxOpen) textBox.paint(g);
		else if (introActive || introPlaying) {
			if (introPlaying && !introActive) {
				// With three splash images and introStep 5 this passes step 3 of 8; values below 0
				// are clamped to the first frame.
				drawLoadingProgress(g, introStep - introImageCount + 1, 8);
			}

			if (introImages != null) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(255);
				if (introImageIndex == 0) {
					// On the first splash index, image 1 is centred and image 0 is drawn near the
					// bottom edge.
					if (introImages[introImageIndex + 1] != null) {
						g.drawImage(introImages[introImageIndex + 1], 120, 160,
								Graphics.HCENTER | Graphics.VCENTER);
						if (introImages[introImageIndex] != null)
							g.drawImage(introImages[introImageIndex], 120,
									315 - introImages[introImageIndex].getHeight(),
									Graphics.HCENTER | Graphics.VCENTER);
					}
				} else if (introImages[introImageIndex] != null) {
					g.drawImage(introImages[introImageIndex], 120, 160,
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		} else {
			if (mode == 0) {
				if (screenState == 0) {
					// Pause screens draw the game behind the menu instead of the framed
					// background.
					if (currentScreen != pauseMenu && currentScreen != pauseOptionsMenu && currentScreen != leaveGamePage) {
						g.setClip(0, 0, 240, 320);
					
						if (currentScreen instanceof ScrollPage) {
							ScrollPage page = (ScrollPage) currentScreen;
							// Dialog pages are painted centred, between background and frame;
							// other pages start at the menu item position.
							if (page.dialog) {
								drawBackground(g);
								currentScreen.paint(g, 120, 160);
								drawFrame(g);
							} else {
								drawBackground(g);
								drawFrame(g);
								if (currentScreen != scoreSentPage && currentScreen != sendFailedPage) currentScreen.paint(g, menuItemX, menuItemY);
								else currentScreen.paint(g, menuItemX, (320 - GameData.getTextHeight(35) * 4) / 2);
							}
						} else {
							if (currentScreen == highScoresScreen) {
								drawBackground(g);
								drawScoreTable(g);
							} else { drawBackground(g); }

							currentScreen.paint(g, menuItemX, menuItemY);
							drawFrame(g);
						}
					} else {
						game.draw(g); currentScreen.paint(g, menuItemX, menuBaseY);
					}
					if (currentScreen == sendingPage) GameData.drawTextWithSuffix(34, 0, loadingDots, 120, menuBaseY, 0, 0, g, 1);
				}
			} else game.draw(g);
			// The notice appears on every even frameCounter value, so five times over counts 2 to
			// 10, then stops.
			if (showingBlink) {
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(120 - GameData.getTextWidth(112, 0) / 2, 160,
						GameData.getTextWidth(112, 0) + 3, GameData.getTextHeight(94));
				++frameCounter;
				if (frameCounter % 2 == 0) {
					GameData.drawTextWithSuffix(cheatActivated ? 111 : 112, 0, "", 120, 160,
							0, 0, g, 1);
					if (frameCounter == 10) {
						showingBlink = false;
						frameCounter = 0;
					}
				}
			}
		}
	}

	/**
	 * Draws arrow image 4 at the right edge, rotated one way just above the vertical centre for up
	 * and the other way just below for down.
	 */
	public static final void drawSideArrows(final Graphics g, final boolean up, final boolean down) {
		g.setClip(0, 0, 240, 320);
		if (up) {
			g.drawRegion(uiImages[4], 0, 0,
					uiImages[4].getWidth(), uiImages[4].getHeight(),
					Sprite.TRANS_MIRROR_ROT270, 240 - uiImages[4].getWidth() - 2, 160
							- (uiImages[4].getHeight() / 2),
					0);
		}
		if (down) {
			g.drawRegion(uiImages[4], 0, 0,
					uiImages[4].getWidth(), uiImages[4].getHeight(),
					Sprite.TRANS_ROT270, 240 - uiImages[4].getWidth() - 2, 160
							+ (uiImages[4].getHeight() / 2),
					0);
		}
	}

	/**
	 * An index of -100 skips that label; otherwise the image is drawn in the bottom corner 5
	 * pixels from the side.
	 */
	public static final void drawSoftKeyLabels(Graphics g, int leftIndex, int rightIndex) {
		g.setClip(0, 0, 240, 320);
		if (rightIndex != -100) g.drawImage(uiImages[rightIndex], 235
				- uiImages[rightIndex].getWidth(), 318
				- uiImages[rightIndex].getHeight(), 0);

		if (leftIndex != -100) g.drawImage(uiImages[leftIndex], 5, 318
				- uiImages[leftIndex].getHeight(), 0);
	}

	/**
	 * Maps step into the animation's first sequence: with 16 frames and a total of 8, step 3 gives
	 * frame 3 * 16 / 7 = 6, clamped to the valid range.
	 */
	private void drawLoadingProgress(Graphics g, int step, int total) {
		int frame = 0;
		if (total > 1) {
			frame = step * loadingAnimation.frameIds[0].length
					/ (total - 1);
			if (frame > loadingAnimation.frameIds[0].length - 1)
				frame = loadingAnimation.frameIds[0].length - 1;
			if (frame < 0)
				frame = 0;
		}
		loadingAnimation.drawFrame(0, frame, 120, 160, 0, g);
	}

	/**
	 * The arguments are unused; the call just forces an immediate repaint during loading.
	 */
	public final void showProgress(int step, int total, int steps) {
		repaint();
		serviceRepaints();
	}

	// Maps device key codes to menu actions: 299 select, 300 up, 301 down, 302 left,
	// 303 right, 304 left soft key, 305 right soft key, 306 clear.
	private static int translateKeyCode(int keyCode) {
		// Soft keys and clear are matched by absolute code, so both signs of each code map to the
		// same action.
		if (Math.abs(keyCode) == 6) {
			return 304;
		} else if (Math.abs(keyCode) == 7) {
			return 305;
		} else if (Math.abs(keyCode) == 8) {
			return 306;
		} else {
			// With a dialog open, direction and select keys stay raw so number keys reach the text
			// input.
			if (!playerNameOpen && !textBoxOpen && !nameInputOpen) {
				if (Math.abs(keyCode) == 5
						|| keyCode == KEY_NUM5) {
					return 299;
				}
				else if (Math.abs(keyCode) == 1
						|| keyCode == KEY_NUM2) {
					return 300;
				}
				else if (Math.abs(keyCode) == 2
						|| keyCode == KEY_NUM8) {
					return 301;
				}
				else if (Math.abs(keyCode) == 3
						|| keyCode == KEY_NUM4) {
					return 302;
				}
				else if (Math.abs(keyCode) == 4
						|| keyCode == KEY_NUM6) {
					return 303;
				}
			}
			return keyCode;
		}
	}

	/**
	 * Save layout: language, vibration, engine fields, name, then 10 normal and 10 hard (score, name)
	 * pairs. loadProgress must read the same fields in the same order. Any error makes the save
	 * silently do nothing.
	 */
	public final void saveProgress() {
		// Everything is written to memory first; the record store is only touched once the full
		// byte array exists.
		System.out.println("save");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte arr[] = null;
		RecordStore rs = null;
		try {
			dos.writeInt(chosenLanguage);
			dos.writeBoolean(GameEngine.vibrationOn);
			dos.writeBoolean(game.saved);
			dos.writeBoolean(game.hardMode);
			dos.writeInt(game.bonus);
			dos.writeInt(game.coins);
			dos.writeInt(game.score);
			dos.writeInt(game.progress[0]);
			dos.writeInt(game.progress[1]);
			dos.writeBoolean(game.hasSave);
			dos.writeBoolean(game.flags[0]);
			dos.writeBoolean(game.flags[1]);
			dos.writeUTF(nameInput.text.toString());
			for (int i = 0; i < 10; i++) {
				dos.writeInt(scoreValues[i]);
				dos.writeUTF(scoreNames[i].toString());
			}
			for (int i = 0; i < 10; i++) {
				dos.writeInt(hardScoreValues[i]);
				dos.writeUTF(hardScoreNames[i].toString());
			}
			System.out.println("rekordy nagrane");
			// Keeps a single record: the newest one, whose id is getNextRecordID() - 1, is deleted
			// before the new bytes are added; for example record 3 is deleted and the new one
			// becomes 4.
			rs = RecordStore.openRecordStore("CoJv17", true);
			if (rs.getNumRecords() != 0) rs.deleteRecord(rs.getNextRecordID() - 1);
			arr = baos.toByteArray();
			rs.addRecord(arr, 0, arr.length);
			rs.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) {
			// rs is still null when the failure comes before the store opens; the inner catch
			// absorbs that.
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
			return;
		}
	}

	/**
	 * Runs at loading step 1, before step 6 builds nameInput from playerName, so the loaded name
	 * appears in the input.
	 */
	public final void loadProgress() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte arr[] = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("CoJv17", true);
			// An empty store fills the tables with defaults; the finally block still closes the
			// store.
			if (rs.getNumRecords() == 0) { resetScoreTables(); return; }
			arr = rs.getRecord(rs.getNextRecordID() - 1);
			bais = new ByteArrayInputStream(arr);
			dis = new DataInputStream(bais);
			// Fields are read in saveProgress's order; if reading fails partway, fields read so
			// far keep their new values and the rest keep their old ones.
			chosenLanguage = dis.readInt();
			GameEngine.vibrationOn = dis.readBoolean();
			game.saved = dis.readBoolean();
			game.hardMode = dis.readBoolean();
			game.bonus = dis.readInt();
			game.coins = dis.readInt();
			game.score = dis.readInt();
			game.progress[0] = dis.readInt();
			game.progress[1] = dis.readInt();
			game.hasSave = dis.readBoolean();
			game.flags[0] = dis.readBoolean();
			game.flags[1] = dis.readBoolean();
			playerName = dis.readUTF();
			System.out.println(playerName);
			for (int i = 0; i < 10; i++) {
				scoreValues[i] = dis.readInt();
				String entry = dis.readUTF();
				scoreNames[i].delete(0,
						scoreNames[i].length());
				scoreNames[i].append(entry);
			}

			for (int i = 0; i < 10; i++) {
				hardScoreValues[i] = dis.readInt();
				String entry = dis.readUTF();
				hardScoreNames[i].delete(0,
						hardScoreNames[i].length());
				hardScoreNames[i].append(entry);
			}
			System.out.println("rekordy odczytane");
			dis.close();
			bais.close();
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Both bounds are inclusive: for min 2 and max 5 the result is 2 plus a remainder modulo 4, so
	 * 2 to 5.
	 */
	public static int randomInRange(int min, int max) {
		return min + (Math.abs(random.nextInt()) % (1 + max - min)); }

	/**
	 * Maps volume 0 to 5 to level 0 to 100 in steps of 20; a missing player or control is ignored.
	 */
	private static void applyVolume() {
		try {
			VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
			if (vc != null) { vc.setLevel(20 * volumeItem.value); }
		} catch (Exception ex) {
		}
	}

	/**
	 * Always stops the current track first; with volume 0 no new player is created, otherwise
	 * resource "/id.mid" loops 255 times at the current volume.
	 */
	public static void playMusic(int id) {
		try {
			stopMusic();
			if (volumeItem.value == 0)
				return;
			music = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			music.setLoopCount(255);
			music.realize();
			applyVolume();
			music.start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Releases the player fully and clears the reference so playMusic and applyVolume see that no
	 * music is loaded.
	 */
	private static void stopMusic() {
		try {
			while (music != null) {
				music.stop();
				music.deallocate();
				music.close();
				music = null;
			}
		} catch (MediaException ex) {
		}
	}

	private void uploadScore() {
		// Row 0 of each table, shown as rank 1, is the entry sent.
		String score = Integer.toString(scoreValues[0]);
		String name = scoreNames[0].toString();
		// Each table's top score is sent on its own thread; the last reply decides the page.
		scoreUploader = new HttpRequestThread(
				"MAXX/R/" + name + "/CallOfJuarez/" + score);
		new Thread(scoreUploader).start();
		score = Integer.toString(hardScoreValues[0]);
		name = hardScoreNames[0].toString();
		scoreUploader = new HttpRequestThread(
				"MAXX/R/" + name + "/CallOfJuarez_Hard/" + score);
		uploadThread = new Thread(scoreUploader);
		
		uploadThread.start();
	}
	
	/**
	 * Synchronized, with the reply stored before the flag, so updateState reads a reply that is
	 * already set once it sees replyReady.
	 */
	public final synchronized void setRankingReply(String text) {
		rankingReply = text;
		replyReady = true;
	}
}
