import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in this JVM, as MicroEmulator does, and presses keys as the
 * device does. One MIDlet per JVM: GameCanvas keeps its menus in statics.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Phone() {
	}

	/** Starts the MIDlet and waits until loading is over. */
	public static GameCanvas start() throws Exception {
		// Records are kept in memory, so each JVM starts with none and shows the first-start
		// pages.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "CoJGame.jad",
				"CoJGameMIDlet" });
		long end = System.currentTimeMillis() + 30000;
		// instance stays null until the canvas is built; then the intro must finish.
		while (GameCanvas.instance == null || GameCanvas.instance.introPlaying) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not finish loading");
			}
			Thread.sleep(20);
		}
		frames(2);
		return GameCanvas.instance;
	}

	/** Starts the MIDlet and passes the first-start pages: English, then sound on (volume 3). */
	public static GameCanvas startInMainMenu() throws Exception {
		GameCanvas c = start();
		press(SELECT, SELECT);
		return c;
	}

	/** Types keys quickly, as a player does: all within one frame, none consumed in between. */
	public static void type(int... keyCodes) throws InterruptedException {
		GameCanvas c = GameCanvas.instance;
		for (int k : keyCodes) {
			c.keyPressed(k);
			c.keyReleased(k);
		}
		// Waits until the loop has taken both the press and the release.
		waitFor(() -> !c.keyPressedFlag && !c.keyReleasedFlag);
		frames(1);
	}

	/** Presses and releases a key, each consumed by the update loop. */
	public static void press(int keyCode) throws InterruptedException {
		GameCanvas c = GameCanvas.instance;
		c.keyPressed(keyCode);
		// The press must be taken before the release, so the loop sees the key held for a frame.
		waitFor(() -> !c.keyPressedFlag);
		frames(1);
		c.keyReleased(keyCode);
		waitFor(() -> !c.keyReleasedFlag);
		frames(1);
	}

	public static void press(int... keyCodes) throws InterruptedException {
		for (int k : keyCodes) {
			press(k);
		}
	}

	/** Lets the update loop run about n frames. */
	public static void frames(int n) throws InterruptedException {
		// 110 ms per frame leaves slack over the game's 60 ms frame.
		Thread.sleep(110L * n);
	}

	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}
}
