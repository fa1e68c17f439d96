/*
 * Plays through the new-game story, walking, quick keys, map changes, game over and standing
 * recovery by sending keys through the harness. It checks world positions, PlayerProgress values
 * and captured screen pixels. worldX and worldY from GameCase add the hero's screen coordinate to
 * the map scroll at 24 pixels a tile. whiteIn scans a band of a capture for a near-white pixel,
 * taken after a short sleep so that a frame is painted. play() and goTo() are the setups: the
 * first lets play update a few times, and the second moves to another map through the screen's
 * startMission.
 */
package game;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import harness.GameHarness;

/**
 * J5 new game, J6 walk, J12 quick keys, J13 return to the village, J15 game over, J24 recovery;
 * then the collision codes and the recovery modes the walk and J24 rest on.
 */
public class PlayTest extends GameCase {

	/** A new game, then a few updates of play before the first key. */
	private void play() throws Exception {
		newGame();
		// A frame count above 12 makes sure play has run a dozen updates before any key is sent.
		h.waitFor("a few updates of play", 3000, () -> intOf(playScene(), "frame") > 12);
	}

	/** Setup: the game's own map change (startMission) to mode/entrance, then play there. */
	private void goTo(int mode, int entrance) throws Exception {
		// mode and subMode are written first, then startMission(0) carries out the change to that
		// mode and entrance.
		h.set("abcd.GameConfig", "mode", mode);
		h.set("abcd.GameConfig", "subMode", entrance);
		Object game = screen();
		game.getClass().getMethod("startMission", int.class).invoke(game, 0);
		h.waitFor("play in mode " + mode, 20000,
				() -> intOf("ui.game.GameScreen", "state") == 0 && sceneState() == 0);
	}

	/** True when some pixel of the row band y0..y1 (x 20..219) is nearly white. */
	private static boolean whiteIn(BufferedImage img, int y0, int y1) {
		return whiteIn(img, 20, 219, y0, y1);
	}

	private static boolean whiteIn(BufferedImage img, int x0, int x1, int y0, int y1) {
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				// The mask keeps the top four bits of each channel, so a pixel counts as white
				// when every channel is 0xF0 or higher. For example, 0xF4F8F2 matches and 0xE0FFFF
				// does not.
				if ((img.getRGB(x, y) & 0xF0F0F0) == 0xF0F0F0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void newGameStorySkipsToWakingInLiliasHouse() throws Exception {
		startToMenu();
		h.press(GameHarness.SELECT);
		waitForScreen("ui.game.IntroScene");
		final Object intro = screen();
		// Phase 60 with dialogIndex of at least 1 means the story dialogue is already running, and
		// that is where the skip is tried.
		h.waitFor("the story's dialogue", 20000, () -> intOf(intro, "phase") == 60 && intOf(intro, "dialogIndex") >= 1);
		h.press(GameHarness.SOFT_RIGHT);
		assertTrue("the right soft key skips the dialogue", intOf(intro, "phase") >= 100);
		final Object[] wake = new Object[2];
		// The poll presses the soft key while an IntroScene remains. It also grabs the loading
		// screen's tips, plus a capture taken after 150 ms, once, on the poll that sees offsetX 1.
		h.waitFor("play", 60000, () -> {
			String name = screenName();
			if ("ui.game.IntroScene".equals(name)) {
				h.press(GameHarness.SOFT_RIGHT);
			} else if ("ui.LoadingScreen".equals(name) && intOf("abcd.GameConfig", "offsetX") == 1 && wake[0] == null) {
				wake[0] = GameHarness.field(screen(), "tips");
				Thread.sleep(150);
				wake[1] = h.screen();
			}
			return "ui.game.GameScreen".equals(name) && intOf("ui.game.GameScreen", "state") == 0;
		});
		assertNotNull("the loading screen ran with offsetX 1", wake[0]);
		// Only a prefix is compared, because the first element of the tips Vector may hold just
		// the start of a tip.
		String tipLine = (String) ((Vector) wake[0]).elementAt(0);
		boolean known = false;
		for (String tip : (String[]) h.get("tools.GameTexts", "tipMessages")) {
			known |= tip.startsWith(tipLine);
		}
		assertTrue("a tip was picked: " + tipLine, known);
		BufferedImage img = (BufferedImage) wake[1];
		// In that capture the wake-up text fills rows 160..178 and rows 200..300 stay dark, so
		// neither a tip nor a bar was drawn.
		assertTrue("the wake-up line at the centre", whiteIn(img, 160, 178));
		assertFalse("no tip or bar below it", whiteIn(img, 200, 300));
		assertEquals(0, intOf("abcd.GameConfig", "offsetX"));
		assertEquals(1, intOf("abcd.GameConfig", "mode"));
		assertEquals(1, intOf("abcd.GameConfig", "subMode"));
		assertEquals(0, sceneState());
		// A new game starts at tile (6, 8), which is world pixel (144, 192), facing down.
		assertEquals(6 * 24, worldX());
		assertEquals(8 * 24, worldY());
		assertEquals("facing down", 1, intOf(playScene(), "heroFrame"));
		assertNoErrors();
	}

	@Test
	public void heroWalksTheMapScrollsWallsStopAndThePlaceNameSlides() throws Exception {
		newGame();
		final Object scene = playScene();
		String name = ((String[]) h.get("tools.GameTexts", "placeNames"))[1];
		final int half = ((Font) h.get("tools.TextUtil", "bigFont")).stringWidth(name) / 2;
		// The place-name banner opens to half the name's width in the big font, then closes back
		// to 0 with titlePhase 3.
		h.waitFor("the place name open", 5000, () -> intOf(scene, "titlePhase") == 1 && intOf(scene, "scrollOffset") == half);
		h.waitFor("the place name closed", 8000, () -> intOf(scene, "titlePhase") == 3 && intOf(scene, "scrollOffset") == 0);

		int y0 = worldY();
		int screenY = intOf(hero(), "y");
		// 56 and 52 are the codes of '8' and '4', used here to walk down and left.
		hold(56, 400);
		assertTrue("8 walks down", worldY() > y0);
		assertEquals("below the centre the map scrolls, not the hero", screenY, intOf(hero(), "y"));
		assertTrue(intOf("elements.TileMap2", "scrollTileY") * 24 + intOf("elements.TileMap2", "scrollPixelY") > 2 * 24);

		hold(GameHarness.RIGHT, 3000);
		// The scroll stops at tile 4 at the map's right edge, and the hero stops at x = 13 × 24 −
		// 28 = 284.
		assertEquals("scrolled to the map's right end", 4, intOf("elements.TileMap2", "scrollTileX"));
		assertEquals("stopped by the wall in column 13", 13 * 24 - 28, worldX());
		hold(GameHarness.RIGHT, 400);
		assertEquals(13 * 24 - 28, worldX());
		hold(52, 300);
		assertTrue("4 walks left", worldX() < 13 * 24 - 28);
		assertEquals(0, sceneState());
		assertNoErrors();
	}

	@Test
	public void quickKeysUsePotionsToggleTheInfoAndOpenTheMap() throws Exception {
		play();
		final Object hud = hud();
		setPp("hp", 3);
		// 49, 51, 55 and 57 are the codes of '1', '3', '7' and '9'.
		h.press(49);
		assertEquals("1 fills hp", pp("maxHp"), pp("hp"));
		assertTrue("the potion effect", (Boolean) GameHarness.field(hud, "alertLeft"));
		assertEquals(4, pp("skillGaugeA"));
		h.waitFor("hp effect over", 10000, () -> !(Boolean) GameHarness.field(hud, "alertLeft"));

		setPp("mp", 3);
		// After removeItem(83, 4) one '3' uses up the last mp potion, so the next '3' finds none
		// and shows the shortage hint.
		ppCall("removeItem", 83, 4);
		h.press(51);
		assertEquals("3 fills mp", pp("maxMp"), pp("mp"));
		assertTrue((Boolean) GameHarness.field(hud, "alertRight"));
		assertEquals("the last mp potion is gone", -1, ((int[][]) h.get("elements.PlayerProgress", "inventoryGrid"))[3][3]);
		h.waitFor("mp effect over", 10000, () -> !(Boolean) GameHarness.field(hud, "alertRight"));
		setPp("mp", 3);
		h.press(51);
		assertTrue("no refill", pp("mp") < pp("maxMp"));
		assertTrue((Boolean) GameHarness.field(hud, "messageShown"));
		// The HUD shows the text at index messageType in hintMessages.
		assertEquals("物品不足", ((String[]) h.get("tools.GameTexts", "hintMessages"))[intOf(hud, "messageType")]);

		h.press(55);
		assertFalse("7 hides the info", (Boolean) GameHarness.field(hud, "visible"));
		h.press(55);
		assertTrue((Boolean) GameHarness.field(hud, "visible"));

		h.press(57);
		assertEquals("9 opens the map panel", 6, sceneState());
		assertTrue((Boolean) GameHarness.field(GameHarness.field(playScene(), "menu"), "visible"));
		Thread.sleep(150);
		// With no map for this mode the panel draws its no-map text in x 25..95, y 60..76. In the
		// village that band stays dark and an exit label appears at the top left.
		assertTrue("无地图 in the panel", whiteIn(h.screen(), 25, 95, 60, 76));
		h.press(57);
		assertEquals(0, sceneState());
		assertNull(GameHarness.field(playScene(), "menu"));

		goTo(0, 0);
		h.press(57);
		assertEquals(6, sceneState());
		Thread.sleep(150);
		BufferedImage map = h.screen();
		assertTrue("the village map's exit label", whiteIn(map, 12, 60, 10, 26));
		assertFalse(whiteIn(map, 25, 95, 60, 76));
		h.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, sceneState());
		assertNoErrors();
	}

	@Test
	public void returnMagicTakesTheHeroToTheVillage() throws Exception {
		play();
		// Items 57 and 30, plus equipment 20 in slot 3, prepare the return magic on '0' (48).
		ppCall("setSlot", 57, 1);
		ppCall("setSlot", 30, 1);
		equipSlots()[3] = 20;
		h.press(48);
		// The spell costs 5 mp, taking it from 20 to 15.
		assertEquals("5 mp spent", 15, pp("mp"));
		assertEquals(0, intOf("abcd.GameConfig", "mode"));
		assertEquals(0, intOf("abcd.GameConfig", "subMode"));
		assertEquals("loading", 1, intOf("ui.game.GameScreen", "state"));
		h.waitFor("play in the village", 20000, () -> intOf("ui.game.GameScreen", "state") == 0);
		assertEquals(0, sceneState());
		// The village's entrance 0 puts the hero at world (192, 120), facing down.
		assertEquals("entrance 0 at (8,6)", 8 * 24, worldX());
		assertEquals(5 * 24, worldY());
		assertEquals(1, intOf(playScene(), "heroFrame"));
		assertNoErrors();
	}

	@Test
	public void gameOverShowsItsTextAndAKeyReturnsToTheMenu() throws Exception {
		newGame();
		final Object scene = playScene();
		setPp("hp", 0);
		h.waitFor("game over", 3000, () -> sceneState() == 5);
		// A key pressed while exitTimer is still 6 or less must not leave game over. The check is
		// skipped when the timer has already passed 6.
		if (intOf(scene, "exitTimer") <= 6) {
			h.press(GameHarness.SELECT);
			assertEquals("keys wait for the text", 5, sceneState());
			assertEquals("ui.game.GameScreen", screenName());
		}
		// Once exitTimer passes 8, the capture must show the title band at the centre, the hint at
		// rows 296..314 and black at (5, 100).
		h.waitFor("the end text", 5000, () -> intOf(scene, "exitTimer") > 8);
		Thread.sleep(200);
		BufferedImage img = h.screen();
		assertTrue("游 戏 结 束 at the centre", whiteIn(img, 160, 178));
		assertTrue("the hint at the bottom", whiteIn(img, 296, 314));
		assertEquals(0, img.getRGB(5, 100) & 0xFFFFFF);
		final int wave = intOf(scene, "waveIndex");
		// The hint animates, so waveIndex must change within 2 s.
		h.waitFor("the hint waves", 2000, () -> intOf(scene, "waveIndex") != wave);
		h.press(GameHarness.SELECT);
		waitForScreen("ui.menu.MenuScreen");
		h.waitFor("main menu without the prompt", 10000, () -> intOf(screen(), "state") == 6);

		newGameFromMenu();
		assertEquals(1, intOf("abcd.GameConfig", "mode"));
		assertEquals("a new game is not over", 0, sceneState());
		// The new game after game over starts at 20 hp, 20 mp and their maxima, with 10 attack and
		// 10 defence, so nothing from the lost game carries over.
		assertEquals(20, pp("hp"));
		assertEquals(20, pp("maxHp"));
		assertEquals(20, pp("mp"));
		assertEquals(20, pp("maxMp"));
		assertEquals(10, pp("attack"));
		assertEquals(10, pp("defense"));
		assertNoErrors();
	}

	@Test
	public void standingRecoversHpAndMpOneASecond() throws Exception {
		newGame();
		final int maxHp = pp("maxHp");
		final int maxMp = pp("maxMp");
		setPp("hp", maxHp - 3);
		setPp("mp", maxMp - 3);
		// The clock starts before the key, so the elapsed time covers all three points of hp
		// recovery.
		long start = System.currentTimeMillis();
		h.press(GameHarness.SELECT);
		h.waitFor("one hp back", 2500, () -> pp("hp") == maxHp - 2);
		assertTrue("mp rises too", pp("mp") > maxMp - 3);
		h.waitFor("both full", 5000, () -> pp("hp") == maxHp && pp("mp") == maxMp);
		// Three points at one a second need at least 2 s after the first point.
		assertTrue("one a second", System.currentTimeMillis() - start >= 2000);
		// After another 1.2 s both are still at their maxima, so recovery stops at the cap.
		Thread.sleep(1200);
		assertEquals(maxHp, pp("hp"));
		assertEquals(maxMp, pp("mp"));
		assertNoErrors();
	}

	/** Code 1 blocks while the walk goes on, 2..9 end the walk; a blocked scroll is undone. */
	@Test
	public void collisionCodesBlockAndEndTheWalk() throws Exception {
		play();
		// collisionLayer is indexed [row + 1][column + 1], so [12][7] is inner cell (6, 11).
		short[][] layer = (short[][]) GameHarness.field(GameHarness.field(playScene(), "map"), "collisionLayer");
		layer[12][7] = 1; // inner cell (6,11), two rows below the hero's feet
		int screenY = intOf(hero(), "y");
		hold(GameHarness.DOWN, 1500);
		// The hero stops at y = 11 × 24 − 44 = 220, 44 px above the wall row's top edge.
		assertEquals("stopped above the wall", 11 * 24 - 44, worldY());
		assertEquals("the map scrolled, the hero stayed", screenY, intOf(hero(), "y"));
		h.keyPressed(GameHarness.DOWN);
		Thread.sleep(300);
		// Against code 1, pendingAction stays -2 and the walk goes on. Code 5 sets it to 0, which
		// ends the walk, and the hero does not move.
		assertEquals("a wall does not end the walk", -2, intOf("ui.game.GameScene", "pendingAction"));
		assertEquals(11 * 24 - 44, worldY());
		h.keyReleased(GameHarness.DOWN);
		Thread.sleep(200);
		layer[12][7] = 5;
		h.keyPressed(GameHarness.DOWN);
		Thread.sleep(300);
		assertEquals("code 5 ends the walk", 0, intOf("ui.game.GameScene", "pendingAction"));
		assertEquals(11 * 24 - 44, worldY());
		h.keyReleased(GameHarness.DOWN);
		assertEquals(0, sceneState());
		assertNoErrors();
	}

	/** hp recovery only in the listed modes (0..9, 11, 16, 17), else only with equipment 24 (+2). */
	@Test
	public void hpRecoversOnlyInTheListedModes() throws Exception {
		newGame();
		final int maxHp = pp("maxHp");
		h.set("abcd.GameConfig", "mode", 12);
		setPp("hp", maxHp - 9);
		h.press(GameHarness.SELECT);
		Thread.sleep(2300);
		// Mode 12 is not in the list, so 2.3 s of standing brings back no hp.
		assertEquals("no recovery in mode 12", maxHp - 9, pp("hp"));
		equipSlots()[4] = 24;
		// Equipment 24 in slot 4 adds 2 a second even in mode 12, taking hp from maxHp − 9 to
		// maxHp − 7.
		h.waitFor("2 a second with 24", 2500, () -> pp("hp") == maxHp - 7);
		equipSlots()[4] = -1;
		h.set("abcd.GameConfig", "mode", 11);
		final int hp = pp("hp");
		// In mode 11 one tick adds 1. After 0.4 s more at most one further tick can have come, so
		// hp stays at hp + 2 or below.
		h.waitFor("1 a second in mode 11", 2500, () -> pp("hp") == hp + 1);
		Thread.sleep(400);
		assertTrue(pp("hp") <= hp + 2);
		assertNoErrors();
	}
}
