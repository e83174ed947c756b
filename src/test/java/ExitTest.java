/*
 * Exit opens a confirmation page; the no soft key returns to the main menu, and confirming saves
 * the settings and stops the update loop.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksThenSavesAndEnds() throws Exception {
		GameCanvas c = Phone.startInMainMenu();
		Phone.press(Phone.UP, Phone.SELECT);
		assertSame(GameCanvas.exitPage, GameCanvas.currentScreen);
		Phone.press(Phone.SOFT_RIGHT); // no
		assertSame(GameCanvas.mainMenu, GameCanvas.currentScreen);
		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.exitPage, GameCanvas.currentScreen);
		GameEngine.vibrationOn = false; // changed, not saved yet
		// Pressed without Phone.press, whose wait for a consumed release would never end once the
		// loop stops.
		c.keyPressed(Phone.SELECT);
		Phone.waitFor(() -> !c.running);
		Phone.waitFor(() -> !c.updateThread.isAlive());
		GameEngine.vibrationOn = true;
		c.loadProgress();
		assertFalse(GameEngine.vibrationOn);
	}
}
