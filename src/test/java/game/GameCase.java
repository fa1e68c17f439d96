package game;

import static org.junit.Assert.assertTrue;

import org.junit.After;

import harness.GameHarness;

/**
 * The shared start of every game test: the MIDlet through MicroEmulator, the splash, the sound
 * prompt and the main menu, and a new game up to play. Game classes are reached only through
 * the harness, never by name.
 */
public abstract class GameCase {
	protected GameHarness h;

	@After
	public void stopGame() {
		if (h != null) {
			h.stop();
		}
	}

	/** The screen Game updates and paints now. */
	protected Object screen() throws Exception {
		return h.get("abcd.Game", "currentScreen");
	}

	protected String screenName() throws Exception {
		Object s = screen();
		return s == null ? null : s.getClass().getName();
	}

	protected int intOf(String className, String field) throws Exception {
		return ((Integer) h.get(className, field)).intValue();
	}

	protected boolean boolOf(String className, String field) throws Exception {
		return ((Boolean) h.get(className, field)).booleanValue();
	}

	protected static boolean boolOf(Object target, String field) throws Exception {
		return ((Boolean) GameHarness.field(target, field)).booleanValue();
	}

	protected static int intOf(Object target, String field) throws Exception {
		return ((Integer) GameHarness.field(target, field)).intValue();
	}

	protected Object call(String className, String method) throws Exception {
		return h.midletClass(className).getMethod(method).invoke(null);
	}

	protected void waitForScreen(final String className) throws Exception {
		h.waitFor(className, 15000, () -> className.equals(screenName()));
	}

	/** Started, splash over, the menu screen showing the sound prompt. */
	protected void startToPrompt() throws Exception {
		h = GameHarness.start("abcd.GameMIDlet");
		waitForScreen("ui.menu.MenuScreen");
		h.waitFor("sound prompt", 5000, () -> intOf(screen(), "state") == 8);
	}

	/** Sound off (right soft key), then the logos, then the main menu (state 6). */
	protected void startToMenu() throws Exception {
		startToPrompt();
		h.press(GameHarness.SOFT_RIGHT);
		h.waitFor("main menu", 10000, () -> intOf(screen(), "state") == 6);
	}

	/** Main menu entry 0, the story skipped with the right soft key, then play in mode 1. */
	protected void newGame() throws Exception {
		startToMenu();
		newGameFromMenu();
	}

	/** Main menu entry 0 from the main menu, up to play in mode 1. */
	protected void newGameFromMenu() throws Exception {
		h.press(GameHarness.SELECT);
		waitForScreen("ui.game.IntroScene");
		h.waitFor("play", 60000, () -> {
			if ("ui.game.IntroScene".equals(screenName())) {
				h.press(GameHarness.SOFT_RIGHT);
			}
			return "ui.game.GameScreen".equals(screenName()) && intOf("ui.game.GameScreen", "state") == 0;
		});
	}

	/** Holds a key down for millis (the game walks while a direction is held), then lets go. */
	protected void hold(int key, long millis) throws Exception {
		h.keyPressed(key);
		Thread.sleep(millis);
		h.keyReleased(key);
		Thread.sleep(GameHarness.gapMillis);
	}

	/** The play scene (GameScene) of the running GameScreen. */
	protected Object playScene() throws Exception {
		return GameHarness.field(screen(), "playScene");
	}

	protected int pp(String field) throws Exception {
		return intOf("elements.PlayerProgress", field);
	}

	/** Setup: writes a PlayerProgress field. */
	protected void setPp(String field, int value) throws Exception {
		h.set("elements.PlayerProgress", field, value);
	}

	/** Calls a static (int, int) method of PlayerProgress, e.g. setSlot or removeItem. */
	protected Object ppCall(String method, int a, int b) throws Exception {
		return h.midletClass("elements.PlayerProgress").getMethod(method, int.class, int.class).invoke(null, a, b);
	}

	protected int[][] bag() throws Exception {
		return (int[][]) h.get("elements.PlayerProgress", "bagGrid");
	}

	/** GameScene.state: 0 walk, 1 dialog box, 2 scripted scene, 5 game over, 6 map panel. */
	protected int sceneState() throws Exception {
		return intOf("ui.game.GameScene", "state");
	}

	protected int[] equipSlots() throws Exception {
		return (int[]) h.get("elements.PlayerProgress", "equipSlots");
	}

	protected Object hud() throws Exception {
		return GameHarness.field(screen(), "hud");
	}

	protected Object hero() throws Exception {
		return GameHarness.field(playScene(), "hero");
	}

	/** The hero's x in map pixels (screen x plus the scroll). */
	protected int worldX() throws Exception {
		return intOf(hero(), "x") + intOf("elements.TileMap2", "scrollPixelX") + 24 * intOf("elements.TileMap2", "scrollTileX");
	}

	protected int worldY() throws Exception {
		return intOf(hero(), "y") + intOf("elements.TileMap2", "scrollPixelY") + 24 * intOf("elements.TileMap2", "scrollTileY");
	}

	protected void assertNoErrors() {
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}
}
