import javax.microedition.lcdui.Graphics;

public final class GameEngine {
	public static boolean sfxOnFlag = true;
	public boolean exitPending, paused, transitioning, waiting, hasItems, locked, flagged;
	public boolean sfxOn, saved, hasSave;
	public int listMode, bonus, coins, levelScore;
	public int[] progress = new int[2];
	public boolean[] flags = new boolean[2];
	public SpriteAnimation[] currentScreen;
	public CoJGameMIDlet midlet;

	public GameEngine(CoJGameMIDlet midlet) { this.midlet = midlet; }
	public void startLevel(int n) {}
	public void resume() {}
	public void tick() {}
	public void draw(Graphics g) {}
	public void pressKey(int k) {}
	public void releaseKey(int keyCode) {}
	public void nextTurn() {}
	public void resetState() {}
}
