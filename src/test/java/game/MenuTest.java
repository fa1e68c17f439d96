/*
 * Drives the in-game menu with key presses through the harness and checks the results by reading
 * game fields reflectively. Each test starts a new game through GameCase and opens the tab strip
 * with the left soft key. openTab reaches a tab by counting RIGHT presses from tab 0. The
 * assertions follow the view's screenState, GameScreen.state and PlayerProgress values. saveToSlot
 * and waitForLoad hold the shared save and load sequences, and flags are read and written through
 * the GameScreen script's slots Hashtable.
 */
package game;

import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.media.Player;

import org.junit.Test;

import harness.GameHarness;

/**
 * J16 in-game menu, J17 menu shop, J18 save, J19 load, J20 equipment, J21 items, J22 settings and
 * help, and the save/load rules (every record through slot 1, the data-not-loaded wait, empty slots).
 * Each test starts a new game and opens the menu with the left soft key in play.
 */
public class MenuTest extends GameCase {

	/**
	 * Class names that are handed to h.get and h.set, which read fields by class name, unlike the
	 * instance fields that are read with GameHarness.field.
	 */
	static final String VIEW = "ui.game.GameView";
	static final String SCREEN = "ui.game.GameScreen";
	static final String PLAYER = "elements.PlayerProgress";
	static final String CONFIG = "abcd.GameConfig";

	@Test
	public void leftSoftKeyOpensTheTabStripWhichMovesOpensAndGoesBack() throws Exception {
		newGame();
		openMenu();
		Object view = view();
		assertEquals(0, intOf(view, "tabIndex"));
		// LEFT from tab 0 wraps to 5 and RIGHT from 5 wraps back to 0, so the strip holds tabs
		// 0..5 and both directions wrap.
		h.press(GameHarness.LEFT);
		assertEquals(5, intOf(view, "tabIndex"));
		h.press(GameHarness.RIGHT);
		assertEquals(0, intOf(view, "tabIndex"));
		h.press(new int[] { GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT });
		assertEquals(3, intOf(view, "tabIndex"));
		// SELECT on tab 3 opens the equipment page: the view's screenState becomes 3 while
		// GameScreen stays in its menu state 2. A single right soft key then goes straight back to
		// play.
		h.press(GameHarness.SELECT);
		assertEquals(3, intOf(VIEW, "screenState"));
		assertEquals(2, intOf(SCREEN, "state"));
		h.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, intOf(SCREEN, "state"));
		// Opened again after a sub-screen visit: the strip, not the last page.
		openMenu();
		assertEquals(0, intOf(view, "tabIndex"));
		h.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, intOf(SCREEN, "state"));
		assertNoErrors();
	}

	@Test
	public void shopTakesThePriceAddsTheItemAndRefusesWhenShortOrOwned() throws Exception {
		newGame();
		// 1000 gold covers the 800 of cell 0, but the 200 left after that purchase cannot cover
		// the 1500 of cell 1, so one run checks both a sale and the short-of-money refusal.
		h.set(PLAYER, "gold", Integer.valueOf(1000));
		openTab(0);
		assertEquals(5, intOf(VIEW, "screenState"));
		Object shop = GameHarness.field(view(), "shopScreen");
		// Cell 0 sells item 34 for 800.
		h.press(new int[] { GameHarness.SELECT, GameHarness.SELECT });
		// The first SELECT picks the cell and the second confirms it. The purchase leaves 1000 −
		// 800 = 200 gold and puts item 34 in bag row 4, column 0.
		assertEquals(4, intOf(shop, "dialogState"));
		assertEquals(200, intOf(PLAYER, "gold"));
		assertEquals(34, bag()[4][0]);
		// Buying cell 0 again is refused with dialogState 3 and no gold taken, because item 34 is
		// already owned.
		h.press(new int[] { GameHarness.SELECT, GameHarness.SELECT, GameHarness.SELECT });
		assertEquals("已经拥有该物品", 3, intOf(shop, "dialogState"));
		assertEquals(200, intOf(PLAYER, "gold"));
		// Cell 1 sells item 35 for 1500.
		h.press(new int[] { GameHarness.SELECT, GameHarness.RIGHT, GameHarness.SELECT, GameHarness.SELECT });
		assertEquals("金额不足", 2, intOf(shop, "dialogState"));
		assertEquals(200, intOf(PLAYER, "gold"));
		// Bag row 4, column 1 stays -1, the empty value, so a refused sale adds nothing.
		assertEquals(-1, bag()[4][1]);
		h.press(new int[] { GameHarness.SELECT, GameHarness.SOFT_RIGHT });
		assertEquals(0, intOf(SCREEN, "state"));
		assertNoErrors();
	}

	@Test
	public void saveFillsTheSlotWithTimeDateAndLevelButNotInMode15() throws Exception {
		newGame();
		// Level 4 is set before saving so that slotLevels[0] can be checked against a known value.
		h.set(PLAYER, "level", Integer.valueOf(4));
		openTab(1);
		assertEquals(6, intOf(VIEW, "screenState"));
		// The save tab opens on the slot list (6). SELECT on slot 0 shows the confirm page (11),
		// and the second SELECT starts the save.
		h.press(GameHarness.SELECT);
		assertEquals(11, intOf(VIEW, "screenState"));
		h.press(GameHarness.SELECT);
		final Object view = view();
		// The save is not finished when the key press returns, so the test polls for up to 3 s
		// until the done page (14) shows and the view's saving flag has cleared.
		h.waitFor("存档成功", 3000, () -> intOf(VIEW, "screenState") == 14 && !boolOf(view, "saving"));
		Calendar now = Calendar.getInstance();
		// In a slotTimes row, indices 0 and 1 hold the hour and minute, and indices 3, 4 and 5
		// hold the year, month and day. The month is stored 1-based, hence the + 1 on Calendar's
		// 0-based MONTH. Hour and minute are only range-checked because the clock may move on
		// between the save and the check.
		int[] time = ((int[][]) GameHarness.field(view, "slotTimes"))[0];
		assertEquals(now.get(Calendar.YEAR), time[3]);
		assertEquals(now.get(Calendar.MONTH) + 1, time[4]);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), time[5]);
		assertTrue(time[0] >= 0 && time[0] < 24 && time[1] >= 0 && time[1] < 60);
		assertEquals(4, ((int[]) GameHarness.field(view, "slotLevels"))[0]);
		h.press(GameHarness.SELECT);
		assertEquals(6, intOf(VIEW, "screenState"));
		h.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, intOf(SCREEN, "state"));

		// Mode 15: the confirm page shows "此场景不能存档" and any key returns to play unsaved.
		h.set(CONFIG, "mode", Integer.valueOf(15));
		openTab(1);
		// DOWN picks slot 1. Its slotTimes row must still start with -1 afterwards, which shows
		// that nothing was written.
		h.press(new int[] { GameHarness.DOWN, GameHarness.SELECT });
		assertEquals(11, intOf(VIEW, "screenState"));
		h.press(GameHarness.SELECT);
		assertEquals(0, intOf(SCREEN, "state"));
		assertFalse(boolOf(view, "saving"));
		assertEquals(-1, ((int[][]) GameHarness.field(view, "slotTimes"))[1][0]);
		// Mode is set back to 1, the mode of a new game, before the final error check.
		h.set(CONFIG, "mode", Integer.valueOf(1));
		assertNoErrors();
	}

	@Test
	public void equippingABagItemSetsItsSlotAndTheStats() throws Exception {
		newGame();
		setSlot(11, 1); // sword, bag cell 1, attack +16
		setSlot(17, 1); // armour, bag cell 7, defence +9
		// Both stats are still 10 right after setSlot, so holding gear changes nothing until it is
		// equipped.
		assertEquals(10, intOf(PLAYER, "attack"));
		assertEquals(10, intOf(PLAYER, "defense"));
		openTab(3);
		// equipSlots[0] records the bag cell (1), not the item code (11), and attack becomes 10 +
		// 16 = 26.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.SELECT });
		assertEquals(1, equip()[0]);
		assertEquals(26, intOf(PLAYER, "attack"));
		// DOWN from cell 1 reaches cell 7, so this grid is six cells a row. Equipping cell 7 gives
		// a defence of 10 + 9 = 19.
		h.press(new int[] { GameHarness.DOWN, GameHarness.SELECT });
		assertEquals(7, equip()[1]);
		assertEquals(19, intOf(PLAYER, "defense"));
		// An empty cell equips nothing.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.SELECT });
		assertEquals(7, equip()[1]);
		h.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, intOf(SCREEN, "state"));
		assertNoErrors();
	}

	@Test
	public void itemsRefillRaiseReturnHomeOrAreMarkedSelected() throws Exception {
		newGame();
		for (int code = 40; code <= 43; code++) {
			setSlot(code, 1);
		}
		setSlot(80, 1);
		// hp 3 and mp 2 sit well below their maxima, so each potion's refill is plain to see.
		h.set(PLAYER, "hp", Integer.valueOf(3));
		h.set(PLAYER, "mp", Integer.valueOf(2));
		openTab(4);
		assertEquals(4, intOf(VIEW, "screenState"));
		// Cell 1 holds item 1, which is only marked.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.SELECT });
		// equipSlots[5] records the selected cell.
		assertEquals(1, equip()[5]);
		// Cell 29: HP potion.
		h.press(new int[] { GameHarness.LEFT, GameHarness.LEFT, GameHarness.DOWN, GameHarness.DOWN, GameHarness.SELECT });
		assertEquals(intOf(PLAYER, "maxHp"), intOf(PLAYER, "hp"));
		assertEquals(4, intOf(PLAYER, "skillGaugeA"));
		// Cell 33: MP potion.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.SELECT });
		assertEquals(intOf(PLAYER, "maxMp"), intOf(PLAYER, "mp"));
		assertEquals(4, intOf(PLAYER, "skillGaugeB"));
		// Cells 35..38: items 40..43.
		int attack = intOf(PLAYER, "attack"), defense = intOf(PLAYER, "defense");
		int maxHp = intOf(PLAYER, "maxHp"), maxMp = intOf(PLAYER, "maxMp");
		// Each RIGHT, SELECT pair uses the next cell from 35 to 38. One of each permanent item is
		// expected to add +5 attack, +5 defence, +10 max hp, +10 max mp and one count in each
		// statBonus entry.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.SELECT, GameHarness.RIGHT, GameHarness.SELECT,
				GameHarness.RIGHT, GameHarness.SELECT, GameHarness.RIGHT, GameHarness.SELECT });
		assertEquals(attack + 5, intOf(PLAYER, "attack"));
		assertEquals(defense + 5, intOf(PLAYER, "defense"));
		assertEquals(maxHp + 10, intOf(PLAYER, "maxHp"));
		assertEquals(maxMp + 10, intOf(PLAYER, "maxMp"));
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, (int[]) h.get(PLAYER, "statBonus"));
		// Used items leave the grid: row 3, columns 5..8 (cells 35..38) are all -1 afterwards.
		assertArrayEquals(new int[] { -1, -1, -1, -1 }, java.util.Arrays.copyOfRange(inventory()[3], 5, 9));
		// Cell 30: item 80 returns to the village.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.SELECT });
		// The trip home passes through loading, so the test polls for play in mode 0. It then
		// expects entrance 0 and cell 30 emptied by using the item.
		h.waitFor("village", 15000, () -> intOf(SCREEN, "state") == 0 && intOf(CONFIG, "mode") == 0);
		assertEquals(0, intOf(CONFIG, "subMode"));
		assertEquals(-1, inventory()[3][0]);
		assertNoErrors();
	}

	@Test
	public void settingsQuestLogSoundAndInfo() throws Exception {
		newGame();
		// Talking to Banoa first makes quest 0 active, so the quest log has an entry to open.
		talkToBanoa();
		openTab(5);
		// The settings list has seven options that wrap: 0 quest log, 1 sound, 2 help, 3 info, 4
		// view map, 5 continue, 6 back to the menu.
		assertEquals(8, intOf(VIEW, "screenState"));
		Object view = view();
		// 0 quest log: list, detail, count of known quests.
		h.press(GameHarness.SELECT);
		assertEquals(15, intOf(VIEW, "screenState"));
		Object quests = GameHarness.field(view, "questPanel");
		assertEquals(1, intOf("elements.QuestPanel", "completedCount"));
		// SELECT opens the entry in detail (mode 1) with at least one page. The right soft key
		// steps back to the list (mode 0), and a second press returns to the settings page (8).
		h.press(GameHarness.SELECT);
		assertTrue(boolOf(quests, "panelOpen"));
		assertEquals(1, intOf(quests, "mode"));
		assertTrue(intOf(quests, "pageCount") >= 1);
		h.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, intOf(quests, "mode"));
		h.press(GameHarness.SOFT_RIGHT);
		assertEquals(8, intOf(VIEW, "screenState"));
		// 1 sound.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.SELECT });
		assertTrue(boolOf(CONFIG, "soundOn"));
		// The sound engine's MMAPI Player is checked directly, so the toggle must start and stop
		// playback, not only flip soundOn.
		Player player = (Player) GameHarness.field(h.get(CONFIG, "engine"), "player");
		assertEquals(Player.STARTED, player.getState());
		h.press(GameHarness.SELECT);
		assertFalse(boolOf(CONFIG, "soundOn"));
		assertTrue(player.getState() != Player.STARTED);
		// 3 info.
		Object hud = GameHarness.field(screen(), "hud");
		// Info toggles the HUD's visible flag on each selection, the same flag that the '7' quick
		// key flips in play.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.SELECT });
		assertFalse(boolOf(hud, "visible"));
		h.press(GameHarness.SELECT);
		assertTrue(boolOf(hud, "visible"));
		assertNoErrors();
	}

	@Test
	public void helpFromSettingsAndFromTheRightSoftKeyInPlay() throws Exception {
		newGame();
		openTab(5);
		// Two RIGHTs from option 0 reach option 2, help, which must have filled helpLines.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.SELECT });
		Object view = view();
		assertEquals(10, intOf(VIEW, "screenState"));
		assertTrue(((java.util.Vector) GameHarness.field(view, "helpLines")).size() > 0);
		// Four chapters (left/right, wrapping); chapter 3 has two pages (select).
		h.press(new int[] { GameHarness.LEFT, GameHarness.SELECT });
		// LEFT from chapter 0 wraps to chapter 3, and SELECT turns to its second page. Three
		// RIGHTs then go 3 → 0 → 1 → 2, and a change of chapter resets the page to 0.
		assertEquals(3, intOf(view, "helpChapter"));
		assertEquals(1, intOf(view, "page"));
		h.press(new int[] { GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT });
		assertEquals(2, intOf(view, "helpChapter"));
		assertEquals(0, intOf(view, "page"));
		h.press(GameHarness.SOFT_RIGHT);
		assertEquals(8, intOf(VIEW, "screenState"));
		// The cursor is still on help (2) when the settings page returns, so three RIGHTs reach 5,
		// continue.
		h.press(new int[] { GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.SELECT }); // 5 continue
		assertEquals(0, intOf(SCREEN, "state"));
		// In play the right soft key opens help directly (GameScreen 2, view 10) and a second
		// press closes it. This is done twice to show that it opens again.
		for (int i = 0; i < 2; i++) {
			h.press(GameHarness.SOFT_RIGHT);
			assertEquals(2, intOf(SCREEN, "state"));
			assertEquals(10, intOf(VIEW, "screenState"));
			h.press(GameHarness.SOFT_RIGHT);
			assertEquals(0, intOf(SCREEN, "state"));
		}
		assertNoErrors();
	}

	@Test
	public void settingsViewMapContinueAndBackToTheMainMenu() throws Exception {
		newGame();
		openTab(5);
		// Three LEFTs wrap from 0 to 4, view map, which returns to play with the scene in its
		// map-panel state 6.
		h.press(new int[] { GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.SELECT }); // 4 view map
		assertEquals(0, intOf(SCREEN, "state"));
		assertEquals(6, intOf("ui.game.GameScene", "state"));
		assertTrue(boolOf(GameHarness.field(playScene(), "menu"), "visible"));
		// '9', the map quick key in play, also closes the panel.
		h.press('9');
		assertEquals(0, intOf("ui.game.GameScene", "state"));
		openTab(5);
		h.press(new int[] { GameHarness.LEFT, GameHarness.LEFT, GameHarness.SELECT }); // 5 continue
		assertEquals(0, intOf(SCREEN, "state"));
		openTab(5);
		h.press(new int[] { GameHarness.LEFT, GameHarness.SELECT }); // 6 back to the menu
		waitForScreen("ui.menu.MenuScreen");
		// The main menu is awaited directly at state 6, without the sound prompt (8) that a fresh
		// start shows.
		h.waitFor("main menu without the prompt", 10000, () -> intOf(screen(), "state") == 6);
		assertNoErrors();
	}

	@Test
	public void loadFromTheMenuResumesTheSavedMapSpotStatsItemsFlagsAndQuests() throws Exception {
		newGame();
		talkToBanoa();
		setSlot(80, 1);
		h.set(PLAYER, "gold", Integer.valueOf(321));
		// The hero's screen position and the map's tile scroll are recorded before the save,
		// because the load must restore both.
		Object hero = GameHarness.field(playScene(), "hero");
		int x = intOf(hero, "x"), y = intOf(hero, "y");
		int tileX = intOf("elements.TileMap2", "scrollTileX"), tileY = intOf("elements.TileMap2", "scrollTileY");
		saveToSlot(0);
		// Changed after the save: gold, flag 2 and quest 0, then item 80 takes the hero home.
		h.set(PLAYER, "gold", Integer.valueOf(5));
		setFlag(2, 0);
		((int[]) h.get("elements.QuestPanel", "questStates"))[0] = 0;
		openTab(4);
		// UP from cell 0 wraps to the bottom row's cell 30, item 80, so the grid has four rows.
		h.press(new int[] { GameHarness.UP, GameHarness.SELECT });
		h.waitFor("village", 15000, () -> intOf(SCREEN, "state") == 0 && intOf(CONFIG, "mode") == 0);
		openTab(2);
		assertEquals(7, intOf(VIEW, "screenState"));
		// The current screen is kept so that waitForLoad can tell the newly built GameScreen from
		// it.
		Object old = screen();
		h.press(GameHarness.SELECT);
		waitForLoad(old);
		// Mode 1, the positions, gold, item, flag and quest all return to their saved values and
		// override every change made after the save.
		assertEquals(1, intOf(CONFIG, "mode"));
		hero = GameHarness.field(playScene(), "hero");
		assertEquals(x, intOf(hero, "x"));
		assertEquals(y, intOf(hero, "y"));
		assertEquals(tileX, intOf("elements.TileMap2", "scrollTileX"));
		assertEquals(tileY, intOf("elements.TileMap2", "scrollTileY"));
		assertEquals(321, intOf(PLAYER, "gold"));
		assertEquals(80, inventory()[3][0]);
		assertEquals(1, flag(2));
		assertEquals(1, ((int[]) h.get("elements.QuestPanel", "questStates"))[0]);
		assertNoErrors();
	}

	/**
	 * Slot 1 (records 6..10) through the main menu: every saved field comes back, and attack and
	 * defence are rebuilt from level, equipment and bonuses rather than kept stale.
	 */
	@Test
	public void everySavedFieldRoundTripsThroughSlot1AndTheMainMenu() throws Exception {
		newGame();
		String[] names = { "level", "exp", "gold", "hp", "mp", "maxHp", "maxMp", "bonusCounter", "baseAttack",
				"baseDefense", "skillGaugeA", "skillGaugeB" };
		// Each field gets a value chosen to be distinct, so that each assertion after the load
		// checks something the load restored.
		int[] values = { 3, 120, 4321, 17, 44, 55, 44, 6, 2, 1, 7, 8 };
		for (int i = 0; i < names.length; i++) {
			h.set(PLAYER, names[i], Integer.valueOf(values[i]));
		}
		h.set(PLAYER, "equipSlots", new int[] { 1, 7, 13, 19, 27, 2, 3 });
		h.set(PLAYER, "statBonus", new int[] { 2, 1, 3, 4 });
		int[] codes = { 11, 17, 23, 29, 38, 57, 42 };
		for (int i = 0; i < codes.length; i++) {
			setSlot(codes[i], 1);
		}
		// Flags 1..9 get n % 4 and so cycle through 0..3, which gives neighbouring flags different
		// values.
		for (int n = 1; n <= 9; n++) {
			setFlag(n, n % 4);
		}
		int[] quests = (int[]) h.get("elements.QuestPanel", "questStates");
		quests[0] = 2;
		quests[5] = 1;
		quests[17] = 2;
		// The quest array is cloned only after the edits, so the clone holds the expected saved
		// state even if the live array changes later.
		quests = quests.clone();
		// The grids are copied row by row because they are the live arrays that the load writes
		// into.
		int[][] bag = deepCopy(bag()), inventory = deepCopy(inventory());
		saveToSlot(1);

		openTab(5);
		h.press(new int[] { GameHarness.LEFT, GameHarness.SELECT }); // 6 back to the menu
		waitForScreen("ui.menu.MenuScreen");
		h.waitFor("main menu", 10000, () -> intOf(screen(), "state") == 6);
		// Fields a new start does not reset get other values, so only the load can restore them.
		String[] kept = { "hp", "mp", "maxHp", "maxMp", "attack", "defense", "baseAttack", "baseDefense", "bonusCounter" };
		for (int i = 0; i < kept.length; i++) {
			h.set(PLAYER, kept[i], Integer.valueOf(0));
		}
		// DOWN, SELECT on the main menu opens the load list (menu state 5), which already shows
		// slot 1's saved level of 3.
		h.press(new int[] { GameHarness.DOWN, GameHarness.SELECT });
		Object menu = screen();
		assertEquals(5, intOf(menu, "state"));
		assertEquals(3, ((int[]) GameHarness.field(menu, "saveLevels"))[1]);
		// DOWN moves to slot 1, and GameConfig.counter follows the highlighted slot.
		h.press(GameHarness.DOWN);
		assertEquals(1, intOf(CONFIG, "counter"));
		h.press(GameHarness.SELECT);
		waitForLoad(menu);

		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], values[i], intOf(PLAYER, names[i]));
		}
		assertArrayEquals(new int[] { 1, 7, 13, 19, 27, 2, 3 }, equip());
		assertArrayEquals(new int[] { 2, 1, 3, 4 }, (int[]) h.get(PLAYER, "statBonus"));
		assertArrayEquals(bag, bag());
		assertArrayEquals(inventory, inventory());
		for (int n = 1; n <= 9; n++) {
			assertEquals("flag " + n, n % 4, flag(n));
		}
		assertArrayEquals(quests, (int[]) h.get("elements.QuestPanel", "questStates"));
		// attack = base 2 + 10 + 2 levels x 3 + sword 16 + 2 x 5; defence = 1 + 10 + 6 + 9 + 7 + 1 x 5.
		assertEquals(44, intOf(PLAYER, "attack"));
		assertEquals(38, intOf(PLAYER, "defense"));
		// The in-game view then knows slot 1's level. Slot 0's time row is -1 because this run
		// never saved there.
		assertEquals(3, ((int[]) GameHarness.field(view(), "slotLevels"))[1]);
		assertEquals(-1, ((int[][]) GameHarness.field(view(), "slotTimes"))[0][0]);
		assertNoErrors();
	}

	/**
	 * Tab 1 before the data is loaded shows "...请稍等..." and stays on the strip; once loaded it
	 * opens and the map it cleared is read again. Loading an empty slot does nothing.
	 */
	@Test
	public void saveWaitsForTheDataAndLoadIgnoresAnEmptySlot() throws Exception {
		newGame();
		// Clearing element 0 of the controller's dataLoaded array puts the game back into its
		// not-yet-loaded state.
		Object game = GameHarness.field(view(), "controller");
		final boolean[] loaded = (boolean[]) GameHarness.field(game, "dataLoaded");
		loaded[0] = false;
		openTab(1);
		assertEquals(0, intOf(VIEW, "screenState"));
		assertEquals("...请稍等...", GameHarness.field(game, "message"));
		// The flag is never set back by the test, so the game itself must finish loading within 5
		// s before the save tab will open.
		h.waitFor("data loaded", 5000, () -> loaded[0]);
		h.press(GameHarness.SELECT);
		assertEquals(6, intOf(VIEW, "screenState"));
		// The map's collision layer and first layer are non-null, so the map is readable again
		// after the reload.
		Object map = GameHarness.field(playScene(), "map");
		assertNotNull(GameHarness.field(map, "collisionLayer"));
		assertNotNull(((Object[]) GameHarness.field(map, "layers"))[0]);
		h.press(GameHarness.SOFT_RIGHT);
		// The walk after closing the menu shows that play still runs on that map.
		hold(GameHarness.LEFT, 400);

		// Slot 1 was never saved in this test, so loading it must change nothing: the same screen
		// object stays, the view stays on the load page (7) and busy stays false.
		openTab(2);
		Object screen = screen();
		h.press(GameHarness.SELECT);
		h.press(new int[] { GameHarness.DOWN, GameHarness.SELECT });
		assertSame(screen, screen());
		assertEquals(7, intOf(VIEW, "screenState"));
		assertFalse(boolOf(CONFIG, "busy"));
		h.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, intOf(SCREEN, "state"));
		assertNoErrors();
	}

	// ---- helpers ----

	/** Tab 1, the slot, confirm; waits for "存档成功", then back to play. */
	private void saveToSlot(int slot) throws Exception {
		// Slot 0 is selected by default, so only slot 1 needs a DOWN.
		openTab(1);
		if (slot == 1) {
			h.press(GameHarness.DOWN);
		}
		h.press(new int[] { GameHarness.SELECT, GameHarness.SELECT });
		final Object view = view();
		h.waitFor("存档成功", 3000, () -> intOf(VIEW, "screenState") == 14 && !boolOf(view, "saving"));
		// SELECT leaves the done page and the right soft key leaves the menu.
		h.press(new int[] { GameHarness.SELECT, GameHarness.SOFT_RIGHT });
		assertEquals(0, intOf(SCREEN, "state"));
	}

	/** Waits until a new GameScreen, loaded from a save, is in play. */
	private void waitForLoad(final Object old) throws Exception {
		// Every condition is needed. The class name alone also matches the old screen, and a new
		// screen may still be busy or not yet in play.
		h.waitFor("loaded game", 30000, () -> SCREEN.equals(screenName()) && screen() != old
				&& !boolOf(CONFIG, "busy") && intOf(SCREEN, "state") == 0);
	}

	private Object slot(int n) throws Exception {
		// Flags live in the script's slots Hashtable under the flag number as a decimal string,
		// and each entry keeps the flag in its value field.
		return ((java.util.Hashtable) GameHarness.field(h.get(SCREEN, "script"), "slots")).get(Integer.toString(n));
	}

	private int flag(int n) throws Exception {
		return intOf(slot(n), "value");
	}

	private void setFlag(int n, int value) throws Exception {
		GameHarness.setField(slot(n), "value", Integer.valueOf(value));
	}

	/**
	 * Each row is cloned, because cloning only the outer int[][] would share its rows with the
	 * live grid.
	 */
	private static int[][] deepCopy(int[][] a) {
		int[][] copy = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			copy[i] = a[i].clone();
		}
		return copy;
	}

	/** Left soft key in play: the tab strip. */
	private void openMenu() throws Exception {
		h.press(GameHarness.SOFT_LEFT);
		h.waitFor("tab strip", 3000, () -> intOf(SCREEN, "state") == 2 && intOf(VIEW, "screenState") == 0);
	}

	/** Opens the menu and the tab (moved to with RIGHT from tab 0). */
	private void openTab(int tab) throws Exception {
		openMenu();
		// Counting from 0 relies on the strip opening at tab 0 every time, which the first test
		// checks.
		for (int i = 0; i < tab; i++) {
			h.press(GameHarness.RIGHT);
		}
		h.press(GameHarness.SELECT);
	}

	private Object view() throws Exception {
		return GameHarness.field(screen(), "selectScene");
	}

	private void setSlot(int code, int count) throws Exception {
		// Calls the game's own static setSlot so that items enter the grids the way the game
		// places them.
		h.midletClass(PLAYER).getMethod("setSlot", int.class, int.class).invoke(null, Integer.valueOf(code), Integer.valueOf(count));
	}

	private int[][] inventory() throws Exception {
		return (int[][]) h.get(PLAYER, "inventoryGrid");
	}

	private int[] equip() throws Exception {
		return (int[]) h.get(PLAYER, "equipSlots");
	}

	/** From entrance 1 Banoa is 17 steps right; his 3 pages make quest 0 active. */
	private void talkToBanoa() throws Exception {
		// RIGHT is held rather than pressed because the hero walks only while a direction is down.
		// The wait ends when Banoa's dialog (scene state 1) opens.
		h.keyPressed(GameHarness.RIGHT);
		h.waitFor("Banoa's dialog", 10000, () -> intOf("ui.game.GameScene", "state") == 1);
		h.keyReleased(GameHarness.RIGHT);
		Thread.sleep(GameHarness.gapMillis);
		// Each poll presses SELECT while a dialog page shows, until the scene is back in walk
		// state 0.
		h.waitFor("quest 0 active", 10000, () -> {
			if (intOf("ui.game.GameScene", "state") == 1) {
				h.press(GameHarness.SELECT);
			}
			return intOf("ui.game.GameScene", "state") == 0;
		});
		assertEquals(1, ((int[]) h.get("elements.QuestPanel", "questStates"))[0]);
	}
}
