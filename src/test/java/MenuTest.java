/*
 * Walks the main menu with real key presses: wrapping selection, opening and leaving submenus,
 * scrolling the help pages, switching and resetting the high-score tables, and typing the cheat
 * code. All tests share one started MIDlet, so each begins by putting the main menu back on
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, help, about, high scores and the cheat code. */
public class MenuTest {
	static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		c = Phone.startInMainMenu();
	}

	@Before
	public void mainMenu() {
		GameCanvas.setCurrentScreen(GameCanvas.mainMenu, null, 0);
	}

	@Test
	public void upDownWrapSelectOpensAndBackReturns() throws Exception {
		MenuScroller main = GameCanvas.mainMenu;
		// Up from the first item wraps to the last, index 6, which is Exit.
		Phone.press(Phone.UP);
		assertEquals(6, main.selectedIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, main.selectedIndex);
		Phone.press(Phone.SELECT); // Continue, with no saved game: nothing opens
		assertSame(main, GameCanvas.currentScreen);
		// Two downs from Continue reach index 2, Options.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.optionsMenu, GameCanvas.currentScreen);
		Phone.press(Phone.SOFT_RIGHT);
		assertSame(main, GameCanvas.currentScreen);
		Phone.press(Phone.SOFT_RIGHT); // back on the main menu goes to Exit
		assertEquals(6, main.selectedIndex);
	}

	@Test
	public void helpPagesAndAboutWithTheVersion() throws Exception {
		// Four downs reach Help; the second select opens its first item.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
		assertSame(GameCanvas.controlsPage, GameCanvas.currentScreen); // Controls
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
		ScrollPage rules = GameCanvas.rulesPage;
		assertSame(rules, GameCanvas.currentScreen);
		Phone.press(Phone.DOWN); // the page is longer than the screen: it scrolls
		assertTrue(rules.pageOffset > 0);
		Phone.press(Phone.UP);
		assertEquals(0, rules.pageOffset);
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.aboutPage, GameCanvas.currentScreen); // About
		assertTrue(GameCanvas.versionText.contains("1.0.0"));
		assertEquals(1, GameData.textLines[14].length); // the version is drawn on the second line
		Phone.press(Phone.SOFT_RIGHT);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentScreen);
	}

	@Test
	public void eachPageScrollsByItsOwnGap() {
		// Two pages over the same text 47 with gaps 1 and 8; building the second must not change
		// how the first scrolls.
		ScrollPage page = new ScrollPage(47, GameCanvas.helpMenu, 0, 1, 5, false);
		new ScrollPage(47, GameCanvas.helpMenu, 0, 8, 5, false);
		page.scrollRows = 5;
		// Key 301 is down in the translated codes, so one step moves the offset by line height
		// plus 1.
		page.handleKey(301);
		assertEquals(GameData.lineHeight(47) + 1, page.pageOffset);
	}

	@Test
	public void highScoreTablesSwitchAndResetAsksFirst() throws Exception {
		// Both tables get a mark so the reset can be seen to clear them.
		c.scoreValues[0] = 500;
		c.hardScoreNames[9].append("X");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.highScoresScreen, GameCanvas.currentScreen);
		assertEquals(0, c.shownTable);
		Phone.press(Phone.RIGHT);
		assertEquals(1, c.shownTable);
		Phone.press(Phone.LEFT);
		assertEquals(0, c.shownTable);
		// Options > Reset high scores; back keeps the tables, select clears them
		Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.resetScoresPage, GameCanvas.currentScreen);
		Phone.press(Phone.SOFT_RIGHT);
		assertSame(GameCanvas.optionsMenu, GameCanvas.currentScreen);
		assertEquals(500, c.scoreValues[0]);
		// Select opens the reset page again and the second select confirms it.
		Phone.press(Phone.SELECT, Phone.SELECT);
		assertSame(GameCanvas.optionsMenu, GameCanvas.currentScreen);
		// After the reset every row of both tables reads RAY with 0.
		for (int i = 0; i < 10; i++) {
			assertEquals("RAY 0 RAY 0", c.scoreNames[i] + " " + c.scoreValues[i] + " " + c.hardScoreNames[i] + " "
					+ c.hardScoreValues[i]);
		}
	}

	@Test
	public void cheatCodeTypedQuicklyTogglesCheats() throws Exception {
		// Typed within one frame; the same six digits a second time turn cheats off, and the blink
		// shows both times.
		Phone.type('2', '2', '0', '3', '6', '9');
		assertTrue(c.cheatActivated);
		assertTrue(c.showingBlink);
		Phone.type('2', '2', '0', '3', '6', '9');
		assertFalse(c.cheatActivated);
		assertTrue(c.showingBlink);
	}
}
