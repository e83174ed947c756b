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
	public void cheatCodeTypedQuicklyTogglesCheats() throws Exception {
		Phone.type('2', '2', '0', '3', '6', '9');
		assertTrue(c.cheatActivated);
		assertTrue(c.showingBlink);
		Phone.type('2', '2', '0', '3', '6', '9');
		assertFalse(c.cheatActivated);
		assertTrue(c.showingBlink);
	}
}
