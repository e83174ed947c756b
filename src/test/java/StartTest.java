import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartPicksLanguageThenSoundThenMainMenu() throws Exception {
		Phone.start();
		assertSame(GameCanvas.levelSelectMenu, GameCanvas.currentScreen);
		assertEquals(2, GameCanvas.levelSelectMenu.items.size());
		assertEquals("English", GameData.getText(1000));
		assertEquals("Polski", GameData.getText(1001));

		Phone.press(Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.startMenu, GameCanvas.currentScreen);
		assertEquals(1, GameData.selectedLevel);
		assertEquals("Nowa gra", GameData.getText(8));

		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentScreen);
		assertEquals(3, GameCanvas.livesCounter.cursor);
	}
}
