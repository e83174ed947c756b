import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CoJGameMIDlet extends MIDlet {
	public Display display;//class handles display stuff for the MIDLet
	public GameCanvas gameScreen = null;//the game's canvas

	public CoJGameMIDlet(){
		// Display is fetched in the constructor so the canvas is shown before startApp runs.
		display = Display.getDisplay(this);//set display
		gameScreen = new GameCanvas(this);//create the canvas
		display.setCurrent(gameScreen);//set the canvas
	}

	public void startApp() {
		
	}

	public void pauseApp() {
	}

	public  void destroyApp(boolean unconditional){
		// Saves progress on every shutdown, including when the platform forces it, since
		// unconditional is ignored.
		gameScreen.saveProgress();
	}
}
