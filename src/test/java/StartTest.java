/*
 * A first start shows the language menu with two entries; choosing the second loads language 1, so
 * text 8 comes out in that language, and the sound page that follows leads to the main menu with
 * volume 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartPicksLanguageThenSoundThenMainMenu() throws Exception {
		Phone.start();
		assertSame(GameCanvas.languageMenu, GameCanvas.currentScreen);
		assertEquals(2, GameCanvas.languageMenu.items.size());
		assertEquals("English", GameData.getText(1000));
		assertEquals("Polski", GameData.getText(1001));

		Phone.press(Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.soundPage, GameCanvas.currentScreen);
		assertEquals(1, GameData.loadedLanguage);
		assertEquals("Nowa gra", GameData.getText(8));

		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentScreen);
		assertEquals(3, GameCanvas.volumeItem.value);
	}
}
