/*
 * Drives the running game through GameHarness by reflection: it sets static fields by name,
 * invokes game methods, presses keys and polls fields until a condition holds or a timeout fails
 * the test. Each test starts with newGame, and the fight tests then call toRuins so that play is
 * in mode 9, the area where casting is allowed. The two play tests read the live scene, HUD and
 * PlayerProgress while the game keeps updating, so their checks wait on conditions rather than on
 * fixed frame counts. The last three tests call PlayerProgress directly and check its rules with
 * worked numbers.
 */
package game;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

import harness.GameHarness;

/**
 * J10 fight and J11 magic shot in the ruins (mode 9), then the PlayerProgress rules they rest on:
 * levels, exp scaling, casting refusals, item slots and potion gauges.
 */
public class FightTest extends GameCase {

	private static final String PP = "elements.PlayerProgress";

	private Object monster(String key) throws Exception {
		// npcs is keyed by the monster's code string; "52" is a kind 101 monster with 60 hp in
		// these tests.
		return ((Hashtable) GameHarness.field(GameHarness.field(playScene(), "level"), "npcs")).get(key);
	}

	private static int health(Object monster) throws Exception {
		return intOf(GameHarness.field(monster, "pattern"), "health");
	}

	private static boolean bool(Object target, String field) throws Exception {
		return ((Boolean) GameHarness.field(target, field)).booleanValue();
	}

	private String shownMessage() throws Exception {
		assertTrue("a HUD message shows", bool(hud(), "messageShown"));
		// The HUD stores only an index; the text is looked up in the hint table, where "<...>"
		// marks the part TextUtil highlights.
		return ((String[]) h.get("tools.GameTexts", "hintMessages"))[intOf(hud(), "messageType")];
	}

	/** Key 0, once the last HUD message has gone and the shot's 3-update cooldown has passed. */
	private void fire() throws Exception {
		h.waitFor("no message, shot cooldown", 3000, () -> !bool(hud(), "messageShown") && intOf(playScene(), "idleCount") > 2);
		h.press(48);
	}

	/** Setup: the game's own map change to the ruins, entrance 0 at (6,21). */
	private void toRuins() throws Exception {
		h.set("abcd.GameConfig", "mode", 9);
		h.set("abcd.GameConfig", "subMode", 0);
		Object game = screen();
		game.getClass().getMethod("startMission", int.class).invoke(game, 0);
		// Both state machines must be back at 0 and the scene must have run a few frames, or the
		// first key press may land during loading.
		h.waitFor("play in the ruins", 20000, () -> intOf("ui.game.GameScreen", "state") == 0
				&& intOf("ui.game.GameScene", "state") == 0 && intOf(playScene(), "frame") > 12);
		// Tiles are 24 px, so column 6 gives x 144; the hero stands on row 20, one row above the
		// entrance row, giving y 480.
		assertEquals(6 * 24, worldX());
		assertEquals(20 * 24, worldY());
	}

	/** Setup: puts a monster at a map position (world pixels). */
	private static void place(Object monster, int x, int y) throws Exception {
		GameHarness.setField(monster, "x", x);
		GameHarness.setField(monster, "y", y);
	}

	@Test
	public void walkingIntoAMonsterFightsItForExpGoldAndALevelUntilItComesBack() throws Exception {
		newGame();
		toRuins();
		setPp("maxHp", 500);
		setPp("hp", 500);
		setPp("exp", 40);
		final Object m = monster("52");
		assertEquals(101, intOf(m, "kind"));
		// 40 px to the left of the hero and 20 px below, close enough for it to come at the hero.
		place(m, worldX() - 40, worldY() + 20);
		final Object scene = playScene();
		final Object effects = GameHarness.field(scene, "effects");
		final boolean[] seen = new boolean[3];
		final int[] minHp = { 500 };
		long end = System.currentTimeMillis() + 60000;
		// stand until it comes at the hero, then walk into it until it falls
		Thread.sleep(1000);
		while (!bool(m, "sparkling")) {
			assertTrue("monster defeated in time", System.currentTimeMillis() < end);
			// 52 and 54 are the digit keys 4 and 6, which KeyMapper turns into left and right, so
			// the hero walks toward the monster.
			int key = intOf(m, "x") < worldX() ? 52 : 54;
			h.keyPressed(key);
			// Each burst holds the key about 400 ms while sampling the damage numbers, the monster
			// hp bar and the lowest hero hp.
			for (int i = 0; i < 20 && !bool(m, "sparkling"); i++) {
				seen[0] |= GameHarness.field(effects, "head") != null;
				seen[1] |= pp("targetMaxHp") == 60 && pp("targetHp") < 60 && pp("targetHp") > 0;
				minHp[0] = Math.min(minHp[0], pp("hp"));
				Thread.sleep(20);
			}
			h.keyReleased(key);
		}
		long defeated = System.currentTimeMillis();
		assertTrue("damage numbers", seen[0]);
		assertTrue("the monster hp bar", seen[1]);
		assertTrue("the hero lost hp", minHp[0] < 500);
		assertTrue(health(m) <= 0);
		boolean other = bool(monster("51"), "sparkling");
		// Kind 101 gives 15 exp, so 40 becomes 55; if monster 51 also fell, its 13 more make 68,
		// and either total passes the 50 needed for level 2.
		assertEquals("exp of kind 101 (and 100 if it fell too)", 40 + 15 + (other ? 13 : 0), pp("exp"));
		assertEquals("gold", 10 + (other ? 8 : 0), pp("gold"));
		assertEquals("level 2 at 50 exp", 2, pp("level"));
		assertEquals(100, pp("nextLevelExp"));
		assertEquals(505, pp("maxHp"));
		assertEquals(13, pp("attack"));

		Thread.sleep(4000);
		assertTrue("still down after 4 s", bool(m, "sparkling"));
		h.waitFor("it comes back", 20000, () -> !bool(m, "sparkling"));
		// Still down at 4 s and back after more than 6 s, so the respawn delay lies in between.
		assertTrue(System.currentTimeMillis() - defeated > 6000);
		assertEquals("with full hp", 60, health(m));
		assertNoErrors();
	}

	@Test
	public void magicShotFliesAndHitsOrShowsWhyNot() throws Exception {
		newGame();
		h.waitFor("a few updates of play", 3000, () -> intOf(playScene(), "frame") > 12);
		fire();
		// Without item 57 the shot is refused before anything else is checked.
		assertEquals("没有<神界之仗>", shownMessage());
		ppCall("setSlot", 57, 1);
		ppCall("setSlot", 28, 1);
		equipSlots()[3] = 18;
		fire();
		assertEquals("非战斗区域", shownMessage());
		// Outside a combat area the refusal comes before mp is spent, so mp stays at 20.
		assertEquals(20, pp("mp"));

		toRuins();
		equipSlots()[3] = -1;
		fire();
		assertEquals("请<激活魔法技能>", shownMessage());
		equipSlots()[3] = 18;
		setPp("mp", 0);
		fire();
		assertEquals("魔法值不足", shownMessage());
		// A refused cast adds no shot to the sprite list.
		assertNull("no shot", GameHarness.field(GameHarness.field(playScene(), "spriteList"), "head"));

		GameHarness.setField(screen(), "startTime", Long.valueOf(0L)); // no MP recovery meanwhile
		setPp("mp", 20);
		final Object m = monster("52");
		// The monster stands 100 px above the hero, in the shot's path.
		place(m, worldX(), worldY() - 100);
		Object spriteList = GameHarness.field(playScene(), "spriteList");
		h.waitFor("shot cooldown", 2000, () -> intOf(playScene(), "idleCount") > 2);
		h.keyPressed(48);
		h.waitFor("a shot", 1000, () -> GameHarness.field(spriteList, "head") != null);
		Object shot = GameHarness.field(spriteList, "head");
		int y0 = intOf(shot, "y");
		assertEquals("5 mp", 15, pp("mp"));
		h.waitFor("the shot hits", 2000, () -> health(m) < 60);
		h.keyReleased(48);
		assertTrue("it flew up", intOf(shot, "y") < y0);
		// A damage of 3 takes the monster from 60 to 57, the same value the target hp bar shows.
		assertEquals("attack * 2 - defence", 60 - 3, health(m));
		assertNotNull("a damage number", GameHarness.field(GameHarness.field(playScene(), "effects"), "head"));
		assertEquals(60, pp("targetMaxHp"));
		assertEquals(57, pp("targetHp"));
		assertNull("the shot is gone", GameHarness.field(spriteList, "head"));
		assertNoErrors();
	}

	/** Levels come at the cumulative table, one per call, and stop at 20; exp shrinks with the level. */
	@Test
	public void expTableAndExpScaling() throws Exception {
		newGame();
		h.set(PP, "statBonus", new int[] { 0, 0, 1, 1 });
		call(PP, "applyLevelStats");
		// Slot 0 sets exp to 49, one short of the 50 that level 2 needs.
		ppCall("setSlot", 0, 49);
		assertEquals(1, pp("level"));
		h.midletClass(PP).getMethod("addExp", int.class).invoke(null, 1);
		assertEquals(2, pp("level"));
		assertEquals(100, pp("nextLevelExp"));
		// With statBonus giving 1 each to hp and mp, the bonus is applied only once when the level
		// rises.
		assertEquals("the hp and mp bonus counts once", 35, pp("maxHp"));
		assertEquals(35, pp("hp"));
		assertEquals(35, pp("maxMp"));
		assertEquals(13, pp("attack"));
		assertEquals(13, pp("defense"));
		// 250 more exp passes both the 100 and the 200 thresholds, yet only one level is gained.
		h.midletClass(PP).getMethod("addExp", int.class).invoke(null, 250);
		assertEquals("one level per call", 3, pp("level"));
		assertEquals(200, pp("nextLevelExp"));
		setPp("level", 19);
		setPp("nextLevelExp", 4000);
		h.midletClass(PP).getMethod("addExp", int.class).invoke(null, 4000);
		assertEquals(20, pp("level"));
		assertEquals(4700, pp("nextLevelExp"));
		h.midletClass(PP).getMethod("addExp", int.class).invoke(null, 9000);
		assertEquals("level 20 is the cap", 20, pp("level"));
		// At the level cap the exp stays at the last threshold, 4700.
		assertEquals(4700, pp("exp"));

		// Against a level 3 monster a base of 10 stays 10 for levels 0 to 2, then becomes 5 for
		// levels 3 to 5, 2 for levels 6 and 7, and 1 after that.
		int[] expected = { 10, 10, 10, 5, 5, 5, 2, 2, 1, 1 };
		for (int level = 0; level < expected.length; level++) {
			Object got = h.midletClass(PP).getMethod("scaleExp", int.class, int.class, int.class).invoke(null, 10, level, 3);
			assertEquals("player level " + level + " against monster level 3", expected[level], ((Integer) got).intValue());
		}
		assertNoErrors();
	}

	/** tryCast checks the area first, then mp (3 with equipment 28), then the skill slot. */
	@Test
	public void castingRefusalsAndCosts() throws Exception {
		newGame();
		java.lang.reflect.Method tryCast = h.midletClass(PP).getMethod("tryCast");
		GameHarness.setField(screen(), "startTime", Long.valueOf(0L)); // no MP recovery meanwhile
		setPp("mp", 0);
		// Outside mode 9 the result is 1 even with mp 0, because the area is checked first.
		assertEquals("area before mp", 1, ((Integer) tryCast.invoke(null)).intValue());
		h.set("abcd.GameConfig", "mode", 9);
		equipSlots()[3] = 18;
		setPp("mp", 4);
		assertEquals(2, ((Integer) tryCast.invoke(null)).intValue());
		assertEquals("nothing taken", 4, pp("mp"));
		equipSlots()[4] = 28;
		equipSlots()[3] = -1;
		// Equipment 28 lowers the cost to 3, which 4 mp covers, so the empty skill slot gives 6.
		assertEquals("mp before the skill", 6, ((Integer) tryCast.invoke(null)).intValue());
		equipSlots()[3] = 19;
		assertEquals(0, ((Integer) tryCast.invoke(null)).intValue());
		assertEquals("3 mp with 28", 1, pp("mp"));
		equipSlots()[4] = -1;
		setPp("mp", 5);
		// Without 28 the cost is 5, so exactly 5 mp is enough and leaves 0.
		assertEquals(0, ((Integer) tryCast.invoke(null)).intValue());
		assertEquals(0, pp("mp"));
		assertNoErrors();
	}

	/** Item codes land in their cells; potion gauges cap at 999 and clear the cell at 0. */
	@Test
	public void itemSlotsAndPotionGauges() throws Exception {
		newGame();
		int[][] bag = (int[][]) h.get(PP, "bagGrid");
		int[][] inv = (int[][]) h.get(PP, "inventoryGrid");
		ppCall("setSlot", 23, 1);
		assertEquals(23, bag[2][1]);
		assertEquals(Boolean.TRUE, ppCall("removeItem", 23, 1));
		assertEquals(-1, bag[2][1]);
		ppCall("setSlot", 42, 1);
		assertEquals(42, inv[3][7]);
		ppCall("removeItem", 42, 1);
		assertEquals(-1, inv[3][7]);
		ppCall("setSlot", 80, 1);
		assertEquals(80, inv[3][0]);

		assertEquals(5, pp("skillGaugeA"));
		// The gauge starts at 5; adding 996 would make 1001, so it is capped at 999.
		ppCall("setSlot", 79, 996);
		assertEquals("capped", 999, pp("skillGaugeA"));
		assertEquals(Boolean.TRUE, ppCall("removeItem", 79, 998));
		assertEquals(1, pp("skillGaugeA"));
		assertEquals(79, inv[2][9]);
		// Using the last unit takes the gauge to 0 and clears its cell; after that, and for an
		// unknown code, removeItem returns false.
		assertEquals(Boolean.TRUE, ppCall("removeItem", 79, 1));
		assertEquals(-1, inv[2][9]);
		assertEquals(Boolean.FALSE, ppCall("removeItem", 79, 1));
		assertEquals(Boolean.FALSE, ppCall("removeItem", 99, 1));

		setPp("gold", 5);
		ppCall("setSlot", 1, 9999999);
		assertEquals(9999999, pp("gold"));
		assertNoErrors();
	}
}
