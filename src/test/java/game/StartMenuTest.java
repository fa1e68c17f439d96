/*
 * Drives the game MIDlet through the harness from launch through the splash and loading screens to
 * the main menu, then through each menu entry. Each test presses keys, reads the game's own fields
 * by class and field name, and ends by asserting that nothing was logged as an error.
 */
package game;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.media.Player;

import org.junit.Test;

import harness.GameHarness;

/** J1 start, J2 sound prompt and logos, J3 help, options and about, J4 quit. */
public class StartMenuTest extends GameCase {

	@Test
	public void splashPassesItsChecksThenTheLoadingScreenLeadsToTheMenu() throws Exception {
		h = GameHarness.start("abcd.GameMIDlet");
		h.waitFor("the splash image on screen", 5000, () -> {
			BufferedImage shown = h.screen();
			// The outer condition checks again on every row that an image exists and that GameView
			// is still current. The splash counts as shown once any pixel has a non-zero RGB value
			// after the alpha is masked off; otherwise the check returns false and waitFor polls
			// again.
			for (int y = 0; shown != null && "ui.game.GameView".equals(h.currentName()) && y < shown.getHeight(); y++) {
				for (int x = 0; x < shown.getWidth(); x++) {
					if ((shown.getRGB(x, y) & 0xFFFFFF) != 0) {
						return true;
					}
				}
			}
			return false;
		});
		h.waitForCurrent("abcd.Game", 15000);
		// The field holds a boxed Long, so it is cast before the comparison.
		assertEquals(2048L, ((Long) h.get("ui.game.GameView", "elapsed")).longValue());
		// These checks are method calls made through call, not field reads, and each must return
		// FALSE.
		assertEquals(Boolean.FALSE, call("ui.game.GameView", "hashMismatch7"));
		assertEquals(Boolean.FALSE, call("ui.game.GameView", "hashMismatch11"));
		assertEquals(Boolean.FALSE, call("ui.game.GameView", "hashMismatch19"));
		assertEquals("ui.LoadingScreen", screenName());
		waitForScreen("ui.menu.MenuScreen");
		assertEquals(8, intOf(screen(), "state"));
		assertNoErrors();
	}

	@Test
	public void leftSoftKeyTurnsSoundOnThenLogosThenMenu() throws Exception {
		startToPrompt();
		h.press(GameHarness.SOFT_LEFT);
		assertTrue(boolOf("abcd.GameConfig", "soundOn"));
		Player player = (Player) GameHarness.field(h.get("abcd.GameConfig", "engine"), "player");
		assertEquals(Player.STARTED, player.getState());
		assertEquals(1, intOf(screen(), "subState"));
		// No key is pressed here; the logos lead to state 6 by themselves within 10 s.
		h.waitFor("main menu", 10000, () -> intOf(screen(), "state") == 6);
		assertNoErrors();
	}

	@Test
	public void rightSoftKeyLeavesSoundOff() throws Exception {
		startToMenu();
		assertFalse(boolOf("abcd.GameConfig", "soundOn"));
		assertNoErrors();
	}

	@Test
	public void helpHasFourChaptersAndPages() throws Exception {
		startToMenu();
		h.press(new int[] { GameHarness.DOWN, GameHarness.DOWN, GameHarness.SELECT });
		Object menu = screen();
		assertEquals(3, intOf(menu, "state"));
		assertEquals(0, intOf(menu, "helpIndex"));
		int pages = intOf(menu, "pageCount");
		h.press(GameHarness.SELECT);
		// SELECT only turns to page 1 when the first chapter has more than one page; with a single
		// page it stays at 0.
		assertEquals(pages > 1 ? 1 : 0, intOf(menu, "pageIndex"));
		h.press(GameHarness.RIGHT);
		assertEquals(1, intOf(menu, "helpIndex"));
		assertEquals(0, intOf(menu, "pageIndex"));
		// Three more RIGHT presses from chapter 1 go to 2, then 3, then wrap to 0, and LEFT from 0
		// wraps back to 3.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT });
		assertEquals(0, intOf(menu, "helpIndex"));
		h.press(GameHarness.LEFT);
		assertEquals(3, intOf(menu, "helpIndex"));
		h.press(GameHarness.SOFT_RIGHT);
		assertEquals(6, intOf(menu, "state"));
		assertNoErrors();
	}

	@Test
	public void optionsToggleTheSoundAndAboutShowsItsText() throws Exception {
		startToMenu();
		h.press(new int[] { GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.SELECT });
		Object menu = screen();
		assertEquals(2, intOf(menu, "state"));
		h.press(GameHarness.SELECT);
		assertTrue(boolOf("abcd.GameConfig", "soundOn"));
		// Each SELECT flips soundOn, so two presses bring it back to off.
		h.press(GameHarness.SELECT);
		assertFalse(boolOf("abcd.GameConfig", "soundOn"));
		h.press(new int[] { GameHarness.SOFT_RIGHT, GameHarness.DOWN, GameHarness.SELECT });
		assertEquals(7, intOf(menu, "state"));
		String about = ((String[]) h.get("tools.GameTexts", "aboutTexts"))[0];
		// The about text is split into helpLines, so the first laid-out line must be a prefix of
		// the first about string.
		assertTrue(about.startsWith((String) ((java.util.Vector) GameHarness.field(menu, "helpLines")).elementAt(0)));
		assertNoErrors();
	}

	@Test
	public void lastEntryQuits() throws Exception {
		startToMenu();
		h.press(new int[] { GameHarness.UP, GameHarness.SELECT });
		h.waitFor("destroyed", 5000, () -> h.destroyed());
		assertNoErrors();
	}
}
