/*
 * Drives the Options menu by keys: volume limits and music, vibration saved on change, the
 * multi-tap name dialog, a one-line text box and switching language; then checks that a saved
 * record restores language, vibration, name and both score tables. The MIDlet is started once for
 * the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Options menu: volume, vibration, player name, language; and the saved records. */
public class OptionsTest {
	static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		c = Phone.startInMainMenu();
	}

	@Before
	public void options() {
		GameCanvas.setCurrentScreen(GameCanvas.optionsMenu, null, 0);
	}

	@Test
	public void volumeClampsAt0And5AndStopsAndStartsTheMusic() throws Exception {
		OptionItem volume = GameCanvas.volumeItem;
		// Volume 3 comes from the first-start sound page that startInMainMenu passes.
		assertEquals(3, volume.value);
		// Three rights from 3 would reach 6, but the value stops at 5.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
		assertEquals(5, volume.value);
		assertEquals(5, GameCanvas.pauseVolumeItem.value); // the pause menu's twin follows
		// Six lefts from 5 would reach -1; it stops at 0 and the music is gone.
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals(0, volume.value);
		assertNull(GameCanvas.music);
		// Select on volume 0 sets 1 and starts the music again.
		Phone.press(Phone.SELECT);
		assertEquals(1, volume.value);
		assertNotNull(GameCanvas.music);
	}

	@Test
	public void vibrationTogglesAndIsSavedAtOnce() throws Exception {
		OptionItem vibration = GameCanvas.vibrationItem;
		boolean was = vibration.toggleState;
		// Three downs reach Vibration; right toggles it.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
		assertEquals(!was, vibration.toggleState);
		assertEquals(!was, GameEngine.vibrationOn);
		// The flag is put back before reloading, so only the saved record can turn it again.
		GameEngine.vibrationOn = was;
		c.loadProgress();
		assertEquals(!was, GameEngine.vibrationOn);
		Phone.press(Phone.SELECT);
		assertEquals(was, GameEngine.vibrationOn);
	}

	@Test
	public void playerNameIsTypedByMultiTap() throws Exception {
		Phone.press(Phone.UP, Phone.SELECT); // the last item: Player name
		assertTrue(GameCanvas.playerNameOpen);
		while (c.nameInput.text.length() > 0) {
			// Each soft right removes one character; the dialog stays open when empty.
			Phone.press(Phone.SOFT_RIGHT);
		}
		assertTrue(GameCanvas.playerNameOpen);
		// Three taps of 2 cycle to C; the pause of 8 frames commits it, so one tap of 7 starts a
		// new letter, P.
		Phone.press('2', '2', '2');
		Phone.frames(8);
		Phone.press('7', Phone.SOFT_LEFT);
		assertFalse(GameCanvas.playerNameOpen);
		assertEquals("CP", c.nameInput.text.toString());
	}

	@Test
	public void oneLineBoxWithTwoLinesOfTextStaysOnTheLastLine() {
		WrappedTextBox box = new WrappedTextBox(20, 1);
		box.text.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		box.cursor = box.text.length();
		// The 26 letters fill two lines and scrolling shows the second; down has no further line
		// to reach.
		box.updateScroll();
		assertEquals(1, box.scrollOffset);
		box.pressKey(Phone.DOWN);
		assertEquals(1, box.scrollOffset);
	}

	@Test
	public void languageSwitchesTheTextsAndRewrapsThePages() throws Exception {
		assertEquals("New game", GameData.getText(8));
		String[] rules = GameData.textLines[47];
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.languageMenu, GameCanvas.currentScreen);
		Phone.press(Phone.SOFT_RIGHT); // opened from Options, back returns
		assertSame(GameCanvas.optionsMenu, GameCanvas.currentScreen);
		// The second language is chosen, and the menu returns to Options.
		Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.optionsMenu, GameCanvas.currentScreen);
		assertEquals("Nowa gra", GameData.getText(8));
		assertNotEquals(rules[0], GameData.textLines[47][0]);
		// Joining the rewrapped lines with single spaces rebuilds the text, so wrapping drops only
		// the spaces it breaks at.
		assertEquals(GameData.getText(47), String.join(" ", GameData.textLines[47]));
	}

	@Test
	public void savedRecordsKeepLanguageVibrationNameAndTables() {
		GameCanvas.chosenLanguage = 1;
		GameEngine.vibrationOn = false;
		c.nameInput.text.setLength(0);
		c.nameInput.text.append("ANN");
		c.scoreValues[0] = 300;
		c.hardScoreNames[9].setLength(0);
		c.hardScoreNames[9].append("BOB");
		c.saveProgress();
		GameCanvas.chosenLanguage = 0;
		GameEngine.vibrationOn = true;
		// Changed after saving, so each assertion shows loadProgress read it back from the record.
		c.playerName = "X";
		c.scoreValues[0] = 0;
		c.hardScoreNames[9].append("X");
		c.loadProgress();
		assertEquals(1, GameCanvas.chosenLanguage);
		assertFalse(GameEngine.vibrationOn);
		assertEquals("ANN", c.playerName);
		assertEquals(300, c.scoreValues[0]);
		assertEquals("BOB", c.hardScoreNames[9].toString());
	}
}
