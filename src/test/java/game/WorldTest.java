package game;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.Test;

import harness.GameHarness;

/**
 * J7 talk and quest, J8 event tile, J9 change map, J14 bosses and ending, J23 NPC shop, and the
 * rules they rest on. The world (maps, NPCs, events, routes) is read from the files under
 * src/main/resources/script.
 */
public class WorldTest extends GameCase {

	@Test
	public void talkingToTheQuestGiverGivesTheQuest() throws Exception {
		newGame();
		Object banoa = npc("52");
		Object doctor = npc("53");
		h.waitFor("\"!\" over the quest giver", 3000, () -> boolOf(banoa, "showHint"));
		assertFalse(boolOf(doctor, "showHint"));

		walkUntilTalk(GameHarness.RIGHT);
		int boxY = intOf("abcd.GameConfig", "limit") - 5;
		h.waitFor("box frame painted", 3000, () -> near(h.pixel(3, boxY), 0x9D8264));
		h.press(GameHarness.SELECT);
		h.press(GameHarness.SELECT);
		assertEquals("the third page is still open", 1, sceneState());
		assertEquals(0, quests()[0]);
		h.press(GameHarness.SELECT);
		h.waitFor("box closed", 3000, () -> sceneState() == 0);
		assertEquals(1, quests()[0]);
		assertEquals(1, intOf("elements.QuestPanel", "completedCount"));
		assertEquals(1, flag(2));
		assertTrue(boolOf(GameHarness.field(screen(), "hud"), "bannerShown"));
		h.waitFor("hints move to the doctor", 3000, () -> !boolOf(banoa, "showHint") && boolOf(doctor, "showHint"));
		assertNoErrors();
	}

	@Test
	public void eventTilePlaysItsSceneAndAnyKeySkipsIt() throws Exception {
		newGame();
		int gold = gold();
		walkUntil(GameHarness.DOWN, "scripted scene", () -> sceneState() == 2);
		Object scene = playScene();
		h.waitFor("the scene's lines appear one by one", 3000, () -> intOf(scene, "messageIndex") > 0);
		assertEquals(0, flag(4));
		h.press('1');
		h.waitFor("scene skipped", 3000, () -> sceneState() == 0);
		assertNull(((String[]) GameHarness.field(scene, "messages"))[0]);
		assertEquals(1, flag(4));
		assertEquals(gold + 100, gold());
		assertNoErrors();
	}

	@Test
	public void exitLeadsThroughTheLoadingScreenToTheTargetEntrance() throws Exception {
		newGameWithSound();
		warp(9, 0);
		Object music = h.get("abcd.GameConfig", "engine");
		walkUntil(GameHarness.DOWN, "loading screen", () -> screenState() == 1);
		h.waitFor("play", 15000, () -> screenState() == 0);
		assertEquals(0, intOf("abcd.GameConfig", "mode"));
		assertEquals(2, intOf("abcd.GameConfig", "subMode"));
		assertArrayEquals(new int[] { 13, 6 }, heroCell());
		assertEquals("facing left", 2, intOf(playScene(), "heroFrame"));
		Object scene = playScene();
		h.waitFor("place name slides in", 5000, () -> intOf(scene, "titlePhase") > 0);
		Object engine = h.get("abcd.GameConfig", "engine");
		assertNotSame("another music group starts its own music", music, engine);
		assertEquals(Player.STARTED, ((Player) GameHarness.field(engine, "player")).getState());
		assertNoErrors();
	}

	@Test
	public void bothBossesFallThenTheEndingLeadsToTheMenu() throws Exception {
		newGame();
		warp(9, 1);
		beatBoss("53");
		assertEquals(2, readBox());
		assertEquals(5, flag(8));

		warp(18, 0);
		beatBoss("51");
		assertEquals(2, readBox());
		assertEquals(5, flag(9));
		waitForScreen("ui.intro.IntroScreen");
		pressUntil("the second ending text", () -> intOf(screen(), "textIndex") == 1);
		pressUntil("the menu", () -> "ui.menu.MenuScreen".equals(screenName()));
		assertEquals("straight to the main menu", 6, intOf(screen(), "state"));
		assertFalse(boolOf("abcd.GameConfig", "dirty"));
		assertNoErrors();
	}

	@Test
	public void shopKeeperSellsWeaponsAndArmour() throws Exception {
		newGame();
		warp(0, 0);
		h.set("elements.PlayerProgress", "gold", Integer.valueOf(400));
		walkUntilTalk(GameHarness.UP);
		Object keeper = npc("51");
		h.press(GameHarness.SELECT);
		h.press(GameHarness.SELECT);
		h.waitFor("shop", 3000, () -> screenState() == 3);
		Object shop = GameHarness.field(screen(), "overlayScene");

		shopKey(GameHarness.SELECT);
		shopKey(GameHarness.SELECT);
		assertEquals("购买成功", 4, intOf(shop, "popupPhase"));
		assertEquals(340, gold());
		assertEquals(10, bag()[0][0]);
		shopKey(GameHarness.SELECT);
		shopKey(GameHarness.SELECT);
		shopKey(GameHarness.SELECT);
		assertEquals("已经拥有该物品", 3, intOf(shop, "popupPhase"));
		assertEquals(340, gold());
		shopKey(GameHarness.SELECT);
		shopKey(GameHarness.DOWN);
		shopKey(GameHarness.SELECT);
		shopKey(GameHarness.SELECT);
		assertEquals("armour bought", 4, intOf(shop, "popupPhase"));
		assertEquals(290, gold());
		assertEquals(16, bag()[1][0]);
		shopKey(GameHarness.SELECT);
		shopKey(GameHarness.RIGHT);
		shopKey(GameHarness.RIGHT);
		shopKey(GameHarness.SELECT);
		shopKey(GameHarness.SELECT);
		assertEquals("金额不足", 2, intOf(shop, "popupPhase"));
		assertEquals(290, gold());
		assertEquals(-1, bag()[1][2]);
		shopKey(GameHarness.SELECT);

		shopKey(GameHarness.SOFT_RIGHT);
		assertEquals(0, screenState());
		h.waitFor("the conversation ends in play", 3000, () -> sceneState() == 0);
		assertNull(GameHarness.field(playScene(), "dialog"));
		assertFalse(boolOf(keeper, "locked"));
		assertNoErrors();
	}

	/** Doctor before the quest: busy, no reward; with the quest: reward once; then thanks only. */
	@Test
	public void doctorRewardsTheActiveQuestOnlyOnce() throws Exception {
		newGame();
		int gold = gold();
		walkUntilTalk(GameHarness.UP);
		assertEquals("doctor_busy", dialogKey());
		assertEquals(1, readBox());
		assertEquals(0, quests()[0]);
		assertEquals(0, flag(3));
		assertEquals(gold, gold());

		warp(1, 1);
		walkUntilTalk(GameHarness.RIGHT);
		readBox();
		warp(1, 1);
		walkUntilTalk(GameHarness.UP);
		assertEquals(3, readBox());
		assertEquals(2, quests()[0]);
		assertEquals(gold + 50, gold());

		walkUntilTalk(GameHarness.UP);
		assertEquals("doctor_thanks", dialogKey());
		readBox();
		assertEquals(2, quests()[0]);
		assertEquals(1, intOf("elements.QuestPanel", "completedCount"));
		assertEquals(gold + 50, gold());
		assertNoErrors();
	}

	/** A tile event with a box (not a scene) gives its item when the box closes. */
	@Test
	public void chestTileOpensABoxThatGivesItsItem() throws Exception {
		newGame();
		warp(9, 0);
		walkUntilTalk(GameHarness.LEFT);
		assertEquals("staff", dialogKey());
		assertEquals(-1, ((int[][]) h.get("elements.PlayerProgress", "inventoryGrid"))[0][7]);
		assertEquals(2, readBox());
		assertEquals(57, ((int[][]) h.get("elements.PlayerProgress", "inventoryGrid"))[0][7]);
		assertEquals(1, flag(6));
		assertNoErrors();
	}

	/** A spent event tile stays quiet; an exit within the music group keeps the music and the entrance index. */
	@Test
	public void spentEventStaysQuietAndAnExitKeepsItsEntrance() throws Exception {
		newGame();
		walkUntil(GameHarness.DOWN, "scripted scene", () -> sceneState() == 2);
		h.press('1');
		h.waitFor("scene skipped", 3000, () -> sceneState() == 0);
		int gold = gold();
		hold(GameHarness.DOWN, 600);
		assertEquals(0, sceneState());
		assertEquals(gold, gold());

		Object music = h.get("abcd.GameConfig", "engine");
		walkUntilStopped(GameHarness.LEFT);
		walkUntil(GameHarness.DOWN, "loading screen", () -> screenState() == 1);
		h.waitFor("play", 15000, () -> screenState() == 0);
		assertEquals(0, intOf("abcd.GameConfig", "mode"));
		assertEquals(1, intOf("abcd.GameConfig", "subMode"));
		assertArrayEquals(new int[] { 3, 2 }, heroCell());
		assertSame(music, h.get("abcd.GameConfig", "engine"));
		assertNoErrors();
	}

	/** A boss box read after the revive time still removes the boss for good. */
	@Test
	public void bossStaysAwayWhenItsBoxIsClosedAfterTheReviveTime() throws Exception {
		newGame();
		warp(9, 1);
		Object boss = beatBoss("53");
		h.waitFor("revived behind the box", 30000, () -> !boolOf(boss, "sparkling"));
		readBox();
		assertEquals(5, flag(8));
		int x = intOf(boss, "x");
		Thread.sleep(1000);
		assertEquals("the boss no longer walks", x, intOf(boss, "x"));
		assertNull("nor throws", GameHarness.field(playScene(), "subSprites"));
		assertNoErrors();
	}

	// ---------------------------------------------------------------- helpers

	/** Same colour up to the display's rounding (a few steps per channel). */
	private static boolean near(int rgb, int expected) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((rgb >> shift & 255) - (expected >> shift & 255)) > 4) {
				return false;
			}
		}
		return true;
	}

	private int screenState() throws Exception {
		return intOf("ui.game.GameScreen", "state");
	}

	private int flag(int n) throws Exception {
		Hashtable slots = (Hashtable) GameHarness.field(h.get("ui.game.GameScreen", "script"), "slots");
		return intOf(slots.get(Integer.toString(n)), "value");
	}

	private int[] quests() throws Exception {
		return (int[]) h.get("elements.QuestPanel", "questStates");
	}

	private int gold() throws Exception {
		return intOf("elements.PlayerProgress", "gold");
	}

	/** The NPC (or monster, boss) under its key "51", "52", ... in the current scene. */
	private Object npc(String key) throws Exception {
		return ((Hashtable) GameHarness.field(GameHarness.field(playScene(), "level"), "npcs")).get(key);
	}

	/** Holds a direction until the condition holds, then lets go. */
	private void walkUntil(int key, String what, GameHarness.Condition condition) throws Exception {
		h.keyPressed(key);
		try {
			h.waitFor(what, 10000, condition);
		} finally {
			h.keyReleased(key);
			Thread.sleep(GameHarness.gapMillis);
		}
	}

	/** Walks into an NPC (or a box event tile) until the dialog box opens (GameScene state 1). */
	private void walkUntilTalk(int key) throws Exception {
		walkUntil(key, "dialog box", () -> sceneState() == 1);
	}

	/** Presses select until the dialog box closes; returns the number of presses (pages). */
	private int readBox() throws Exception {
		int pages = 0;
		while (sceneState() == 1) {
			assertTrue("box never closes", pages < 20);
			h.press(GameHarness.SELECT);
			pages++;
		}
		return pages;
	}

	private String dialogKey() throws Exception {
		return ((String[]) GameHarness.field(GameHarness.field(playScene(), "dialog"), "keys"))[0];
	}

	/** The hero's inner map cell (x, y) as loadMap places it at an entrance. */
	private int[] heroCell() throws Exception {
		int[] p = heroPixel();
		return new int[] { (p[0] - 24) / 24, p[1] / 24 };
	}

	/** Holds a direction until the hero (map position) stops moving, e.g. at a wall. */
	private void walkUntilStopped(int key) throws Exception {
		h.keyPressed(key);
		try {
			int[] last = heroPixel();
			for (int i = 0; i < 50; i++) {
				Thread.sleep(300);
				int[] now = heroPixel();
				if (i > 0 && now[0] == last[0] && now[1] == last[1]) {
					return;
				}
				last = now;
			}
			fail("never stopped");
		} finally {
			h.keyReleased(key);
			Thread.sleep(GameHarness.gapMillis);
		}
	}

	/** The hero's position on the map (sprite position plus the map's scroll). */
	private int[] heroPixel() throws Exception {
		Object scene = playScene();
		Object hero = GameHarness.field(scene, "hero");
		Object map = GameHarness.field(scene, "map");
		int offX = ((Integer) map.getClass().getMethod("getOffsetX").invoke(map)).intValue();
		int offY = ((Integer) map.getClass().getMethod("getOffsetY").invoke(map)).intValue();
		return new int[] { intOf(hero, "x") + offX, intOf(hero, "y") + offY };
	}

	/** A key for the shop, which drops keys that come within 3 updates of the last one. */
	private void shopKey(int key) throws Exception {
		h.press(key);
		Thread.sleep(150);
	}

	/** Presses select until the condition holds. */
	private void pressUntil(String what, GameHarness.Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			h.press(GameHarness.SELECT);
		}
	}

	/**
	 * Setup: the hero cannot die, the monsters are parked and the boss (NPC key) has 1 hp. Then the
	 * hero walks up into it, and back, until its defeat box opens. Returns the boss.
	 */
	private Object beatBoss(String key) throws Exception {
		for (Enumeration e = ((Hashtable) GameHarness.field(GameHarness.field(playScene(), "level"), "npcs")).elements(); e.hasMoreElements();) {
			Object s = e.nextElement();
			if (intOf(s, "kind") < 200) {
				GameHarness.setField(s, "active", Boolean.FALSE);
			}
		}
		Object boss = npc(key);
		GameHarness.setField(GameHarness.field(boss, "pattern"), "health", Integer.valueOf(1));
		long end = System.currentTimeMillis() + 30000;
		while (sceneState() != 1) {
			assertTrue("boss never beaten", System.currentTimeMillis() < end);
			h.set("elements.PlayerProgress", "hp", Integer.valueOf(9999));
			hold(GameHarness.UP, 500);
			if (sceneState() != 1) {
				hold(GameHarness.DOWN, 200);
			}
		}
		Object box = GameHarness.field(playScene(), "dialog");
		assertEquals("the defeat box", 2, intOf(box, "type"));
		assertEquals("1", dialogKey());
		h.waitFor("the box takes keys", 3000, () -> intOf(box, "timer") >= intOf(box, "delay"));
		return boss;
	}

	/** Sound on (left soft key at the prompt), then a new game up to play in mode 1. */
	private void newGameWithSound() throws Exception {
		startToPrompt();
		h.press(GameHarness.SOFT_LEFT);
		h.waitFor("main menu", 10000, () -> intOf(screen(), "state") == 6);
		h.press(GameHarness.SELECT);
		waitForScreen("ui.game.IntroScene");
		h.waitFor("play", 60000, () -> {
			if ("ui.game.IntroScene".equals(screenName())) {
				h.press(GameHarness.SOFT_RIGHT);
			}
			return "ui.game.GameScreen".equals(screenName()) && screenState() == 0;
		});
	}

	/** Setup: enters map mode at entrance sub the way an exit does (GameScreen.startMission(0)). */
	private void warp(int mode, int sub) throws Exception {
		h.set("abcd.GameConfig", "mode", Integer.valueOf(mode));
		h.set("abcd.GameConfig", "subMode", Integer.valueOf(sub));
		screen().getClass().getMethod("startMission", int.class).invoke(screen(), Integer.valueOf(0));
		h.waitFor("play in mode " + mode, 15000, () -> screenState() == 0);
	}
}
