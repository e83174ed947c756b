/*
 * Drives the game through Phone key presses and frame waits, on one canvas and engine started once
 * and shared by every test. Before each test the menu, cheat, pause and save flags are reset and
 * the main menu is shown, while the level, score and hero stay as the last test left them. Helpers
 * move the hero, set the fields a save keeps, and write data files into the classpath root for the
 * game to load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game: starting, play on the levels, pause, continue and the end of a game. */
public class PlayTest {
	static GameCanvas c;
	static GameEngine g;

	@BeforeClass
	public static void start() throws Exception {
		c = Phone.startInMainMenu();
		g = c.game;
	}

	/**
	 * Without this reset a test would start on whatever screen or flags the previous test left;
	 * tests that need a fresh level start one themselves.
	 */
	@Before
	public void mainMenu() {
		GameCanvas.mode = 0;
		GameCanvas.nameInputOpen = false;
		c.cheatActivated = false;
		g.pausedToMenu = false;
		g.saved = false;
		GameCanvas.difficultyMenu.selectedIndex = 0;
		GameCanvas.setCurrentScreen(GameCanvas.mainMenu, null, 0);
	}

	/** New game > Play > Normal or Hard. */
	static void newGame(boolean hard) throws Exception {
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.SELECT);
		Phone.press(hard ? new int[] { Phone.DOWN, Phone.SELECT } : new int[] { Phone.SELECT });
		assertEquals(1, GameCanvas.mode);
	}

	/** Puts the hero on the ground at x, facing right. */
	static void place(int x) {
		g.heroVy = 0;
		g.heroY = 264;
		g.heroX = x;
		g.heroDir = 1;
	}

	/** The fields a saved game keeps. */
	static void setGame(int level, int lives, int score, int coins, boolean hard, boolean saved) {
		// progress[0] is the level index, 0 for level one, and progress[1] the lives, as the tests
		// below check.
		g.progress[0] = level;
		g.progress[1] = lives;
		g.score = score;
		g.coins = coins;
		g.hardMode = hard;
		g.saved = saved;
	}

	/** Writes a data file where the MIDlet finds its own. */
	static void resource(String name, ByteArrayOutputStream bytes) throws Exception {
		// getResource("/") gives the root of the test classpath; Files.write creates the file or
		// truncates an earlier one, so a rerun replaces it.
		Files.write(Paths.get(PlayTest.class.getResource("/").toURI()).resolve(name), bytes.toByteArray());
	}

	/** One map cell of 2x1 tiles at a column: tile id at x 0 (none if 0) and the cell's solid flags. */
	static void mapCell(DataOutputStream out, int column, int id, int flags) throws Exception {
		out.write(new byte[] { 0, 0, (byte) column, 0 });
		// A count of 1 is followed by one three-byte entry that starts with the id; for id 0 the
		// count is 0 and no entry is written, which gives an empty cell.
		out.writeShort(id == 0 ? 0 : 1);
		out.write(id == 0 ? new byte[0] : new byte[] { (byte) id, 0, 0 });
		for (int i = 0; i < 5; i++) {
			out.writeShort(0); // layer 1 and the four skipped shorts
		}
		out.write(flags);
		out.writeShort(0); // objects
		out.writeShort(0); // entries
	}

	/**
	 * The key stays down for as many frames as the condition takes, so movement keeps going, and
	 * is released only once the condition holds.
	 */
	static void hold(int key, BooleanSupplier until) throws Exception {
		c.keyPressed(key);
		Phone.waitFor(until);
		c.keyReleased(key);
	}

	@Test
	public void newGameStartsLevelOneOrTwoAndAsksBeforeReplacingASave() throws Exception {
		newGame(false);
		assertEquals(0, g.progress[0]);
		assertEquals(3, g.progress[1]);
		assertFalse(g.hardMode);
		mainMenu();
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT); // Start at level 2
		assertEquals(1, GameCanvas.mode);
		assertEquals(1, g.progress[0]);
		mainMenu();
		// With a save present, choosing a new game goes through the replace page; confirming it
		// starts at level index 0 in hard mode and clears the save.
		g.saved = true;
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.replaceSavePage, GameCanvas.currentScreen); // page 106 asks
		Phone.press(Phone.SELECT);
		assertEquals(1, GameCanvas.mode);
		assertEquals(0, g.progress[0]);
		assertTrue(g.hardMode);
		assertFalse(g.saved);
	}

	@Test
	public void walkPicksUpACoinAndJumpsOntoAPlatform() throws Exception {
		newGame(false);
		int x = g.heroX;
		hold(Phone.RIGHT, () -> g.coins == 1);
		assertTrue(g.heroX > x);
		assertEquals(10, g.score);
		place(136);
		// UP is held until the hero is above 250, 14 px over the ground at 264; RIGHT is then held
		// in the air until x reaches 168.
		hold(Phone.UP, () -> g.heroY < 250);
		hold(Phone.RIGHT, () -> g.heroX >= 168);
		Phone.waitFor(() -> g.onGround);
		assertEquals(216, g.heroY); // on the platform, whose top is at 240
	}

	@Test
	public void gapCostsALifeButNotWithCheatsAndNoLivesEndsTheGame() throws Exception {
		newGame(false);
		place(296);
		hold(Phone.RIGHT, () -> g.dying);
		Phone.waitFor(() -> !g.dying);
		assertEquals(2, g.progress[1]);

		Phone.type('2', '2', '0', '3', '6', '9');
		assertTrue(c.cheatActivated);
		place(296);
		// With cheats on, falling below 290 costs no life and the hero is put back at startX;
		// standing 8 px left of the first enemy for three frames costs nothing either.
		hold(Phone.RIGHT, () -> g.heroY > 290);
		Phone.waitFor(() -> g.heroX == g.startX);
		place(g.enemyX[0] - 8);
		Phone.frames(3);
		assertEquals(2, g.progress[1]);
		assertFalse(g.dying);

		// The fall below is expected to end the game, so cheats must no longer be in effect after
		// this second entry; with lives set to 1 that fall takes the last one.
		Phone.type('2', '2', '0', '3', '6', '9');
		g.progress[1] = 1;
		place(296);
		hold(Phone.RIGHT, () -> g.waiting);
		assertEquals(2, g.playState); // game over
	}

	@Test
	public void shotDefeatsAnEnemyOnceOnNormalAndTwiceOnHard() throws Exception {
		newGame(false);
		place(400);
		// SELECT fires, and enemyHits[0] holds the hits still needed: on normal one shot takes it
		// to 0 for 100 points, while on hard the first shot leaves 1 and no points and the second
		// gives 200.
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> g.enemyHits[0] == 0);
		assertEquals(100, g.score);
		mainMenu();
		newGame(true);
		place(400);
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> g.enemyHits[0] == 1);
		assertEquals(0, g.score);
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> g.enemyHits[0] == 0);
		assertEquals(200, g.score);
	}

	@Test
	public void exitSavesTheNextLevelAndThePauseMenuLeadsToContinue() throws Exception {
		newGame(false);
		// Placed just before level one's exit; the check that score equals bonus needs no other
		// points to be scored on the way.
		place(1440);
		hold(Phone.RIGHT, () -> g.waiting);
		assertEquals(1, g.playState);
		assertTrue(g.bonus > 0);
		assertEquals(g.bonus, g.score); // the time bonus is added
		assertTrue(g.saved);
		Phone.press(Phone.SELECT);
		assertEquals(0, g.playState);
		assertEquals(1, g.progress[0]);

		Phone.press(Phone.SOFT_RIGHT);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentScreen);
		assertEquals(0, GameCanvas.mode);
		Phone.press(Phone.SELECT); // Resume
		assertEquals(1, GameCanvas.mode);
		// Each round sends SOFT_RIGHT, DOWN and SELECT yet reaches the next item down, so the
		// pause menu keeps the selection it was left on.
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.pauseOptionsMenu, GameCanvas.currentScreen); // Options
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.helpMenu, GameCanvas.currentScreen); // Help
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.leaveGamePage, GameCanvas.currentScreen); // Main menu asks
		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentScreen);
		Phone.press(Phone.UP, Phone.SELECT); // Continue
		assertEquals(1, GameCanvas.mode);
		assertEquals(1, g.progress[0]);
	}

	@Test
	public void continueAfterARestartKeepsLivesScoreCoinsAndDifficulty() throws Exception {
		setGame(1, 2, 1234, 5, true, true);
		// The fields are saved, then overwritten with fresh values, then loaded back, so the check
		// below sees the loaded values and not ones left in memory.
		c.saveProgress();
		setGame(0, 3, 0, 0, false, false);
		c.loadProgress();
		Phone.frames(2);
		Phone.press(Phone.SELECT);
		assertEquals(1, GameCanvas.mode);
		assertEquals("1 2 1234 5 true", g.progress[0] + " " + g.progress[1] + " " + g.score + " " + g.coins + " " + g.hardMode);
	}

	@Test
	public void lastExitEndsTheGameIntoTheNameDialogAndTheTable() throws Exception {
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT); // level 2, the last
		// Earlier tests can leave hard mode on; normal mode sends the score to table 0.
		g.hardMode = false;
		place(936);
		hold(Phone.RIGHT, () -> g.waiting);
		// Clearing the last level ends the game with playState 2, the same as losing all lives,
		// and writes no save.
		assertEquals(2, g.playState);
		assertFalse(g.saved);
		int score = g.score;
		Phone.press(Phone.SELECT);
		assertTrue(GameCanvas.nameInputOpen);
		assertEquals(0, GameCanvas.mode);
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, '3');
		Phone.press(Phone.SOFT_LEFT);
		assertSame(GameCanvas.highScoresScreen, GameCanvas.currentScreen);
		assertEquals(0, c.shownTable);
		assertEquals("D " + score, c.scoreNames[0] + " " + c.scoreValues[0]);
	}

	@Test
	public void mapWithCellsOutOfOrderAndAnEmptySlotLoadsDrawsAndCollides() throws Exception {
		newGame(false); // loads level 1's tiles
		mainMenu();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 0, 0, 3, 1, 2, 1, 16, 16, 0, 0, 0 }); // 3x1 map cells of 2x1 tiles, 16 px
		out.writeShort(2);
		mapCell(out, 2, 1, 1); // stored first, at column 2: tile 1 at x 0, whose top quarter is solid
		mapCell(out, 0, 0, 0); // then column 0, with no tile; column 1 has no cell at all
		resource("cells.map", bytes);
		TileMap map = new TileMap(GameCanvas.midlet);
		map.load("/cells.map");
		assertEquals(0, map.cellKinds[1].length); // read to the end

		// A new mutable MIDP image is white, which reads back as -1, so any other value means
		// something was drawn there.
		Image screen = Image.createImage(240, 320);
		int[] pixel = new int[1];
		map.draw(screen.getGraphics(), 0);
		// Column 2 starts at 2 columns of 2 tiles of 16 px = 64, so (72, 8) lies inside tile 1;
		// (8, 8) lies in the empty column 0.
		screen.getRGB(pixel, 0, 1, 72, 8, 1, 1);
		assertTrue(pixel[0] != -1); // tile 1 is drawn at x 64
		screen.getRGB(pixel, 0, 1, 8, 8, 1, 1);
		assertEquals(-1, pixel[0]);

		TileMap level = g.map;
		Method solid = GameEngine.class.getDeclaredMethod("solid", int.class, int.class);
		solid.setAccessible(true);
		g.map = map;
		try {
			// x 64 is column 2, solid at y 0 in its top quarter; x 0 is column 0 with flags 0; x
			// 40 / 32 px per column gives column 1, which has no cell.
			assertEquals("true false false", solid.invoke(g, 64, 0) + " " + solid.invoke(g, 0, 0) + " " + solid.invoke(g, 40, 0));
		} finally {
			// Put back even on failure so later tests still play on the real level.
			g.map = level;
		}
	}

	@Test
	public void packedSpriteOffsetsKeepTheirHighBits() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1); // one frame
		out.writeShort(0); // no sequences
		out.write(new byte[] { 4, 1, 0, 0x10, (byte) 0x90, (byte) 0x85 }); // format 4; one tile at 0x190, 0x085
		resource("packed.ani", bytes);
		SpriteAnimation sprite = new SpriteAnimation(GameCanvas.midlet, "/packed.ani", "/sprites.bgs", null, true, 0, 0);
		// 0x190 is 400 and 0x085 is 133; an x above 255 only comes out right if its ninth bit is
		// kept.
		assertEquals("400 133", sprite.tileX[0][0] + " " + sprite.tileY[0][0]);
	}

	@Test
	public void hidingTheCanvasDuringPlayDropsToThePauseMenu() throws Exception {
		newGame(false);
		Display display = Display.getDisplay(GameCanvas.midlet);
		display.setCurrent(new Form("call"));
		Phone.waitFor(() -> GameCanvas.mode == 0 && g.pausedToMenu && !c.musicResumed);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentScreen);
		display.setCurrent(c);
		Phone.waitFor(c::isShown);
		// The music comes back on the first key, not when the canvas is shown again.
		Phone.press(Phone.DOWN);
		assertTrue(c.musicResumed); // the first key brought the music back
	}
}
