/*
 * Runs one game mission screen as a state machine keyed by the static `state`: 0 plays the
 * `GameScene`, 1 shows a loading screen with a tip and progress bar, 2 shows the `GameView`
 * selection view, and 3 shows the `ShopPanel` with the HUD. `handleKey`, `onPointer`, `paint` and
 * `update` each dispatch on that value. The caller first calls `isLoaded` once per tick until it
 * returns true, which builds the scenes, reads save data and loads the mission script.
 * `startMission` later moves to state 1, and `update` rebuilds or reloads the scene before
 * returning to state 0. The shared `frame` counter paces loading, drawing and effect pieces.
 */
package ui.game;

import abcd.Game;
import abcd.GameConfig;
import abcd.rms.RecordStorage;
import elements.EffectList;
import elements.HudOverlay;
import elements.Item;
import elements.ItemCatalog;
import elements.PlayerProgress;
import elements.Piece;
import elements.QuestPanel;
import elements.ScriptLoader;
import elements.SlotData;
import tools.Animation;
import tools.GameTexts;
import tools.MidiPlayer;
import tools.Screen;
import tools.TextUtil;
import ui.BaseScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {
	private int messageIndex = 0;
	private Vector messages = null;
	public boolean playMusic = false;
	/**
	 * Each id from 0 to 18 appears in exactly one group; `isAllowed` looks up the group holding
	 * its first argument.
	 */
	private int[][] blockedGroups = {
		new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 },
		new int[] { 9, 11 }, 
		new int[] { 10, 12, 13, 14, 15 },
		new int[] { 16, 17, 18 }
	};
	public long startTime = 0L;
	public long lastTime = 0L;
	public long timer = 0L;
	public long counter = 0L;
	public Animation animation = null;
	public EffectList elementList = new EffectList();
	public Piece currentNode = null;
	public Item[] units = new Item[30];
	public static int missionType = 0;
	/**
	 * 0 is play, 1 is loading, 2 is selection and 3 is the shop panel; any other value makes every
	 * dispatch method do nothing.
	 */
	public static int state = 0;
	public static ScriptLoader script = null;
	public static ItemCatalog table = null;
	public GameScene playScene = null;
	public GameView selectScene = null;
	public ShopPanel overlayScene = null;
	public HudOverlay hud = null;
	/**
	 * `update` increments it each tick and wraps it to 0 past 100000, the loading bar scales with
	 * it, and `renderOverlay` cycles it through 0 to 7.
	 */
	public static int frame = 0;

	public GameScreen(Game game) {
		this.game = game;
	}

	// Runs one loading step per call; returns true once loading is complete.
	public final boolean isLoaded() {
		switch(step) {
		case 0:
			// Step 0 clears progress and quest states, then builds the selection view, HUD and
			// animation before any save data is read into them.
			PlayerProgress.resetProgress();
			this.initScenes();
			this.startTime = GameView.timeMillis();

			for(int i = 0; i < QuestPanel.questStates.length; ++i) {
				QuestPanel.questStates[i] = 0;
			}

			// Without a save to resume, this sets the default mode and fills the selection view's
			// two slot previews from record slots 0 and 1.
			if(!GameConfig.busy) {
				GameConfig.mode = 1;
				GameConfig.subMode = 1;
				GameConfig.tick = 1;
				RecordStorage store;
				(store = new RecordStorage()).openStore(0);
				int[][] items;
				if((items = store.loadItems()) != null) {
					// Row 1 column 0 holds the level, row 0 column 3 the hp and row 2 the times,
					// the same layout the full restore in step 10 uses.
					this.selectScene.slotLevels[0] = items[1][0];
					this.selectScene.slotHp[0] = items[0][3];
					this.selectScene.slotTimes[0] = items[2];
				}

				store.slot = 1;
				items = store.loadItems();
				if(items != null) {
					this.selectScene.slotLevels[1] = items[1][0];
					this.selectScene.slotHp[1] = items[0][3];
					this.selectScene.slotTimes[1] = items[2];
				}

				store.closeStore();
				PlayerProgress.setSlot(79, 5);
				PlayerProgress.setSlot(83, 5);
				PlayerProgress.applyLevelStats();
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 14:
		default:
			break;
		case 5:
			// Step 5 must come before step 10, because the restore writes into `script.slots`,
			// which only exists after the script is loaded.
			loadScript();
			if(this.playScene != null) {
				this.playScene.release();
			}

			this.playScene = null;
			this.playScene = new GameScene(this, this.game);
			break;
		case 10:
			if(GameConfig.busy) {
				RecordStorage store;
				(store = new RecordStorage()).openStore(GameConfig.counter);
				int[] stats;
				// Stats entry 0 becomes the mode, and entries 1 to 7 fill `savedState` of the
				// scene created in step 5.
				GameConfig.mode = (stats = store.loadStats())[0];
				GameConfig.tick = GameConfig.mode;
				this.playScene.savedState[0] = stats[1];
				this.playScene.savedState[1] = stats[2];
				this.playScene.savedState[2] = stats[3];
				this.playScene.savedState[3] = stats[4];
				this.playScene.savedState[4] = stats[5];
				this.playScene.savedState[5] = stats[6];
				this.playScene.savedState[6] = stats[7];
				PlayerProgress.bagGrid = store.loadRows();
				PlayerProgress.inventoryGrid = store.loadGrid();
				int[][] items;
				PlayerProgress.bonusCounter = (items = store.loadItems())[0][4];
				PlayerProgress.baseDefense = items[0][5];
				PlayerProgress.level = items[1][0];
				PlayerProgress.baseAttack = items[1][1];
				PlayerProgress.equipSlots[0] = items[1][2];
				PlayerProgress.equipSlots[1] = items[1][3];
				PlayerProgress.equipSlots[2] = items[1][4];
				PlayerProgress.equipSlots[3] = items[1][5];
				PlayerProgress.equipSlots[4] = items[3][3];
				PlayerProgress.equipSlots[5] = items[3][4];
				PlayerProgress.equipSlots[6] = items[3][5];
				PlayerProgress.statBonus[0] = items[3][0];
				PlayerProgress.statBonus[1] = items[3][1];
				PlayerProgress.statBonus[2] = items[3][2];
				PlayerProgress.statBonus[3] = items[4][2];
				PlayerProgress.gold = items[0][0];
				PlayerProgress.exp = items[0][1];
				PlayerProgress.skillGaugeA = items[0][2];
				PlayerProgress.hp = items[0][3];
				PlayerProgress.mp = items[4][1];
				PlayerProgress.skillGaugeB = items[4][0];
				PlayerProgress.maxHp = items[4][3];
				PlayerProgress.maxMp = items[4][4];
				// `expTable` is indexed by level minus one, so the restored level must be at least
				// 1.
				PlayerProgress.nextLevelExp = PlayerProgress.expTable[PlayerProgress.level - 1];
				PlayerProgress.recalcStats();
				int[][] lists = store.loadLists();

				// Save list 0 is written into script slots keyed "1", "2" and so on, so entry 0
				// goes to key "1".
				for(int i = 0; i < lists[0].length; ++i) {
					((SlotData)script.slots.get(Integer.toString(i + 1))).value = lists[0][i];
				}

				QuestPanel.questStates = lists[1];
				// The slot previews are re-read after the restore, so the selection view also
				// shows both slots when a save is resumed.
				store.slot = 0;
				int[][] firstSlot = store.loadItems();
				if(firstSlot != null) {
					this.selectScene.slotLevels[0] = firstSlot[1][0];
					this.selectScene.slotHp[0] = firstSlot[0][3];
					this.selectScene.slotTimes[0] = firstSlot[2];
				}

				store.slot = 1;
				int[][] secondSlot = store.loadItems();
				if(secondSlot != null) {
					this.selectScene.slotLevels[1] = secondSlot[1][0];
					this.selectScene.slotHp[1] = secondSlot[0][3];
					this.selectScene.slotTimes[1] = secondSlot[2];
				}

				store.closeStore();
			}
			break;
		case 13:
			if(GameConfig.busy) {
				startMusic();
			}
			break;
		// There is no break here: after isLoaded the call returns true without advancing step, so
		// any later call runs this case and isLoaded again.
		case 15:
			this.playScene.isLoaded();
		case 16:
			return true;
		}

		// The step advances only on cases that break, so steps 0 to 14 take one call each and the
		// sixteenth call reaches step 15 and returns true.
		++this.step;
		return false;
	}

	private static void loadScript() {
		try {
			script = new ScriptLoader();
			// On failure the stack trace is printed and execution continues, so `frame` and
			// `state` are still reset to 0, the play state.
			script.load("/script/mission.bin");
		} catch (Exception e) {
			e.printStackTrace();
		}

		frame = 0;
		state = 0;
	}

	public final void handleKey(int key) {
		if(state == 0) {
			this.playScene.handleKey(key);
		} else if(state == 2) {
			this.selectScene.onKey(key);
		} else if(state == 3) {
			this.overlayScene.handleKey(key);
		}

	}

	public final void onKeyReleased(int key) {
		if(state == 0) {
			this.playScene.onKeyReleased(key);
			if(GameScene.pendingAction == 0) {
				// `lastTime` records when a key was released while no action was pending.
				this.lastTime = GameView.timeMillis();
			}
		}

	}

	// Taps on the bottom corners act as the left (-6) and right (-7) soft keys.
	public final void onPointer(int x, int y) {
		// In each of states 0, 2 and 3, a tap in the 44 by 25 pixel box at the bottom-left or
		// bottom-right corner is mapped to a key code. Taps in other states are ignored.
		if(state == 0) {
			if(Screen.isInside(x, y, 0, Screen.height - 25, 44, Screen.height)) {
				this.handleKey(-6);
			} else if(Screen.isInside(x, y, Screen.width - 44, Screen.height - 25, Screen.width, Screen.height)) {
				this.handleKey(-7);
			}
		} else if(state == 2) {
			if(Screen.isInside(x, y, 0, Screen.height - 25, 44, Screen.height)) {
				this.handleKey(-6);
			} else if(Screen.isInside(x, y, Screen.width - 44, Screen.height - 25, Screen.width, Screen.height)) {
				this.handleKey(-7);
			}
		} else {
			if(state != 3) {
				return;
			}

			if(Screen.isInside(x, y, 0, Screen.height - 25, 44, Screen.height)) {
				this.handleKey(-6);
			} else if(Screen.isInside(x, y, Screen.width - 44, Screen.height - 25, Screen.width, Screen.height)) {
				this.handleKey(-7);
			}
		}

	}

	public final void paint(Graphics g) {
		if(state == 0) {
			this.playScene.paint(g);
		} else if(state == 2) {
			this.selectScene.paintScreen(g);
		} else if(state == 3) {
			if(this.overlayScene != null) {
				this.overlayScene.paint(g);
			}

			this.hud.draw(g);
		} else if(state == 1) {
			g.setColor(0);
			g.fillRect(0, 0, Screen.width, Screen.height);
			g.drawImage(GameTexts.loadWordImage, 2, Screen.height - 107, 20);
			// Clipped to a 10-pixel strip, each tile is drawn 10 pixels higher, so the strip shows
			// the image's second band as the empty track; five tiles 68 pixels apart span the
			// width.
			for(int i = 0; i < 5; ++i) {
				g.setClip(0, Screen.height - 95, Screen.width, 10);
				g.drawImage(GameTexts.loadImage, i * 68, Screen.height - 95 - 10, 20);
			}

			// Progress bar: the clip width grows with the frame counter.
			for(int i = 0; i < 5; ++i) {
				// With a width of 240, `frame` 5 gives a 120-pixel fill, and `frame` 10 or more
				// fills the whole strip.
				g.setClip(0, Screen.height - 95, Screen.width / 10 * frame, 10);
				g.drawImage(GameTexts.loadImage, i * 68, Screen.height - 95, 20);
			}

			// The clip is reset before the tip text is drawn, otherwise the text would be cut to
			// the bar strip.
			g.setClip(0, 0, 240, 320);
			if(this.messages != null) {
				g.setColor(16777215);
				g.setFont(TextUtil.font);

				for(int i = 0; i < this.messages.size(); ++i) {
					// Anchor 20 is TOP|LEFT; each wrapped tip line is placed one `lineHeight`
					// below the last.
					g.drawString((String)this.messages.elementAt(i), 5, Screen.height - 83 + i * TextUtil.lineHeight, 20);
				}
			}
		}

	}

	public final void renderOverlay(Graphics g) {
		if(GameConfig.mode == 16 || GameConfig.mode == 17) {
			if(this.animation != null) {
				// Pre-increment and wrap: `frame` 7 becomes 8 and wraps to 0, so the animation
				// cycles through frames 0 to 7 and this changes the shared counter.
				this.animation.draw(g, 128, 128, 0, frame = ++frame > 7?0:frame);
			}
		}

	}

	public final void startMission(int type) {
		frame = 0;
		// One tip is picked at random and wrapped to the screen width minus 10 pixels, to fill
		// `messages` for the loading screen.
		this.messageIndex = TextUtil.random(0, GameTexts.tipMessages.length - 1);
		this.messages = null;
		this.messages = new Vector();
		TextUtil.wrapText(this.messages, GameTexts.tipMessages[this.messageIndex], Screen.width - 10, 0);
		// State 1 is the loading screen. update drives it from frame 0, which was reset above.
		state = 1;
		missionType = type;
		this.hud.resetAll();
		Game.elapsed = 0;
		this.startTime = GameView.timeMillis();
	}

	public final void update() {
		if(state == 0) {
			this.playScene.update();
			if(GameScene.pendingAction == 0) {
				this.hud.tickRecovery();
			}
		} else if(state == 3) {
			if(this.overlayScene != null) {
				this.overlayScene.update();
			}
		} else if(state == 2) {
			if(this.selectScene != null) {
				this.selectScene.update();
			}
		} else if(state == 1) {
			// Each heavy step runs on its own tick: release and gc on frame 2, rebuild on frame 4,
			// and isLoaded polled each tick after frame 15. paint keeps drawing the loading screen
			// in between.
			if(missionType == 0) {
				// For a full mission, frame 2 frees the old scene and runs `gc`, and frame 4
				// builds the new one.
				if(frame == 2) {
					if(this.playScene != null) {
						this.playScene.release();
						this.playScene = null;
					}

					System.gc();
					System.out.println(Runtime.getRuntime().freeMemory());
				} else if(frame == 4) {
					this.playScene = new GameScene(this, this.game);
				} else if(frame > 15 && this.playScene.isLoaded()) {
					if(this.playMusic) {
						startMusic();
					}

					state = 0;
				}
			} else if(missionType == 1 && frame > 15 && this.playScene.reloadMap()) {
				state = 0;
			}
		}

		++frame;
		if(frame > 100000) {
			frame = 0;
		}

	}

	// Returns false when second belongs to the same group as first.
	public final boolean isAllowed(int first, int second) {
		// `first` must be in 0 to 18; otherwise `group` stays -1 and indexing `blockedGroups[-1]`
		// throws `ArrayIndexOutOfBoundsException`.
		boolean allowed = true;
		int group = -1;

		int i;
		int j;
		for(i = 0; i < this.blockedGroups.length; ++i) {
			for(j = 0; j < this.blockedGroups[i].length; ++j) {
				if(first == this.blockedGroups[i][j]) {
					group = i;
					break;
				}
			}

			// The inner break only leaves the inner loop; this check stops the outer loop once the
			// group is found.
			if(group == i) {
				break;
			}
		}

		i = 0;

		// With first 10 and second 14, the group is index 2, which holds 14, so the result is
		// false; with second 9 it is true.
		for(j = this.blockedGroups[group].length; i < j; ++i) {
			if(second == this.blockedGroups[group][i]) {
				allowed = false;
				break;
			}
		}

		return allowed;
	}

	private static void startMusic() {
		// Any previous player is stopped and closed first, so only one player is held in
		// `GameConfig.engine`.
		if(GameConfig.engine != null) {
			GameConfig.engine.stop();
			GameConfig.engine.close();
			GameConfig.engine = null;
		}

		// Modes up to 8 use track 1, modes 9 and 11 use track 2, modes 10, 12, 16 and 17 use track
		// 3, and modes 15 and 18 use track 5. Modes 13, 14 and above 18 leave `engine` null, so no
		// music plays.
		if(GameConfig.mode <= 8) {
			GameConfig.engine = new MidiPlayer("/sound/1.mid", 0, -1);
		} else if(GameConfig.mode != 9 && GameConfig.mode != 11) {
			if(GameConfig.mode != 10 && (GameConfig.mode != 12 || GameConfig.mode >= 15)) {
				if(GameConfig.mode > 15 && GameConfig.mode < 18) {
					GameConfig.engine = new MidiPlayer("/sound/3.mid", 0, -1);
				} else if(GameConfig.mode == 15 || GameConfig.mode == 18) {
					GameConfig.engine = new MidiPlayer("/sound/5.mid", 0, -1);
				}
			} else {
				GameConfig.engine = new MidiPlayer("/sound/3.mid", 0, -1);
			}
		} else {
			GameConfig.engine = new MidiPlayer("/sound/2.mid", 0, -1);
		}

		// Playback starts only while GameConfig.soundOn is set and a player was made.
		if(GameConfig.soundOn && GameConfig.engine != null) {
			GameConfig.engine.play();
		}

	}

	public final void release() {
		if(this.playScene != null) {
			this.playScene.release();
			this.playScene = null;
		}

		if(this.selectScene != null) {
			this.selectScene.releaseResources();
			this.selectScene = null;
		}

		if(GameConfig.engine != null) {
			GameConfig.engine.stop();
			GameConfig.engine.close();
			GameConfig.engine = null;
		}

		// The scenes, music player, unit array, effect list, HUD and animation are all dropped
		// here, then `gc` runs to reclaim them.
		if(this.units != null) {
			this.units = null;
		}

		this.elementList.clear();
		this.elementList = null;
		System.gc();
		if(this.hud != null) {
			this.hud.release();
			this.hud = null;
		}

		this.releaseAnimation();
	}

	private void initScenes() {
		table = new ItemCatalog();
		this.selectScene = new GameView(this.game, this);
		this.hud = new HudOverlay(this.game, this);
		// `limit` is the y coordinate where the HUD's first image begins when it is drawn flush
		// with the screen bottom.
		GameConfig.limit = Screen.height - this.hud.images[0].getHeight();
		this.loadAnimation();
	}

	private void loadAnimation() {
		frame = 0;
		this.animation = null;
		this.animation = new Animation("/action/123.bin");
		this.animation.loadSheet("/action/123.png");
	}

	private void releaseAnimation() {
		if(this.animation != null) {
			this.animation.release();
			this.animation = null;
		}

	}

	public final void spawnBullets(int x, int y) {
		int kind;
		// Each pending action from -4 to -1 picks one kind for all five pieces, with last
		// arguments 5, 4, 3, 2 and 1. Any other value spawns nothing.
		switch(GameScene.pendingAction) {
		case -4:
			kind = TextUtil.random(2, 4);

			for(int i = 0; i < 5; ++i) {
				this.elementList.add(new Piece(x + 2, y, kind, 5 - i));
			}

			return;
		case -3:
			kind = TextUtil.random(6, 8);

			for(int i = 0; i < 5; ++i) {
				this.elementList.add(new Piece(x + 2, y, kind, 5 - i));
			}

			return;
		case -2:
			kind = TextUtil.random(4, 6);

			for(int i = 0; i < 5; ++i) {
				this.elementList.add(new Piece(x + 2, y, kind, 5 - i));
			}

			return;
		case -1:
			// A draw of 3 is replaced by 8, so this action never uses kind 3.
			if((kind = TextUtil.random(1, 3)) == 3) {
				kind = 8;
			}

			for(int i = 0; i < 5; ++i) {
				this.elementList.add(new Piece(x + 2, y, kind, 5 - i));
			}

			return;
		case 0:
			// Action 0 gives each piece its own random kind, and the last argument alternates 1,
			// 2, 1, 2, 1.
			for(int i = 0; i < 5; ++i) {
				this.elementList.add(new Piece(x + 2, y, TextUtil.random(1, 8), 1 + i % 2));
			}
		}

	}

	public final void renderNodes(Graphics g) {
		// `currentNode` is a shared cursor, so `renderNodes` and `updateNodes` must not run at the
		// same time.
		this.currentNode = (Piece)this.elementList.head;

		while(this.currentNode != null) {
			if(this.currentNode.life != 0) {
				this.currentNode.draw(g);
			}

			this.currentNode = (Piece)this.currentNode.next;
		}

	}

	public final void updateNodes() {
		this.currentNode = (Piece)this.elementList.head;

		while(this.currentNode != null) {
			Piece node = this.currentNode;
			if(this.currentNode.life != 0) {
				this.currentNode.update(frame);
			}

			// The next node is taken before removal, so unlinking the current node does not break
			// the walk; a node whose life reaches 0 during its update is removed in that same
			// tick.
			this.currentNode = (Piece)this.currentNode.next;
			if(node.life == 0) {
				this.elementList.remove(node);
			}
		}

	}

	public final void reset() {
		// Removes every effect piece but keeps the list, unlike `release`, so pieces can be
		// spawned again afterwards.
		this.elementList.clear();
		System.gc();
	}
}
