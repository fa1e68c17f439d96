/*
 * Runs the walking and fighting part of the game on a tile map: isLoaded builds an off-screen tile
 * buffer, the map, the scene data and the hero, and then handleKey, onKeyReleased, update and
 * paint drive play step by step. The static state picks what each of those does: 0 walking and
 * fighting, 1 an open Dialog, 2 a dialogController scene, 5 the hp-out animation and 6 the
 * ExitButton menu. During play each update moves the hero or scrolls the map through attemptMove,
 * rebuilds a y-sorted list of nearby scene sprites and the hero's shots, and settles contacts and
 * shots through handleSpriteHit, knockBack, takeHit, calcDamage and exchangeDamage. Sprite kinds
 * 200 and 201 are run by updateThrower and updateSummoner, which share the subSprites grid,
 * bingImage and effectTimer. paint draws the wrapped buffer, then the sprites behind the hero, the
 * hero, the sprites in front and the HUD.
 */
package ui.game;

import abcd.Game;
import abcd.GameConfig;
import dialog.Dialog;
import elements.EffectList;
import elements.Enemy;
import elements.ExitButton;
import elements.Hero;
import elements.HudOverlay;
import elements.Item;
import elements.PlayerProgress;
import elements.SceneData;
import elements.TileMap2;
import elements.UnitStats;
import tools.GameTexts;
import tools.ImageClip;
import tools.KeyMapper;
import tools.Screen;
import tools.TextUtil;
import ui.BaseScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends BaseScreen, whose step field drives isLoaded and whose game field holds the owning Game.
 */
public final class GameScene extends BaseScreen {
    /**
     * Holds the ring-buffered view and collisionLayer; callers treat a true result from scroll as
     * the map having taken the step, and a false one as the hero having to move instead.
     */
    public TileMap2 map = null;
    /**
     * Scene data for GameConfig.mode. npcs maps the keys "51", "52" and upward to Enemy objects,
     * and interfaces[subMode] gives the entry tile x, tile y and facing that loadMap uses.
     */
    public SceneData level = null;
    private DialogController dialogController = null;
    /**
     * Static, so every GameScene reads the same value; handleKey, update and paint each switch on
     * it, and openMenu, the hp check, the menu close and the boss-defeat path change it.
     */
    public static int state = 0;
    public ExitButton menu = null;
    public Hero hero = null;
    public Dialog dialog = null;
    /**
     * Shared cursor: collectSprites and the sprite loop in update leave it on the last sprite they
     * visited, and showDialog hands whatever it holds to dialogController.target, so it has to be
     * set just before showDialog is called.
     */
    public Enemy selectedSprite = null;
    /**
     * Off-screen tile image that map draws into and paint copies in four parts. isLoaded makes it
     * Screen.width + 72 - Screen.width % cellSize wide; with a 240-pixel width and 24-pixel cells
     * that is 240 + 72 - 0 = 312, three cells wider than the screen.
     */
    private Image buffer = null;
    public boolean dialogOpen = false;
    /**
     * While true, paint shifts the whole scene 8 pixels down on even ticks and 8 up on odd ones.
     * updateSummoner sets and clears it; the -6 and -7 keys and the hp-out check clear it.
     */
    private boolean shaking = false;
    /**
     * Title slide stage: 0 slides in, 1 holds, 2 slides out and 3 stops drawTitle.
     * updateTitleSlide advances it and isLoaded sets it back to 0.
     */
    public int titlePhase = 0;
    /**
     * Counts updates from the 2 that isLoaded sets. updateTitleSlide runs once it passes 5 and
     * drawTitle once it passes 6, and updateThrower picks its pose from it. The -6 and -7 keys set
     * it back to 0.
     */
    public int frame = 0;
    /**
     * Static update counter; here it is read only for its parity, by the shake direction in paint
     * and by the every-other-update steps of the hp-out animation.
     */
    public static int tick = 0;
    /**
     * Static code from the last attemptMove, where 0 means the step was free. update reads it by
     * range: 2 to 9 stop walking, 11 to 50 go to dialogController.trigger, 51 to 199 name an npcs
     * key. For example 57 looks up "57", saves the position and opens that sprite's dialog.
     */
    public static int lastResult = 0;
    /**
     * See the -6 key in handleKey for the order of the saved values.
     */
    public int[] savedState = new int[7];
    /**
     * Floating damage numbers in screen coordinates; update advances each node and drops it once
     * its stage reaches 4, and paint draws them after the map offset is undone.
     */
    public EffectList effects = new EffectList();
    public EffectNode effectCursor = null;
    /**
     * Static mapped direction of the walk in progress, -1 to -4, or 0 when standing. update keeps
     * walking while it is nonzero; key release, hits, menus, dialogs and hp loss set it to 0. The
     * shot key and exchangeDamage also test it for 0.
     */
    public static int pendingAction = 0;
    /**
     * Six message slots that state 2 clears all together; update moves messageIndex across them
     * every 15 frames.
     */
    public String[] messages = new String[6];
    public int messageIndex = 0;
    public GameScreen game = null;
    /**
     * Counts updates during title phase 1; the title holds for 20 of them.
     */
    public int titleHoldTimer = 0;
    /**
     * How far each half of the title has slid out of the centre seam, from 0 up to half the text
     * width.
     */
    public int scrollOffset = 0;
    /**
     * Graphics of buffer; map.scroll and attemptMove are given it so a scroll can draw the newly
     * exposed cells.
     */
    public Graphics bufferGraphics = null;
    public Image leftIcon = null;
    public Image centerIcon = null;
    /**
     * Facing of the hero: 0 up, 1 down, 2 left, 3 right, matching the walkSequences index and the
     * shot velocities. Hero frames come in rows of five, so row heroFrame starts at frame
     * heroFrame * 5, and loadMap gets the facing back from savedState[6] / 5.
     */
    public int heroFrame = 0;
    /**
     * Updates since the last shot, counted up in state 0. The shot key is ignored until it is
     * above 2 and sets it back to 0, so shots come at most once every three updates.
     */
    public int idleCount = 0;
    /**
     * Step of the hp-out animation, advanced on even ticks in state 5; at 5 the game is reset, and
     * past 8 the game-over text shows and a key leaves for screen 3.
     */
    int exitTimer = 0;
    /**
     * Pixel margins that centre a map smaller than the view; loadMap sets them, they otherwise
     * stay 0, and paint translates the map, hero and sprites by them.
     */
    int offsetX;
    int offsetY;
    /**
     * Sprites to update and draw this step, rebuilt by collectSprites on every update and kept
     * sorted by y so later entries are drawn over earlier ones.
     */
    public Vector sprites = new Vector();
    /**
     * Linked list of the hero's live shots; collectSprites copies those near the screen into
     * sprites and drops the rest.
     */
    public EffectList spriteList = new EffectList();
    public Enemy currentSprite = null;
    /**
     * Image for the current boss's subSprites. While it is null the boss routines build the grid
     * again, and a boss defeat sets it back to null.
     */
    Image bingImage = null;
    /**
     * Loaded only when GameConfig.mode is 18; drawSprites draws it under kind 201 sprites only
     * when it is present.
     */
    Image shadowImage = null;
    /**
     * Boss timer shared by updateThrower and updateSummoner; updateSummoner flips its phase each
     * time this reaches 23, and dropOffset is built from it.
     */
    public int effectTimer = 0;
    /**
     * Running vertical offset of the summoner's ground point, used by its targeting tests, its
     * collision test and drawShadow.
     */
    public int dropOffset = 0;
    /**
     * Boss pieces: 4 rows of 9 for updateSummoner, 1 row of 3 for updateThrower. An active piece
     * that touches the hero hurts him, and a shot that meets any piece is spent.
     */
    Enemy[][] subSprites = null;
    /**
     * Pose frames for the thrower, one step every 4 updates.
     */
    public int[] bounceFrames = new int[] { 0, 1, 2, 1, 0 };
    /**
     * Frame sequence given to each summoner piece.
     */
    public int[] slideFrames = new int[] { 0, 1, 2, 3, 4, 3, 2, 1, 0 };
    private String hintText = new String("请按任意键继续");
    private int hintWidth = TextUtil.stringWidth("请按任意键继续");
    /**
     * Vertical lift per letter of the hint. drawHint reads entry waveIndex - i for letter i, so
     * the 1-2-3-3-2-1 bump moves along the text as waveIndex grows.
     */
    private int[] waveTable = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Starts at 6 and wraps back to 6 so waveIndex - i stays at 0 or above for the seven letters
     * of hintText, i up to 6. With waveIndex 9, letter 0 lifts waveTable[9] = 3, letter 1 lifts 2
     * and letter 2 lifts 1.
     */
    private int waveIndex = 6;

    /**
     * Two fields are named game: super.game is the Game, used here only for switchScreen, and
     * this.game is the GameScreen that owns the HUD, the select scene, nodes and bullets.
     */
    public GameScene(GameScreen game, Game owner) {
        super.game = owner;
        this.game = game;
    }

    /**
     * Loads the whole scene in one call when step is 0 and returns true; with any other step it
     * only advances step and returns false.
     */
    public final boolean isLoaded() {
        switch(this.step) {
        case 0:
            state = 0;
            this.dialogController = null;
            // Created before loadMap, which calls dialogController.start on a fresh entry.
            this.dialogController = new DialogController(this.game, this);
            // Width is Screen.width rounded down to a multiple of cellSize plus 72 pixels; height
            // does the same with GameConfig.limit plus 96.
            int width = Screen.width + 48 + 24 - Screen.width % TileMap2.cellSize;
            int height = GameConfig.limit + 48 + 48 - GameConfig.limit % TileMap2.cellSize;
            this.buffer = Image.createImage(width, height);
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.setClip(0, 0, width, height);
            this.bufferGraphics.fillRect(0, 0, width, height);
            // Fills map, level, hero and the buffer; it needs bufferGraphics and dialogController
            // set first.
            this.loadMap(this.bufferGraphics);
            // Starting at 2, frame passes 5 after four updates, when the title starts to slide,
            // and passes 6 one update later, when it is first drawn.
            this.frame = 2;
            this.scrollOffset = 0;
            this.titlePhase = 0;
            this.leftIcon = TextUtil.loadImage("/ui/10.png");
            this.centerIcon = TextUtil.loadImage("/ui/12.png");
            // Only scene 18 gets the shadow image; every drawShadow call is guarded by shadowImage
            // != null.
            if (GameConfig.mode == 18) {
                this.shadowImage = TextUtil.loadImage("/game/yingzi.png");
            }

            return true;
        default:
            ++this.step;
            return false;
        }
    }

    /**
     * Routes a raw key press by state. In state 0 the key is mapped with KeyMapper first, and the
     * digit codes 48 to 57 share cases with the negative direction and soft key codes. After the
     * switch a -7 key refreshes game.lastTime; in state 6 this test sees the mapped key, elsewhere
     * the raw one.
     */
    public final void handleKey(int key) {
        switch(state) {
        case 0:
            switch(KeyMapper.mapKey(key)) {
            case -7:
                this.shaking = false;
                // openedFromGame makes this a one-time action. It saves the position, opens menu
                // screen 10 and leaves through GameScreen.state 2. The -6 key saves and leaves the
                // same way on every press, to menu screen 0.
                if (!this.game.selectScene.openedFromGame) {
                    this.savedState[0] = TileMap2.scrollTileX;
                    this.savedState[1] = TileMap2.scrollTileY;
                    this.savedState[2] = TileMap2.scrollPixelX;
                    this.savedState[3] = TileMap2.scrollPixelY;
                    this.savedState[4] = this.hero.x;
                    this.savedState[5] = this.hero.y;
                    this.savedState[6] = this.hero.getFrameIndex();
                    this.frame = 0;
                    GameScreen.frame = 0;
                    pendingAction = 0;
                    this.game.selectScene.tabIndex = 0;
                    // The select scene rebuilds its help layout and its list so screen 10 opens on
                    // tab 0 with both freshly built.
                    this.game.selectScene.helpPanel.initLayout();
                    this.game.selectScene.buildList();
                    GameView.screenState = 10;
                    GameScreen.state = 2;
                    this.game.selectScene.openedFromGame = true;
                }
                break;
            case -6:
                this.shaking = false;
                // Order of savedState: tile scroll x and y, pixel scroll x and y, hero x and y,
                // hero frame. loadMap, when GameConfig.busy is set, and reloadMap read the slots
                // back in this order.
                this.savedState[0] = TileMap2.scrollTileX;
                this.savedState[1] = TileMap2.scrollTileY;
                this.savedState[2] = TileMap2.scrollPixelX;
                this.savedState[3] = TileMap2.scrollPixelY;
                this.savedState[4] = this.hero.x;
                this.savedState[5] = this.hero.y;
                this.savedState[6] = this.hero.getFrameIndex();
                this.frame = 0;
                GameScreen.frame = 0;
                pendingAction = 0;
                this.game.selectScene.tabIndex = 0;
                GameView.screenState = 0;
                GameScreen.state = 2;
                break;
            // Each of the four direction keys starts a walk: the walk sequence and heroFrame take
            // the facing, and pendingAction holds the direction until the key is released or
            // something stops the walk.
            case -4:
            case 54:
                this.hero.setSequence(Hero.walkSequences[3]);
                pendingAction = -4;
                this.heroFrame = 3;
                break;
            case -3:
            case 52:
                this.hero.setSequence(Hero.walkSequences[2]);
                pendingAction = -3;
                this.heroFrame = 2;
                break;
            case -2:
            case 56:
                this.hero.setSequence(Hero.walkSequences[1]);
                pendingAction = -2;
                this.heroFrame = 1;
                break;
            case -1:
            case 50:
                this.hero.setSequence(Hero.walkSequences[0]);
                pendingAction = -1;
                this.heroFrame = 0;
                break;
            case 48:
                // Before any shot, idleCount must be above 2 and PlayerProgress.getItem(7, 10)
                // must not be -1; without that item message 0 shows instead.
                if (this.idleCount <= 2) {
                    return;
                }

                if (PlayerProgress.getItem(7, 10) == -1) {
                    this.game.hud.showMessage(0);
                    return;
                }

                // With equipSlots[3] == 20 and the hero standing, this costs 5 mp (3 with
                // equipSlots[4] == 28) and changes to scene 0 with mode and subMode 0. Without
                // enough mp it shows message 5 and still falls through to a normal shot.
                if (PlayerProgress.equipSlots[3] == 20 && pendingAction == 0) {
                    int cost = 5;
                    if (PlayerProgress.equipSlots[4] == 28) {
                        cost = 3;
                    }

                    if (PlayerProgress.mp >= cost) {
                        PlayerProgress.pendingCost = cost;
                        PlayerProgress.mp -= PlayerProgress.pendingCost;
                        GameConfig.mode = 0;
                        GameConfig.subMode = 0;
                        this.game.startMission(0);
                        return;
                    }

                    this.game.hud.showMessage(5);
                }

                // Only a standing hero casts; while walking the key only resets idleCount and
                // lastTime.
                this.idleCount = 0;
                this.game.lastTime = GameView.timeMillis();
                if (pendingAction == 0) {
                    // tryCast gives 0 for a shot; 1, 2 and 6 show messages 4, 5 and 6, and any
                    // other result does nothing.
                    switch(PlayerProgress.tryCast()) {
                    case 0: {
                        // Shots start in map coordinates: the hero's screen position plus
                        // scrollPixel plus scrollTile times cellSize. With hero.x 100,
                        // scrollPixelX 5, scrollTileX 3 and 24-pixel cells, an upward shot starts
                        // at x 100 + 5 + 72 + 6 = 183. Each shot moves 16 pixels a step, and the
                        // hero takes a pose frame that update steps back by one once he stands.
                        Enemy shot = new Enemy(Enemy.effectImage, 28, 25);
                        switch(this.heroFrame) {
                        case 0:
                            shot.setPosition(this.hero.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize + 6, this.hero.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize);
                            shot.velocityX = 0;
                            shot.velocityY = -16;
                            // colorIndex 3 marks upward shots; only those can hurt a kind 200
                            // sprite.
                            shot.colorIndex = 3;
                            this.hero.setFrame(1);
                            break;
                        case 1:
                            shot.setPosition(this.hero.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize + 6, this.hero.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize + 16);
                            shot.velocityX = 0;
                            shot.velocityY = 16;
                            shot.colorIndex = 2;
                            this.hero.setFrame(7);
                            break;
                        case 2:
                            shot.setPosition(this.hero.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize, this.hero.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize + 26);
                            shot.velocityX = -16;
                            shot.velocityY = 0;
                            shot.colorIndex = 0;
                            this.hero.setFrame(13);
                            break;
                        case 3:
                            shot.setPosition(this.hero.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize + 6, this.hero.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize + 26);
                            shot.velocityX = 16;
                            shot.velocityY = 0;
                            shot.colorIndex = 1;
                            this.hero.setFrame(16);
                            break;
                        default:
                            break;
                        }

                        // special sends the sprite down the projectile branch of update, and the
                        // numeric codeName lets drawSprites pass it through Integer.parseInt like
                        // every other listed sprite.
                        shot.setCollisionBox(0, 32, 19, 19);
                        shot.setSequence(null);
                        shot.active = true;
                        shot.special = true;
                        shot.codeName = "0";
                        this.spriteList.add(shot);
                        break;
                    }
                    case 1:
                        this.game.hud.showMessage(4);
                        break;
                    case 2:
                        this.game.hud.showMessage(5);
                        break;
                    case 6:
                        this.game.hud.showMessage(6);
                        break;
                    default:
                        break;
                    }
                }
                break;
            case 49:
                // Item 79 refills hp to maxHp when inventoryGrid[2][9] is filled and the other
                // alert is not running; if removeItem fails nothing changes. With the slot filled
                // but alertRight on, the key does nothing and shows no message.
                if (PlayerProgress.inventoryGrid[2][9] != -1 && !this.game.hud.alertRight) {
                    if (PlayerProgress.removeItem(79, 1)) {
                        this.game.hud.clearSparks();
                        this.game.hud.alertLeft = true;
                        this.game.hud.flashCount = 0;
                        this.game.hud.sparks = new Item[20];
                        this.game.hud.spawnPending = true;
                        PlayerProgress.hp = PlayerProgress.maxHp;
                    }
                } else if (PlayerProgress.inventoryGrid[2][9] == -1) {
                    this.game.hud.showMessage(1);
                }
                break;
            case 51:
                // Mirror of the hp refill: item 83 from inventoryGrid[3][3] refills mp, blocked
                // while alertLeft runs, with message 3 when the slot is empty.
                if (PlayerProgress.inventoryGrid[3][3] != -1 && !this.game.hud.alertLeft) {
                    if (PlayerProgress.removeItem(83, 1)) {
                        this.game.hud.clearSparks();
                        this.game.hud.alertRight = true;
                        this.game.hud.flashCount = 0;
                        this.game.hud.sparks = new Item[20];
                        this.game.hud.spawnPending = true;
                        PlayerProgress.mp = PlayerProgress.maxMp;
                    }
                } else if (PlayerProgress.inventoryGrid[3][3] == -1) {
                    this.game.hud.showMessage(3);
                }
                break;
            case 55:
                // Key 55 shows or hides the HUD and key 57 opens the exit menu.
                this.game.hud.visible = !this.game.hud.visible;
                break;
            case 57:
                this.openMenu();
                break;
            default:
                break;
            }
            break;
        case 1:
            // In dialog state only the select keys -5 and 53 reach the controller, and only while
            // the dialog is open; the return also skips the -7 check below.
            if ((key == -5 || key == 53) && this.dialog != null && this.dialogOpen) {
                this.dialogController.onKey(key);
                return;
            }
            break;
        case 2:
            // Any key skips the running dialogController scene.
            this.dialogController.skip();
            break;
        case 5:
            // Keys are ignored until the hp-out animation has passed step 8; then GameConfig is
            // marked dirty and screen 3 replaces this one.
            if (this.exitTimer > 8) {
                GameConfig.dirty = true;
                super.game.switchScreen(3);
            }
            break;
        case 6:
            // Here key is overwritten with its mapped code, so the menu closes on mapped 57, -6,
            // -7 or -5, and the -7 check after the switch sees the mapped value.
            key = KeyMapper.mapKey(key);
            if (key == 57 || key == -6 || key == -7 || key == -5) {
                this.menu.visible = false;
                this.menu.release();
                this.menu = null;
                state = 0;
            }
            break;
        default:
            break;
        }

        if (key == -7) {
            this.game.lastTime = GameView.timeMillis();
        }

    }

    /**
     * Opens the ExitButton menu at the hero's tile, (hero position + map offset) / 24 on each
     * axis, so hero.x 100 with an offset of 92 gives column 8. Clearing pendingAction stops the
     * walk, and state 6 makes update return early until a closing key.
     */
    public final void openMenu() {
        this.menu = null;
        this.menu = new ExitButton(this.game);
        if (this.menu != null) {
            this.menu.setup((this.hero.x + this.map.getOffsetX()) / 24, (this.hero.y + this.map.getOffsetY()) / 24);
            pendingAction = 0;
            state = 6;
        }
    }

    /**
     * Ends poses on key release, in state 0 only. Releasing 48 while standing puts the hero on
     * frame 0, 5, 10 or 15 for his facing. Releasing the walking key, when pendingAction equals
     * the mapped key and the raw key is a direction or select code, sets the standing frame for
     * the raw direction and stops the walk.
     */
    public final void onKeyReleased(int key) {
        if (state == 0) {
            if (pendingAction == 0 && key == 48) {
                switch(this.heroFrame) {
                case 0:
                    this.hero.setSequence(null);
                    this.hero.setFrame(0);
                    break;
                case 1:
                    this.hero.setSequence(null);
                    this.hero.setFrame(5);
                    break;
                case 2:
                    this.hero.setSequence(null);
                    this.hero.setFrame(10);
                    break;
                case 3:
                    this.hero.setSequence(null);
                    this.hero.setFrame(15);
                    break;
                default:
                    break;
                }
            }

            if (pendingAction == KeyMapper.mapKey(key) && (key == -1 || key == -2 || key == -3 || key == -4 || key == 50 || key == 52 || key == 54 || key == 56 || key == 53 || key == -5)) {
                switch(key) {
                case -4:
                case 54:
                    this.hero.setSequence(null);
                    this.hero.setFrame(15);
                    break;
                case -3:
                case 52:
                    this.hero.setSequence(null);
                    this.hero.setFrame(10);
                    break;
                case -2:
                case 56:
                    this.hero.setSequence(null);
                    this.hero.setFrame(5);
                    break;
                case -1:
                case 50:
                    this.hero.setSequence(null);
                    this.hero.setFrame(0);
                    break;
                default:
                    break;
                }

                pendingAction = 0;
            }
        }

    }

    /**
     * Draws in layers: cleared screen, wrapped tile buffer, sprites behind the hero, the hero with
     * his shadow and HUD effects, sprites in front, the map's ground layer, damage numbers, game
     * nodes and HUD, then the overlay for the current state.
     */
    public final void paint(Graphics g) {
        clearScreen(g, 0);
        if (state == 0) {
            // Shaking and the translation reset only happen in state 0; without shaking, any
            // translation left on g is removed first.
            if (this.shaking) {
                if (tick % 2 == 0) {
                    g.translate(0, 8);
                } else {
                    g.translate(0, -8);
                }
            } else {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
            }
        }

        // offsetX and offsetY centre a small map; the scrollPixel translate that follows adds the
        // part of the scroll smaller than a cell and is undone before the sprites.
        g.translate(this.offsetX, this.offsetY);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.translate(-TileMap2.scrollPixelX, -TileMap2.scrollPixelY);
        // These four copies treat buffer as a ring wrapped at map.ringX and ringY. The first puts
        // buffer column ringX at -cellSize; the second puts column 0 just after column viewCols -
        // 1; the lower two do the same for rows. With ringX 2 the first copy starts at x -3 *
        // cellSize and the second at -cellSize + (viewCols - 2) * cellSize.
        g.drawImage(this.buffer, -TileMap2.cellSize - this.map.ringX * TileMap2.cellSize, -TileMap2.cellSize - this.map.ringY * TileMap2.cellSize, 0);
        g.drawImage(this.buffer, -TileMap2.cellSize + (this.map.viewCols - this.map.ringX) * TileMap2.cellSize, -TileMap2.cellSize - this.map.ringY * TileMap2.cellSize, 0);
        g.drawImage(this.buffer, -TileMap2.cellSize - this.map.ringX * TileMap2.cellSize, -TileMap2.cellSize + (this.map.viewRows - this.map.ringY) * TileMap2.cellSize, 0);
        g.drawImage(this.buffer, -TileMap2.cellSize + (this.map.viewCols - this.map.ringX) * TileMap2.cellSize, -TileMap2.cellSize + (this.map.viewRows - this.map.ringY) * TileMap2.cellSize, 0);
        g.translate(TileMap2.scrollPixelX, TileMap2.scrollPixelY);
        // drawSprites splits the list at the hero's feet: the false pass draws what lies above
        // them and the true pass what lies below, so the hero lands between.
        this.drawSprites(g, false, this.hero);
        HudOverlay.drawShadow(g, this.hero.x, this.hero.y, this.frame);
        this.hero.paint(g);
        this.game.hud.drawDust(g);
        this.game.hud.drawBottomAlert(g, this.frame);
        this.game.hud.drawAlerts(g, this.hero.x, this.hero.y, this.frame);
        this.drawSprites(g, true, this.hero);
        // The ground layer is drawn after the hero and every sprite, so it lies over them.
        this.map.drawGround(g);
        // The offsets are undone before the effects, which already hold screen coordinates.
        g.translate(-this.offsetX, -this.offsetY);

        for(EffectNode node = (EffectNode)this.effects.head; node != null; node = (EffectNode)node.next) {
            node.paint(g);
        }

        // Nodes, overlay and HUD are drawn with the full-screen clip, above the map.
        g.setClip(0, 0, Screen.width, Screen.height);
        this.game.renderNodes(g);
        this.game.renderOverlay(g);
        this.game.hud.draw(g);
        switch(state) {
        case 0:
            // The title shows from frame 7 until its slide has ended.
            if (this.frame > 6 && this.titlePhase != 3) {
                this.drawTitle(g);
            }

            // Screens 240 pixels high or less get the smaller 39 by 18 soft-key cells, taller ones
            // 44 by 25; strip 0 goes in the left corner and strip 1 in the right.
            if (Screen.height <= 240) {
                ImageClip.drawStripX(g, this.leftIcon, 0, 39, 18, 0, Screen.height - 21);
                ImageClip.drawStripX(g, this.leftIcon, 1, 39, 18, Screen.width - 39, Screen.height - 21);
                ImageClip.drawStrip(g, this.centerIcon, 0, 29, 15, 5, Screen.height - 19);
                ImageClip.drawStrip(g, this.centerIcon, 1, 29, 15, Screen.width - 34, Screen.height - 19);
            } else {
                ImageClip.drawStripX(g, this.leftIcon, 0, 44, 25, 0, Screen.height - 28);
                ImageClip.drawStripX(g, this.leftIcon, 1, 44, 25, Screen.width - 44, Screen.height - 28);
                ImageClip.drawStrip(g, this.centerIcon, 0, 29, 15, 7, Screen.height - 21);
                ImageClip.drawStrip(g, this.centerIcon, 1, 29, 15, Screen.width - 36, Screen.height - 21);
            }

            // The experience bar is only drawn while walking.
            this.game.hud.drawExpBar(g);
            break;
        case 1:
            if (this.dialog != null && this.dialogOpen) {
                this.dialogController.paint(g);
            }
            break;
        case 2:
            this.dialogController.paintScene(g);
            break;
        // Past step 8 the whole screen is blacked out, the game-over text is centred with anchor
        // 17, TOP | HCENTER, and the waving hint goes below.
        case 5:
            if (this.exitTimer > 8) {
                g.setColor(0);
                g.setClip(0, 0, Screen.width, Screen.height);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.setFont(TextUtil.font);
                g.setColor(-1);
                g.drawString("游 戏 结 束", Screen.centerX, Screen.centerY, 17);
                this.drawHint(g);
            }
            break;
        case 6:
            if (this.menu != null) {
                this.menu.paint(g);
            }
            break;
        default:
            break;
        }

    }

    /**
     * Draws the place name for GameConfig.mode in two clip windows split at half its width, each
     * holding one half. At scrollOffset 0 both halves lie outside their windows; as it grows to
     * textWidth / 2 the left half slides left and the right half slides right out of the seam
     * until the whole name shows from x 10. Both clips end reset to a fixed 240 by 320.
     */
    private void drawTitle(Graphics g) {
        int textWidth = TextUtil.bigFont.stringWidth(GameTexts.placeNames[GameConfig.mode]);
        int textHeight = TextUtil.bigFont.getHeight();
        g.setClip(10, 10, textWidth / 2, textHeight);
        g.setColor(-1);
        g.setFont(TextUtil.bigFont);
        g.drawString(GameTexts.placeNames[GameConfig.mode], 10 + textWidth / 2 - this.scrollOffset, 10, 20);
        g.setClip(0, 0, 240, 320);
        g.setClip(10 + textWidth / 2, 10, textWidth / 2, textHeight);
        g.setColor(-1);
        g.setFont(TextUtil.bigFont);
        g.drawString(GameTexts.placeNames[GameConfig.mode], 10 - textWidth / 2 + this.scrollOffset, 10, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * One game step. Outside state 5 the early part runs first: hp at or below 0 switches to state
     * 5, state 6 stops here, and otherwise sprites are collected, the title slid and the game
     * nodes and dust updated. Then the state switch runs, and after it the sprite loop, again
     * outside state 5.
     */
    public final void update() {
        // When GameView.hashMismatch19 returns true the whole step is skipped, counters included.
        if (GameView.hashMismatch19()) {
            return;
        }

        ++tick;
        ++this.frame;
        if (state != 5) {
            if (PlayerProgress.hp <= 0) {
                pendingAction = 0;
                this.shaking = false;
                state = 5;
                return;
            }

            if (state == 6) {
                return;
            }

            this.collectSprites();
            if (this.frame > 5) {
                this.updateTitleSlide();
            }

            this.game.updateNodes();
            if (PlayerProgress.effectActive) {
                this.game.hud.spawnDust();
                this.game.hud.updateDust();
            }
        }

        switch(state) {
        case 0:
            this.game.hud.update();
            ++this.idleCount;
            if (pendingAction != 0) {
                int speed = this.hero.speed;
                // Walking up: while the hero is below the line one cell above screen centre he
                // moves on screen; at that line the map scrolls instead, and where scroll returns
                // false the hero moves again. attemptMove gets mode 1 for a hero step or 0 for a
                // scroll so it can undo the right one. The other directions use the same rule,
                // with centreX - 6 for x.
                if (pendingAction == -1) {
                    if (this.hero.y > Screen.centerY - TileMap2.cellSize) {
                        this.hero.move(0, -speed);
                        lastResult = this.attemptMove(1, 0, -speed);
                    } else if (this.map.scroll(0, -speed, 0, this.bufferGraphics)) {
                        lastResult = this.attemptMove(0, 0, -speed);
                    } else {
                        this.hero.move(0, -speed);
                        lastResult = this.attemptMove(1, 0, -speed);
                    }
                } else if (pendingAction == -2) {
                    if (this.hero.y < Screen.centerY - TileMap2.cellSize) {
                        this.hero.move(0, speed);
                        lastResult = this.attemptMove(1, 0, speed);
                    } else if (this.map.scroll(0, speed, 0, this.bufferGraphics)) {
                        lastResult = this.attemptMove(0, 0, speed);
                    } else {
                        this.hero.move(0, speed);
                        lastResult = this.attemptMove(1, 0, speed);
                    }
                } else if (pendingAction == -3) {
                    if (this.hero.x > Screen.centerX - 6) {
                        this.hero.move(-speed, 0);
                        lastResult = this.attemptMove(1, -speed, 0);
                    } else if (this.map.scroll(-speed, 0, 0, this.bufferGraphics)) {
                        lastResult = this.attemptMove(0, -speed, 0);
                    } else {
                        this.hero.move(-speed, 0);
                        lastResult = this.attemptMove(1, -speed, 0);
                    }
                } else if (pendingAction == -4) {
                    // The right walk folds the same rule into one test: a failed scroll falls
                    // through to moving the hero.
                    if (this.hero.x < Screen.centerX - 6 || !this.map.scroll(speed, 0, 0, this.bufferGraphics)) {
                        this.hero.move(speed, 0);
                        lastResult = this.attemptMove(1, speed, 0);
                    } else {
                        lastResult = this.attemptMove(0, speed, 0);
                    }
                }

                this.hero.nextFrame();
                // The ranges are exclusive at both ends, so a code of 10 or of 200 and more keeps
                // the walk going, and 50 goes to trigger rather than to the npcs lookup.
                if (lastResult > 1 && lastResult < 10) {
                    pendingAction = 0;
                } else if (lastResult > 10 && lastResult < 51) {
                    pendingAction = 0;
                    this.dialogController.trigger(lastResult);
                } else if (lastResult > 50 && lastResult < 200) {
                    // The position is saved, in the -6 key's slot order, before an npc dialog
                    // opens, and the return skips the effects and the sprite loop for this step.
                    this.savedState[0] = TileMap2.scrollTileX;
                    this.savedState[1] = TileMap2.scrollTileY;
                    this.savedState[2] = TileMap2.scrollPixelX;
                    this.savedState[3] = TileMap2.scrollPixelY;
                    this.savedState[4] = this.hero.x;
                    this.savedState[5] = this.hero.y;
                    this.savedState[6] = this.hero.getFrameIndex();
                    String spriteKey = Integer.toString(lastResult);
                    this.selectedSprite = (Enemy)this.level.npcs.get(spriteKey);
                    this.showDialog(true);
                    DialogController.bindHero(this.hero);
                    pendingAction = 0;
                    return;
                }
            } else if (this.hero.frameIndex != 4 && this.hero.frameIndex != 9 && this.hero.frameIndex != 14 && this.hero.frameIndex != 19) {
                if (this.hero.frameIndex == 1 || this.hero.frameIndex == 7 || this.hero.frameIndex == 13 || this.hero.frameIndex == 16) {
                    this.hero.setFrame(this.hero.frameIndex - 1);
                }
            } else {
                this.hero.setFrame(this.hero.frameIndex - 4);
            }

            // The cursor moves on before a finished node is removed, so removing it does not cut
            // the walk short.
            this.effectCursor = (EffectNode)this.effects.head;

            while(this.effectCursor != null) {
                EffectNode current = this.effectCursor;
                this.effectCursor.update();
                this.effectCursor = (EffectNode)this.effectCursor.next;
                if (current.stage == 4) {
                    this.effects.remove(current);
                }
            }
            break;
        case 1:
            if (this.dialog != null && this.dialogOpen) {
                this.dialogController.update();
            }
            break;
        case 2:
            // Every 15 frames the current slot is checked: a filled slot moves messageIndex on,
            // and an empty slot or passing slot 5 clears all six and starts over at 0. The null
            // test comes first, so an empty slot does not advance the index.
            if (this.frame % 15 == 0 && (this.messages[this.messageIndex] == null || ++this.messageIndex > 5)) {
                for(int i = 0; i < 6; ++i) {
                    this.messages[i] = null;
                }

                this.messageIndex = 0;
            }
            break;
        case 5:
            // On even ticks the hero shows frame 0, 6, 12 or 18 from exitTimer % 4 * 6 and the
            // step count rises, so each step lasts two updates.
            if (tick % 2 == 0) {
                this.hero.setSequence(null);
                this.hero.setFrame(this.exitTimer % 4 * 6);
                ++this.exitTimer;
            }

            // While exitTimer is 5 the game is reset and the wave step is skipped.
            if (this.exitTimer == 5) {
                this.game.reset();
                break;
            }

            // Past step 8 the hint wave moves one slot per update, wrapping from 19 back to 6.
            if (this.exitTimer > 8) {
                ++this.waveIndex;
                if (this.waveIndex > this.waveTable.length - 1) {
                    this.waveIndex = 6;
                }
            }
            break;
        default:
            break;
        }

        // Pass over the list built by collectSprites. Scene sprites, special false, take part in
        // contact, boss updates and movement; shots, special true, fly and hit. A codeName whose
        // TextUtil.stateOf is 5 keeps a scene sprite out of contact, boss updates and movement.
        if (state != 5) {
            for(int i = 0; i < this.sprites.size(); ++i) {
                this.selectedSprite = (Enemy)this.sprites.elementAt(i);
                if (!this.selectedSprite.special) {
                    if (state != 1) {
                        // Bosses run their own routine first; an active piece touching the hero
                        // then costs him hp through takeHit on every step the contact lasts.
                        if (this.selectedSprite.kind >= 200 && 5 != TextUtil.stateOf(Integer.parseInt(this.selectedSprite.codeName))) {
                            switch(this.selectedSprite.kind) {
                            case 200:
                                this.updateThrower(this.selectedSprite);
                                break;
                            case 201:
                                this.updateSummoner(this.selectedSprite);
                                break;
                            default:
                                break;
                            }

                            if (this.subSprites != null) {
                                for(int row = 0; row < this.subSprites.length; ++row) {
                                    for(int col = 0; col < this.subSprites[row].length; ++col) {
                                        if (this.subSprites[row][col] != null && this.subSprites[row][col].active && this.subSprites[row][col].touches(this.hero, this.map.getOffsetX(), this.map.getOffsetY())) {
                                            this.takeHit(this.selectedSprite);
                                        }
                                    }
                                }
                            }
                        }

                        // Contact with the hero; kinds 1 to 3, sparkling sprites and inactive ones
                        // are passed over. hit holds the previous step's contact, so the !hit
                        // tests make bosses and talkers react once when contact begins, while
                        // kinds 100 to 199 go through handleSpriteHit on every touching step.
                        if (5 != TextUtil.stateOf(Integer.parseInt(this.selectedSprite.codeName)) && !this.selectedSprite.sparkling && this.selectedSprite.active && (this.selectedSprite.kind < 1 || this.selectedSprite.kind > 3) && this.selectedSprite.touches(this.hero, this.map.getOffsetX(), this.map.getOffsetY())) {
                            if (this.selectedSprite.kind >= 100) {
                                if (this.selectedSprite.kind == 200 && !this.selectedSprite.hit) {
                                    // Kinds 200 and 201 only hurt the hero on touch, kind 201 only
                                    // while not dead. Kinds 202 to 204 take the hero's attack less
                                    // their defense and show a hit frame.
                                    this.selectedSprite.pattern.health = this.exchangeDamage(1, this.selectedSprite.pattern.maxHealth, 0, this.selectedSprite.pattern.health, this.selectedSprite.pattern.attack - PlayerProgress.defense);
                                } else if (this.selectedSprite.kind == 201 && !this.selectedSprite.hit) {
                                    if (!this.selectedSprite.dead) {
                                        this.selectedSprite.pattern.health = this.exchangeDamage(1, this.selectedSprite.pattern.maxHealth, 0, this.selectedSprite.pattern.health, this.selectedSprite.pattern.attack - PlayerProgress.defense);
                                        this.game.spawnBullets(this.hero.x + 8, this.hero.y + 16);
                                    }
                                } else if (this.selectedSprite.kind == 202 && !this.selectedSprite.hit) {
                                    this.selectedSprite.setFrame(3);
                                    this.selectedSprite.pattern.health = this.exchangeDamage(0, this.selectedSprite.pattern.maxHealth, PlayerProgress.attack - this.selectedSprite.pattern.defense, this.selectedSprite.pattern.health, 0);
                                    this.game.spawnBullets(this.hero.x + 8, this.hero.y + 16);
                                } else if (this.selectedSprite.kind == 203 && !this.selectedSprite.hit) {
                                    this.selectedSprite.setFrame(2);
                                    this.selectedSprite.pattern.health = this.exchangeDamage(0, this.selectedSprite.pattern.maxHealth, PlayerProgress.attack - this.selectedSprite.pattern.defense, this.selectedSprite.pattern.health, 0);
                                    this.game.spawnBullets(this.hero.x + 8, this.hero.y + 16);
                                } else if (this.selectedSprite.kind == 204 && !this.selectedSprite.hit) {
                                    this.selectedSprite.setFrame(3);
                                    this.selectedSprite.pattern.health = this.exchangeDamage(0, this.selectedSprite.pattern.maxHealth, PlayerProgress.attack - this.selectedSprite.pattern.defense, this.selectedSprite.pattern.health, 0);
                                    this.game.spawnBullets(this.hero.x + 8, this.hero.y + 16);
                                } else if (this.selectedSprite.kind < 200) {
                                    this.handleSpriteHit(this.selectedSprite);
                                }

                                // A defeat turns on sparkling, which collectSprites counts 200
                                // steps before restoring full health, and pays gold and experience
                                // scaled by PlayerProgress.scaleExp from the hero's and the
                                // sprite's levels.
                                if (this.selectedSprite.pattern.health <= 0) {
                                    this.selectedSprite.sparkling = true;
                                    PlayerProgress.addExp(PlayerProgress.scaleExp(this.selectedSprite.pattern.expReward, PlayerProgress.level, this.selectedSprite.pattern.level));
                                    PlayerProgress.addGold(this.selectedSprite.pattern.goldReward);
                                    // A boss defeat frees the piece grid and its image, resets the
                                    // game, opens a new Dialog with one key in state 1 and ends
                                    // this step.
                                    if (this.selectedSprite.kind >= 200) {
                                        this.bingImage = null;
                                        if (this.subSprites != null) {
                                            for(int row = 0; row < this.subSprites.length; ++row) {
                                                for(int col = 0; col < this.subSprites[row].length; ++col) {
                                                    this.subSprites[row][col].release();
                                                    this.subSprites[row][col] = null;
                                                }
                                            }

                                            this.subSprites = null;
                                        }

                                        this.effectTimer = 0;
                                        this.game.reset();
                                        System.gc();
                                        pendingAction = 0;
                                        this.dialog = null;
                                        this.dialog = new Dialog(this, null, 2, 1, 10);
                                        this.dialog.addKey("1", 0, 0, 60, 28, 33);
                                        this.dialogOpen = true;
                                        state = 1;
                                        return;
                                    }
                                }
                            } else if (!this.selectedSprite.hit) {
                                // Kinds below 100 open their dialog once per contact, with fresh
                                // false.
                                this.showDialog(false);
                                pendingAction = 0;
                            }
                        } else {
                            // A sprite that fails the contact test loses visible, which lets a
                            // kind 100 to 199 sprite move again below.
                            this.selectedSprite.visible = false;
                        }
                    } else if (!this.selectedSprite.hit && this.selectedSprite.touches(this.hero, this.map.getOffsetX(), this.map.getOffsetY())) {
                        this.selectedSprite.cooldown = 0;
                    }

                    // Stored for the next step's !hit tests.
                    this.selectedSprite.hit = this.selectedSprite.touches(this.hero, this.map.getOffsetX(), this.map.getOffsetY());
                    // Kind 4, touching, locked and codeName-state-5 sprites stay still. Kinds 100
                    // to 199 move with the hero in view only while neither visible nor sparkling,
                    // bosses move in their own routines, and kinds below 100 update with the map
                    // alone.
                    if (this.selectedSprite.kind != 4 && !this.selectedSprite.hit && !this.selectedSprite.locked && 5 != TextUtil.stateOf(Integer.parseInt(this.selectedSprite.codeName))) {
                        if (this.selectedSprite.kind >= 100) {
                            if (!this.selectedSprite.visible && !this.selectedSprite.sparkling && this.selectedSprite.kind < 200) {
                                this.selectedSprite.update(this.map, this.hero);
                            }
                        } else {
                            this.selectedSprite.update(this.map);
                        }
                    }
                } else {
                    // the player's projectile
                    this.selectedSprite.refresh();
                    // A shot that meets a solid tile bursts at its screen position, found by
                    // subtracting the scroll, and leaves spriteList.
                    if (this.selectedSprite.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                        this.game.spawnBullets(this.selectedSprite.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize + 8, this.selectedSprite.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize + 8);
                        this.spriteList.remove(this.selectedSprite);
                    } else {
                        // Meeting any boss piece spends the shot and ends the whole step at once.
                        if (this.subSprites != null) {
                            for(int row = 0; row < this.subSprites.length; ++row) {
                                for(int col = 0; col < this.subSprites[row].length; ++col) {
                                    if (this.selectedSprite.intersects(this.subSprites[row][col])) {
                                        this.game.spawnBullets(this.selectedSprite.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize + 10, this.selectedSprite.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize + 5);
                                        this.spriteList.remove(this.selectedSprite);
                                        return;
                                    }
                                }
                            }
                        }

                        // Each shot hits at most one target: the first listed non-special sprite
                        // of kind 100 or more that is neither dead nor sparkling and overlaps it.
                        // Targets checked before the hit lose visible.
                        for(int j = 0; j < this.sprites.size(); ++j) {
                            Enemy target = (Enemy)this.sprites.elementAt(j);
                            if (target.kind >= 100 && !target.special && !target.dead) {
                                if (!target.sparkling && this.selectedSprite.intersects(target)) {
                                    target.visible = true;
                                    // A kind 200 target is damaged only by upward shots,
                                    // colorIndex 3, and only then gets a damage number.
                                    if (target.kind == 200) {
                                        if (this.selectedSprite.colorIndex == 3) {
                                            if (PlayerProgress.equipSlots[3] == 18) {
                                                // Shot damage depends on equipSlots[3]: 18 gives
                                                // attack * 2 - defense and 19 adds 20 to that. A
                                                // sprite already hit shows as a number through
                                                // lastDamage.
                                                target.pattern.health = calcDamage(target.pattern.maxHealth, PlayerProgress.attack * 2 - target.pattern.defense, target.pattern.health);
                                            } else if (PlayerProgress.equipSlots[3] == 19) {
                                                target.pattern.health = calcDamage(target.pattern.maxHealth, PlayerProgress.attack * 2 + 20 - target.pattern.defense, target.pattern.health);
                                            }

                                            this.effects.add(new EffectNode(target.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize + target.width / 2, target.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize + TileMap2.cellSize - target.height / 2, PlayerProgress.damageDealt));
                                        }
                                    } else {
                                        EffectNode node;
                                        // Kind 201 shows its number at mid-height; other kinds
                                        // also turn to the hit frame 3 + direction * 4 and show
                                        // the number at their top.
                                        if (target.kind == 201) {
                                            if (PlayerProgress.equipSlots[3] == 18) {
                                                target.pattern.health = calcDamage(target.pattern.maxHealth, PlayerProgress.attack * 2 - target.pattern.defense, target.pattern.health);
                                            } else if (PlayerProgress.equipSlots[3] == 19) {
                                                target.pattern.health = calcDamage(target.pattern.maxHealth, PlayerProgress.attack * 2 + 20 - target.pattern.defense, target.pattern.health);
                                            }

                                            node = new EffectNode(target.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize + target.width / 2, target.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize + TileMap2.cellSize - target.height / 2, PlayerProgress.damageDealt);
                                        } else {
                                            target.setSequence(null);
                                            target.setFrame(3 + target.direction * 4);
                                            if (PlayerProgress.equipSlots[3] == 18) {
                                                target.pattern.health = calcDamage(target.pattern.maxHealth, PlayerProgress.attack * 2 - target.pattern.defense, target.pattern.health);
                                            } else if (PlayerProgress.equipSlots[3] == 19) {
                                                target.pattern.health = calcDamage(target.pattern.maxHealth, PlayerProgress.attack * 2 + 20 - target.pattern.defense, target.pattern.health);
                                            }

                                            node = new EffectNode(target.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize + target.width / 2, target.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize + TileMap2.cellSize - target.height, PlayerProgress.damageDealt);
                                        }

                                        this.effects.add(node);
                                    }

                                    // The shot bursts and leaves spriteList here; it stays in
                                    // sprites until the next collectSprites.
                                    this.game.spawnBullets(this.selectedSprite.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize + 10, this.selectedSprite.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize + 5);
                                    this.spriteList.remove(this.selectedSprite);
                                    // Same reward and boss-defeat handling as for contact, guarded
                                    // by sparkling so a target pays out once.
                                    if (target.pattern.health <= 0 && !target.sparkling) {
                                        target.sparkling = true;
                                        PlayerProgress.addExp(PlayerProgress.scaleExp(target.pattern.expReward, PlayerProgress.level, target.pattern.level));
                                        PlayerProgress.addGold(target.pattern.goldReward);
                                        if (target.kind >= 200) {
                                            this.bingImage = null;
                                            if (this.subSprites != null) {
                                                for(int row = 0; row < this.subSprites.length; ++row) {
                                                    for(int col = 0; col < this.subSprites[row].length; ++col) {
                                                        this.subSprites[row][col].release();
                                                        this.subSprites[row][col] = null;
                                                    }
                                                }

                                                this.subSprites = null;
                                            }

                                            this.effectTimer = 0;
                                            this.game.reset();
                                            System.gc();
                                            pendingAction = 0;
                                            this.dialog = null;
                                            this.dialog = new Dialog(this, null, 2, 1, 10);
                                            this.dialog.addKey("1", 0, 0, 60, 28, 33);
                                            this.dialogOpen = true;
                                            state = 1;
                                            return;
                                        }
                                    }
                                    break;
                                }

                                target.visible = false;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Frees the scene: images, hero and effects are dropped, the game, HUD, level and map are
     * reset, and the music player is stopped and closed when music is on. hero and effects are
     * null afterwards, so update and paint must not be called on this instance again.
     */
    public final void release() {
        if (this.menu != null) {
            this.menu = null;
        }

        this.hero.image = null;
        this.hero = null;
        this.buffer = null;
        this.shadowImage = null;
        this.effects.clear();
        this.effects = null;
        this.leftIcon = null;
        this.centerIcon = null;
        this.game.reset();
        this.game.hud.clearSparks();
        if (this.level != null) {
            this.level.reset();
        }

        if (this.map != null) {
            this.map.resetMap();
        }

        if (this.game.playMusic && GameConfig.engine != null) {
            GameConfig.engine.stop();
            GameConfig.engine.close();
            GameConfig.engine = null;
        }

        System.gc();
    }

    /**
     * Tests the hero's collision box against collisionLayer after a step. mode 0 means the map
     * scrolled by dx, dy, so a blocked step scrolls back, passing the hit code; any other mode
     * means the hero moved, so he moves back. Returns the hit code, 0 when free, which update
     * reads by range.
     */
    public final int attemptMove(int mode, int dx, int dy) {
        int hitCode;
        if ((hitCode = this.hero.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, this.map.getOffsetX(), this.map.getOffsetY())) != 0) {
            if (mode == 0) {
                this.map.scroll(-dx, -dy, hitCode, this.bufferGraphics);
            } else {
                this.hero.move(-dx, -dy);
            }
        }

        return hitCode;
    }

    /**
     * Builds the map and scene data for GameConfig.mode and places the hero. The map gets
     * Screen.width / cellSize + 2 columns and GameConfig.limit / cellSize + 3 rows, each plus one
     * for a remainder; a 240 width with 24-pixel cells gives 12 columns. Load errors are printed
     * and loading goes on.
     */
    private void loadMap(Graphics graphics) {
        this.level = null;
        this.map = null;
        this.level = null;
        this.map = null;
        System.gc();
        this.level = new SceneData();
        this.map = new TileMap2(Screen.width / TileMap2.cellSize + 2 + (Screen.width % TileMap2.cellSize > 0 ? 1 : 0), GameConfig.limit / TileMap2.cellSize + 3 + (GameConfig.limit % TileMap2.cellSize > 0 ? 1 : 0));

        try {
            this.map.loadMapAndTiles("/script/map" + GameConfig.mode + ".bin");
            System.gc();
            this.level.load("/script/scene" + GameConfig.mode + ".bin");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // GameConfig.busy marks a return to a saved position: scroll and hero come from
        // savedState, heroFrame is the frame's row, frame / 5, and this run clears busy and skips
        // dialogController.start.
        if (GameConfig.busy) {
            TileMap2.scrollTileX = this.savedState[0];
            TileMap2.scrollTileY = this.savedState[1];
            TileMap2.scrollPixelX = this.savedState[2];
            TileMap2.scrollPixelY = this.savedState[3];
            this.hero = null;
            this.hero = new Hero(TextUtil.loadImage("/game/hero.png"), 32, 48);
            this.hero.setPosition(this.savedState[4], this.savedState[5]);
            this.hero.setCollisionBox(3, 30, 22, 12);
            this.hero.setSequence(null);
            this.hero.setFrame(this.savedState[6]);
            this.heroFrame = this.savedState[6] / 5;
        } else {
            // A fresh entry uses interfaces[subMode] as tile x, tile y and facing: the viewport
            // moves there, the hero is placed at tile * tileWidth - offset + cellSize across and
            // tile * tileHeight - offset down, and he stands on frame facing * 5.
            this.map.updateViewport(this.level.interfaces[GameConfig.subMode][0], this.level.interfaces[GameConfig.subMode][1]);
            int x = this.level.interfaces[GameConfig.subMode][0] * this.map.tileWidth - this.map.getOffsetX() + TileMap2.cellSize;
            int y = this.level.interfaces[GameConfig.subMode][1] * this.map.tileHeight - this.map.getOffsetY();
            this.hero = null;
            this.hero = new Hero(TextUtil.loadImage("/game/hero.png"), 32, 48);
            this.hero.setPosition(x, y);
            this.hero.setCollisionBox(3, 30, 22, 12);
            this.hero.setSequence(null);
            this.hero.setFrame(this.level.interfaces[GameConfig.subMode][2] * 5);
            this.heroFrame = this.level.interfaces[GameConfig.subMode][2];
        }

        // center maps that are smaller than the screen
        if ((this.map.collisionLayer.length - 2) * TileMap2.cellSize <= GameConfig.limit + TileMap2.cellSize) {
            // collisionLayer has a one-cell border, hence length - 2. A map 8 rows deep has 6
            // inner rows, so with 24-pixel cells and a limit of 290, offsetY is (290 + 24 - 144)
            // >> 1 = 85.
            this.offsetY = GameConfig.limit + TileMap2.cellSize - (this.map.collisionLayer.length - 2) * TileMap2.cellSize >> 1;
        }

        if ((this.map.collisionLayer[0].length - 2) * TileMap2.cellSize <= Screen.width) {
            this.offsetX = Screen.width - (this.map.collisionLayer[0].length - 2) * TileMap2.cellSize >> 1;
        }

        // Fills the buffer for the first paint.
        this.map.drawLayers(graphics);
        if (GameConfig.busy) {
            GameConfig.busy = false;
        } else {
            this.dialogController.start();
        }

    }

    /**
     * Rebuilds the buffer and reloads the map file only, leaving level alone, then restores scroll
     * and hero from savedState and redraws; it always returns true and leaves heroFrame as it was.
     */
    public final boolean reloadMap() {
        int width = Screen.width + 48;
        int height = GameConfig.limit + 48 + 24 - GameConfig.limit % TileMap2.cellSize;
        this.buffer = Image.createImage(width, height);
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.setClip(0, 0, width, height);
        this.bufferGraphics.fillRect(0, 0, width, height);

        try {
            this.map.loadMap("/script/map" + GameConfig.mode + ".bin");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        TileMap2.scrollTileX = this.savedState[0];
        TileMap2.scrollTileY = this.savedState[1];
        TileMap2.scrollPixelX = this.savedState[2];
        TileMap2.scrollPixelY = this.savedState[3];
        this.hero = null;
        this.hero = new Hero(TextUtil.loadImage("/game/hero.png"), 32, 48);
        this.hero.setPosition(this.savedState[4], this.savedState[5]);
        this.hero.setCollisionBox(3, 30, 22, 12);
        this.hero.setSequence(null);
        this.hero.setFrame(this.savedState[6]);
        pendingAction = 0;
        // Resetting the ring origin lets paint draw the freshly filled buffer from its top-left
        // corner.
        this.map.ringX = 0;
        this.map.ringY = 0;
        this.map.drawLayers(this.bufferGraphics);
        return true;
    }

    /**
     * Fills the whole screen with the given colour, resetting the clip first.
     */
    private static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    /**
     * Points dialogController at selectedSprite. If handle returns true for the hero the exchange
     * ends with finish; otherwise it moves to the next entry when there is one and opens the box
     * if it is not open yet.
     */
    private void showDialog(boolean fresh) {
        this.dialogController.target = this.selectedSprite;
        if (this.dialogController.handle(this.hero, fresh)) {
            this.dialogController.finish();
        } else {
            if (this.dialogController.hasNext()) {
                this.dialogController.next();
            }

            if (!this.dialogOpen) {
                this.dialogController.open();
            }
        }

    }

    /**
     * Rebuilds sprites every step, scene sprites first and then shots. The loop builds key i + 51
     * for each i below npcs.size(), so npcs keys have to run from "51" without gaps.
     */
    private void collectSprites() {
        if (this.sprites != null) {
            this.sprites.removeAllElements();
            System.gc();
        }

        for(int i = 0; i < this.level.npcs.size(); ++i) {
            String spriteKey = Integer.toString(i + 51);
            this.selectedSprite = (Enemy)this.level.npcs.get(spriteKey);
            // A sparkling sprite counts frame up each step; past 200 it comes back with full
            // health and sparkling off.
            if (this.selectedSprite.sparkling && ++this.selectedSprite.frame > 200) {
                this.selectedSprite.pattern.health = this.selectedSprite.pattern.maxHealth;
                this.selectedSprite.sparkling = false;
                this.selectedSprite.frame = 0;
            }

            // Outside dialog state, a kind 201 sprite with no health left or with codeName state 5
            // sends the Game to screen 8.
            if (this.selectedSprite.kind == 201 && state != 1 && (this.selectedSprite.pattern.health <= 0 || TextUtil.stateOf(Integer.parseInt(this.selectedSprite.codeName)) == 5)) {
                super.game.switchScreen(8);
            }

            // A sprite is listed when it is not sparkling, or is within its first 7 sparkling
            // frames, or its alertLevel is not -1, and when it is a boss or lies within 48 pixels
            // of the screen. Map position becomes screen position by subtracting scrollPixel and
            // scrollTile * cellSize.
            if ((!this.selectedSprite.sparkling || this.selectedSprite.frame <= 7 || this.selectedSprite.alertLevel != -1) && (this.selectedSprite.kind >= 200 || this.selectedSprite.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize > -48 && this.selectedSprite.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize < Screen.height + 48 && this.selectedSprite.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize > -48 && this.selectedSprite.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize < Screen.width + 48)) {
                boolean talkable;
                // Kinds below 100 carry a hint mark while they offer a quest or are a quest
                // target.
                if (this.selectedSprite.kind < 100 && (this.dialogController.offersQuest(this.selectedSprite) || this.dialogController.isQuestTarget(this.selectedSprite))) {
                    talkable = true;
                } else {
                    talkable = false;
                }

                this.selectedSprite.showHint = talkable;
                // keep the list sorted by y so sprites further down are drawn later
                if (this.sprites.size() != 0) {
                    int size = this.sprites.size();

                    // Insertion goes before the first entry at the same or greater y, or of kind
                    // 3, else at the end; with entries at y 10 and 40, a sprite at 25 goes in at
                    // index 1 and one at 60 is appended. Kind 3 entries thus stay behind the
                    // sprites inserted ahead of them.
                    for(int j = 0; j < size; ++j) {
                        if (this.selectedSprite.y <= ((Enemy)this.sprites.elementAt(j)).y || ((Enemy)this.sprites.elementAt(j)).kind == 3) {
                            this.sprites.insertElementAt(this.selectedSprite, j);
                            break;
                        }

                        if (j == size - 1) {
                            this.sprites.addElement(this.selectedSprite);
                        }
                    }
                } else {
                    this.sprites.addElement(this.selectedSprite);
                }
            }
        }

        // Shots join the same order but also go in before dead entries.
        this.currentSprite = (Enemy)this.spriteList.head;

        while(this.currentSprite != null) {
            if (this.currentSprite.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize > -48 && this.currentSprite.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize < Screen.height + 48 && this.currentSprite.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize > -48 && this.currentSprite.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize < Screen.width + 48) {
                if (this.sprites.size() != 0) {
                    int size = this.sprites.size();

                    for(int j = 0; j < size; ++j) {
                        if (this.currentSprite.y <= ((Enemy)this.sprites.elementAt(j)).y || ((Enemy)this.sprites.elementAt(j)).kind == 3 || ((Enemy)this.sprites.elementAt(j)).dead) {
                            this.sprites.insertElementAt(this.currentSprite, j);
                            break;
                        }

                        if (j == size - 1) {
                            this.sprites.addElement(this.currentSprite);
                        }
                    }
                } else {
                    this.sprites.addElement(this.currentSprite);
                }

                this.currentSprite = (Enemy)this.currentSprite.next;
            } else {
                // off-screen projectiles are dropped
                Enemy removed = this.currentSprite;
                this.currentSprite = (Enemy)this.currentSprite.next;
                this.spriteList.remove(removed);
            }
        }

    }

    /**
     * Draws one pass of sprites in map coordinates, after translating by the full scroll. front
     * true draws sprites whose base, y + cellSize, is at or below the hero's feet, his map y + 48;
     * front false draws those at or above, so a sprite exactly level is drawn in both. Kind 2
     * always goes behind, and kind 3 and dead sprites always in front.
     */
    private void drawSprites(Graphics g, boolean front, Hero player) {
        g.translate(-TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize, -TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize);

        for(int i = 0; i < this.sprites.size(); ++i) {
            Enemy sprite = (Enemy)this.sprites.elementAt(i);
            // Boss pieces are drawn with each entry of kind 200 to 204, split by the same feet
            // line.
            if (sprite.kind >= 200 && sprite.kind <= 204 && this.subSprites != null) {
                for(int row = 0; row < this.subSprites.length; ++row) {
                    for(int col = 0; col < this.subSprites[row].length; ++col) {
                        if (this.subSprites[row][col] != null && this.subSprites[row][col].active && (front ? this.subSprites[row][col].y + TileMap2.cellSize >= player.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize + 48 : this.subSprites[row][col].y + TileMap2.cellSize <= player.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize + 48)) {
                            this.subSprites[row][col].paint(g);
                        }
                    }
                }
            }

            // codeName state 7 pins the sprite to frame 1 before drawing.
            if (TextUtil.stateOf(Integer.parseInt(sprite.codeName)) == 7) {
                sprite.setFrame(1);
            }

            // Only active sprites outside codeName state 5 are drawn.
            if (5 != TextUtil.stateOf(Integer.parseInt(sprite.codeName)) && sprite.active) {
                if (front) {
                    if (sprite.kind != 2 && (sprite.y + TileMap2.cellSize >= player.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize + 48 || sprite.kind == 3 || sprite.dead)) {
                        if (sprite.kind == 201 && this.shadowImage != null) {
                            this.drawShadow(g, sprite);
                        }

                        sprite.paint(g);
                    }
                } else if (sprite.kind != 3 && (sprite.y + TileMap2.cellSize <= player.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize + 48 || sprite.kind == 2)) {
                    if (sprite.kind == 201 && this.shadowImage != null) {
                        this.drawShadow(g, sprite);
                    }

                    sprite.paint(g);
                }
            } else if (sprite.kind == 5) {
                // kind 5 and kind 6 sprites edit the collision grid when their codeName state is 5
                // or they are inactive: kind 5 writes tile 1 and kind 6 writes 0. The +1 on both
                // indices skips the one-cell border around the collision layer, the same border
                // loadMap removes with length - 2.
                this.map.collisionLayer[sprite.y / TileMap2.cellSize + 1][sprite.x / TileMap2.cellSize + 1] = 1;
            } else if (sprite.kind == 6) {
                this.map.collisionLayer[sprite.y / TileMap2.cellSize + 1][sprite.x / TileMap2.cellSize + 1] = 0;
            }
        }

        g.translate(TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize, TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize);
    }

    /**
     * Draws shadowImage 10 pixels right of the sprite in a 66 by 35 clip, anchored TOP | LEFT, 20.
     * While the sprite is dead, the summoner's moving phase, it sits at y - 24 + dropOffset,
     * otherwise at y - 12.
     */
    private void drawShadow(Graphics g, Enemy sprite) {
        if (sprite.dead) {
            g.setClip(sprite.x + 10, sprite.y - 24 + this.dropOffset, 66, 35);
            g.drawImage(this.shadowImage, sprite.x + 10, sprite.y - 24 + this.dropOffset, 20);
        } else {
            g.setClip(sprite.x + 10, sprite.y - 12, 66, 35);
            g.drawImage(this.shadowImage, sprite.x + 10, sprite.y - 12, 20);
        }

    }

    /**
     * Slides 3 pixels a step. With a 90-pixel name, phase 0 takes 15 steps to reach 45, phase 1
     * holds for 20 steps, phase 2 takes 15 steps back to 0, and phase 3 leaves it alone.
     */
    private void updateTitleSlide() {
        int textWidth = TextUtil.bigFont.stringWidth(GameTexts.placeNames[GameConfig.mode]);
        if (this.titlePhase == 0) {
            this.scrollOffset += 3;
            if (this.scrollOffset >= textWidth / 2) {
                this.scrollOffset = textWidth / 2;
                this.titlePhase = 1;
                this.titleHoldTimer = 0;
            }
        } else if (this.titlePhase == 1) {
            ++this.titleHoldTimer;
            if (this.titleHoldTimer < 20) {
                return;
            }

            this.titleHoldTimer = 0;
            this.titlePhase = 2;
        } else if (this.titlePhase == 2) {
            this.scrollOffset -= 3;
            if (this.scrollOffset > 0) {
                return;
            }

            this.scrollOffset = 0;
            this.titlePhase = 3;
        }

    }

    /**
     * Settles a walk-in against a kind 100 to 199 sprite. deltaY compares the sprite's base, y +
     * cellSize - height, with the hero's map y, and deltaX their map x. For the walking direction,
     * a sprite behind the hero knocks him back; one more than 4 pixels off the walking line is
     * pushed a step and takes his attack; one in line is shoved speed + 2, the hero recoils 2 *
     * speed with a pose, and both take damage.
     */
    private void handleSpriteHit(Enemy enemy) {
        // A walk-in wakes the sprite: alertLevel is raised to at least 0, and visible holds it
        // still for this step.
        if (pendingAction != 0) {
            if (enemy.alertLevel < 0) {
                enemy.alertLevel = 0;
            }

            enemy.visible = true;
        }

        int deltaY = enemy.y + TileMap2.cellSize - enemy.height - (this.hero.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize);
        int deltaX = enemy.x - (this.hero.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize);
        int absDy = Math.abs(deltaY);
        int absDx = Math.abs(deltaX);
        int speed = this.hero.speed;
        int moveMode;
        switch(pendingAction) {
        case -4:
            if (enemy.x < this.hero.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize) {
                this.knockBack(enemy);
                pendingAction = 0;
            } else if (absDy > 4) {
                enemy.setSequence(null);
                enemy.setFrame(3 + enemy.direction * 4);
                enemy.move(speed, 0);
                // If the pushed sprite meets a wall it steps back and the hero is pushed back a
                // step instead, by scroll or on screen under the same centre-line rule as walking.
                if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                    enemy.move(-speed, 0);
                    if (this.hero.x > Screen.centerX - 6 || !this.map.scroll(-speed, 0, 0, this.bufferGraphics)) {
                        this.hero.move(-speed, 0);
                        moveMode = 1;
                    } else {
                        moveMode = 0;
                    }

                    lastResult = this.attemptMove(moveMode, -speed, 0);
                }

                // Only this off-line case keeps pendingAction, so the walk goes on and a damage
                // number is added at the end.
                enemy.pattern.health = this.exchangeDamage(0, enemy.pattern.maxHealth, PlayerProgress.attack - enemy.pattern.defense, enemy.pattern.health, 0);
            } else {
                enemy.setSequence(null);
                enemy.setFrame(3 + enemy.direction * 4);
                enemy.move(speed + 2, 0);
                if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                    enemy.move(-(speed + 2), 0);
                }

                if (this.hero.x > Screen.centerX - 6 || !this.map.scroll(-speed * 2, 0, 0, this.bufferGraphics)) {
                    this.hero.move(-speed * 2, 0);
                    moveMode = 1;
                } else {
                    moveMode = 0;
                }

                lastResult = this.attemptMove(moveMode, -speed * 2, 0);
                this.hero.setSequence(null);
                this.hero.setFrame(19);
                pendingAction = 0;
                // Mode 1: the hero takes the sprite's attack less his defense, and the sprite
                // takes his attack less its defense.
                enemy.pattern.health = this.exchangeDamage(1, enemy.pattern.maxHealth, PlayerProgress.attack - enemy.pattern.defense, enemy.pattern.health, enemy.pattern.attack - PlayerProgress.defense);
            }

            // Burst to the hero's right, shifted down by deltaY.
            this.game.spawnBullets(this.hero.x + 48, this.hero.y + 16 + deltaY);
            break;
        case -3:
            // Mirror of the right-walk case for a walk to the left.
            if (enemy.x > this.hero.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize) {
                this.knockBack(enemy);
                pendingAction = 0;
            } else if (absDy > 4) {
                enemy.setSequence(null);
                enemy.setFrame(3 + enemy.direction * 4);
                enemy.move(-speed, 0);
                if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                    enemy.move(speed, 0);
                    if (this.hero.x < Screen.centerX - 6 || !this.map.scroll(speed, 0, 0, this.bufferGraphics)) {
                        this.hero.move(speed, 0);
                        moveMode = 1;
                    } else {
                        moveMode = 0;
                    }

                    lastResult = this.attemptMove(moveMode, speed, 0);
                }

                enemy.pattern.health = this.exchangeDamage(0, enemy.pattern.maxHealth, PlayerProgress.attack - enemy.pattern.defense, enemy.pattern.health, 0);
            } else {
                enemy.setSequence(null);
                enemy.setFrame(3 + enemy.direction * 4);
                enemy.move(-(speed + 2), 0);
                if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                    enemy.move(speed + 2, 0);
                }

                if (this.hero.x < Screen.centerX - 6 || !this.map.scroll(speed * 2, 0, 0, this.bufferGraphics)) {
                    this.hero.move(speed * 2, 0);
                    moveMode = 1;
                } else {
                    moveMode = 0;
                }

                lastResult = this.attemptMove(moveMode, speed * 2, 0);
                this.hero.setSequence(null);
                this.hero.setFrame(14);
                pendingAction = 0;
                enemy.pattern.health = this.exchangeDamage(1, enemy.pattern.maxHealth, PlayerProgress.attack - enemy.pattern.defense, enemy.pattern.health, enemy.pattern.attack - PlayerProgress.defense);
            }

            this.game.spawnBullets(this.hero.x - 16, this.hero.y + 16 + deltaY);
            break;
        case -2:
            // Walking down, the sprite counts as behind when its base lies above the hero's y.
            if (enemy.y + TileMap2.cellSize - enemy.height < this.hero.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize) {
                this.knockBack(enemy);
                pendingAction = 0;
            } else if (absDx > 4) {
                enemy.setSequence(null);
                enemy.setFrame(3 + enemy.direction * 4);
                enemy.move(0, speed);
                if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                    enemy.move(0, -speed);
                    if (this.hero.y > Screen.centerY - TileMap2.cellSize || !this.map.scroll(0, -speed, 0, this.bufferGraphics)) {
                        this.hero.move(0, -speed);
                        moveMode = 1;
                    } else {
                        moveMode = 0;
                    }

                    lastResult = this.attemptMove(moveMode, 0, -speed);
                }

                enemy.pattern.health = this.exchangeDamage(0, enemy.pattern.maxHealth, PlayerProgress.attack - enemy.pattern.defense, enemy.pattern.health, 0);
            } else {
                enemy.setSequence(null);
                enemy.setFrame(3 + enemy.direction * 4);
                enemy.move(0, speed + 2);
                if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                    enemy.move(0, -(speed + 2));
                }

                if (this.hero.y > Screen.centerY - TileMap2.cellSize || !this.map.scroll(0, -speed * 2, 0, this.bufferGraphics)) {
                    this.hero.move(0, -speed * 2);
                    moveMode = 1;
                } else {
                    moveMode = 0;
                }

                lastResult = this.attemptMove(moveMode, 0, -speed * 2);
                this.hero.setSequence(null);
                this.hero.setFrame(9);
                pendingAction = 0;
                enemy.pattern.health = this.exchangeDamage(1, enemy.pattern.maxHealth, PlayerProgress.attack - enemy.pattern.defense, enemy.pattern.health, enemy.pattern.attack - PlayerProgress.defense);
            }

            this.game.spawnBullets(this.hero.x + 16 + deltaX, this.hero.y + 48);
            break;
        case -1:
            // Walking up, the sprite counts as behind when its base lies below the hero's y.
            if (enemy.y + TileMap2.cellSize - enemy.height > this.hero.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize) {
                this.knockBack(enemy);
                pendingAction = 0;
            } else if (absDx > 4) {
                enemy.setSequence(null);
                enemy.setFrame(3 + enemy.direction * 4);
                enemy.move(0, -speed);
                if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                    enemy.move(0, speed);
                    if (this.hero.y < Screen.centerY - TileMap2.cellSize || !this.map.scroll(0, speed, 0, this.bufferGraphics)) {
                        this.hero.move(0, speed);
                        moveMode = 1;
                    } else {
                        moveMode = 0;
                    }

                    lastResult = this.attemptMove(moveMode, 0, speed);
                }

                enemy.pattern.health = this.exchangeDamage(0, enemy.pattern.maxHealth, PlayerProgress.attack - enemy.pattern.defense, enemy.pattern.health, 0);
            } else {
                enemy.setSequence(null);
                enemy.setFrame(3 + enemy.direction * 4);
                enemy.move(0, -(speed + 2));
                if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                    enemy.move(0, speed + 2);
                }

                if (this.hero.y < Screen.centerY - TileMap2.cellSize || !this.map.scroll(0, speed * 2, 0, this.bufferGraphics)) {
                    this.hero.move(0, speed * 2);
                    moveMode = 1;
                } else {
                    moveMode = 0;
                }

                lastResult = this.attemptMove(moveMode, 0, speed * 2);
                this.hero.setSequence(null);
                this.hero.setFrame(4);
                pendingAction = 0;
                enemy.pattern.health = this.exchangeDamage(1, enemy.pattern.maxHealth, PlayerProgress.attack - enemy.pattern.defense, enemy.pattern.health, enemy.pattern.attack - PlayerProgress.defense);
            }

            this.game.spawnBullets(this.hero.x + 16 + deltaX, this.hero.y - 8);
            break;
        case 0:
            this.knockBack(enemy);
            break;
        default:
            break;
        }

        // Only the off-line push leaves pendingAction nonzero, so only that case adds a damage
        // number here.
        if (pendingAction != 0) {
            this.effects.add(new EffectNode(enemy.x - TileMap2.scrollPixelX - TileMap2.scrollTileX * TileMap2.cellSize + enemy.width / 2, enemy.y - TileMap2.scrollPixelY - TileMap2.scrollTileY * TileMap2.cellSize + TileMap2.cellSize - enemy.height, PlayerProgress.damageDealt));
        }

    }

    /**
     * Pushes the hero one step in the sprite's direction, 0 up, 1 down, 2 left, 3 right, under the
     * centre-line rule, moves the sprite back by its velocity unless that meets a wall, and sets
     * the last frame of a row as the hero's pose. The hero then takes the sprite's attack less his
     * defense.
     */
    private void knockBack(Enemy enemy) {
        int speed = this.hero.speed;
        int moveMode;
        switch(enemy.direction) {
        case 0:
            if (this.hero.y > Screen.centerY - TileMap2.cellSize || !this.map.scroll(0, -speed, 0, this.bufferGraphics)) {
                this.hero.move(0, -speed);
                moveMode = 1;
            } else {
                moveMode = 0;
            }

            lastResult = this.attemptMove(moveMode, 0, -speed);
            enemy.move(-enemy.velocityX, -enemy.velocityY);
            if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                enemy.move(enemy.velocityX, enemy.velocityY);
            }

            this.hero.setSequence(null);
            this.hero.setFrame(9);
            this.game.spawnBullets(this.hero.x + 16, this.hero.y + 16);
            break;
        case 1:
            if (this.hero.y < Screen.centerY - TileMap2.cellSize || !this.map.scroll(0, speed, 0, this.bufferGraphics)) {
                this.hero.move(0, speed);
                moveMode = 1;
            } else {
                moveMode = 0;
            }

            lastResult = this.attemptMove(moveMode, 0, speed);
            enemy.move(-enemy.velocityX, -enemy.velocityY);
            if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                enemy.move(enemy.velocityX, enemy.velocityY);
            }

            this.hero.setSequence(null);
            this.hero.setFrame(4);
            this.game.spawnBullets(this.hero.x + 16, this.hero.y);
            break;
        case 2:
            if (this.hero.x > Screen.centerX - 6 || !this.map.scroll(-speed, 0, 0, this.bufferGraphics)) {
                this.hero.move(-speed, 0);
                moveMode = 1;
            } else {
                moveMode = 0;
            }

            lastResult = this.attemptMove(moveMode, -speed, 0);
            enemy.move(-enemy.velocityX, -enemy.velocityY);
            if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                enemy.move(enemy.velocityX, enemy.velocityY);
            }

            this.hero.setSequence(null);
            this.hero.setFrame(19);
            this.game.spawnBullets(this.hero.x + 16, this.hero.y + 10);
            break;
        case 3:
            if (this.hero.x < Screen.centerX - 6 || !this.map.scroll(speed, 0, 0, this.bufferGraphics)) {
                this.hero.move(speed, 0);
                moveMode = 1;
            } else {
                moveMode = 0;
            }

            lastResult = this.attemptMove(moveMode, speed, 0);
            enemy.move(-enemy.velocityX, -enemy.velocityY);
            if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                enemy.move(enemy.velocityX, enemy.velocityY);
            }

            this.hero.setSequence(null);
            this.hero.setFrame(14);
            this.game.spawnBullets(this.hero.x, this.hero.y + 10);
            break;
        default:
            break;
        }

        enemy.pattern.health = this.exchangeDamage(1, enemy.pattern.maxHealth, 0, enemy.pattern.health, enemy.pattern.attack - PlayerProgress.defense);
    }

    private void takeHit(Enemy enemy) {
        // hero frames come in rows of five, the last one of each row is the hurt pose
        if (this.hero.frameIndex % 5 != 4) {
            // For example frame 12 is in row 2, so the hero turns to 4 + 2 * 5 = 14.
            int row = this.hero.frameIndex / 5;
            this.hero.setSequence(null);
            this.hero.setFrame(4 + row * 5);
        }

        this.game.spawnBullets(this.hero.x + 8, this.hero.y + 10);
        pendingAction = 0;
        enemy.pattern.health = this.exchangeDamage(1, enemy.pattern.maxHealth, 0, enemy.pattern.health, enemy.pattern.attack - PlayerProgress.defense);
    }

    /**
     * Kind 201 routine. enemy.dead flips about every 23 calls. While dead is true the sprite homes
     * on a point taken from the hero's position, contact and shots skip it, and its pieces are
     * off. When it flips back, shaking runs for 4 steps, the 4 rows of pieces are placed around it
     * and each row grows outward one piece per step.
     */
    private void updateSummoner(Enemy enemy) {
        if (enemy.dead) {
            // The grid and its image are built once, on the first dead phase. Row 0 is a column
            // going up from x + 30 in 32-pixel steps and row 1 one going down; rows 2 and 3 go
            // left and right in cellSize steps. Pieces move 8 pixels a step.
            if (this.bingImage == null) {
                this.bingImage = TextUtil.loadImage("/game/bing.png");
                this.subSprites = null;
                this.subSprites = new Enemy[4][9];

                for(int row = 0; row < this.subSprites.length; ++row) {
                    for(int col = 0; col < this.subSprites[row].length; ++col) {
                        this.subSprites[row][col] = new Enemy(this.bingImage, 34, 95);
                        switch(row) {
                        case 0:
                            this.subSprites[row][col].setPosition(enemy.x + 30, enemy.y - col * 32);
                            this.subSprites[row][col].velocityY = -8;
                            this.subSprites[row][col].velocityX = 0;
                            break;
                        case 1:
                            this.subSprites[row][col].setPosition(enemy.x + 30, enemy.y + col * 32);
                            this.subSprites[row][col].velocityY = 8;
                            this.subSprites[row][col].velocityX = 0;
                            break;
                        case 2:
                            this.subSprites[row][col].setPosition(enemy.x - col * TileMap2.cellSize, enemy.y);
                            this.subSprites[row][col].velocityY = 0;
                            this.subSprites[row][col].velocityX = -8;
                            break;
                        case 3:
                            this.subSprites[row][col].setPosition(enemy.x + col * TileMap2.cellSize, enemy.y);
                            this.subSprites[row][col].velocityY = 0;
                            this.subSprites[row][col].velocityX = 8;
                            break;
                        default:
                            break;
                        }

                        this.subSprites[row][col].setCollisionBox(3, 20, 10, 10);
                        this.subSprites[row][col].setSequence(this.slideFrames);
                        this.subSprites[row][col].setFrame(0);
                        this.subSprites[row][col].active = false;
                    }
                }

                // The first target is the hero's map position 28 pixels lower; later phases use x
                // - 16 and y + 48.
                enemy.targetX = this.hero.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize;
                enemy.targetY = this.hero.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize + 28;
                this.effectTimer = 0;
            }

            // The enemy also moves by effectTimer - 12 below, so the two terms cancel in y +
            // dropOffset. Only velocityY moves that sum, and the targeting tests and
            // drawShadow use it. On the first update of a phase, effectTimer 0 lifts the
            // sprite 12 pixels and grows dropOffset by 12.
            this.dropOffset += 12 - this.effectTimer;
            if (enemy.y + TileMap2.cellSize + this.dropOffset >= enemy.targetY) {
                enemy.velocityY = -4;
            } else {
                enemy.velocityY = 4;
            }

            // Moves 4 pixels per axis toward the target, stopping on x anywhere from targetX - 40
            // to targetX + 35 and on y within 5 pixels. With targetX 200, any x from 160 to 235
            // stops the horizontal move.
            if (enemy.x >= enemy.targetX) {
                enemy.velocityX = -4;
            } else {
                enemy.velocityX = 4;
            }

            if (enemy.x >= enemy.targetX - 40 && enemy.x <= enemy.targetX + 35) {
                enemy.velocityX = 0;
            }

            if (enemy.y + TileMap2.cellSize + this.dropOffset >= enemy.targetY - 5 && enemy.y + TileMap2.cellSize + this.dropOffset <= enemy.targetY + 5) {
                enemy.velocityY = 0;
            }

            enemy.move(enemy.velocityX, enemy.velocityY);
            enemy.move(0, this.effectTimer - 12);
            // The collision test includes dropOffset; when blocked, the sprite backs off its
            // velocity step, both velocities are zeroed and cooldown is set to 16.
            if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, this.dropOffset) != 0) {
                enemy.move(-enemy.velocityX, -enemy.velocityY);
                enemy.velocityX = 0;
                enemy.velocityY = 0;
                enemy.cooldown = 16;
            }
        } else if (this.effectTimer == 4) {
            this.shaking = false;
        }

        // Phase switch after 23 steps: entering dead picks a new target and turns every piece off;
        // leaving it restarts shaking and places the pieces around the sprite again, with only
        // column 0 of each row on.
        if (this.effectTimer == 23) {
            this.effectTimer = 0;
            enemy.dead = !enemy.dead;
            if (enemy.dead) {
                enemy.targetX = this.hero.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize - 16;
                enemy.targetY = this.hero.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize + 48;
                if (this.subSprites != null) {
                    for(int row = 0; row < this.subSprites.length; ++row) {
                        for(int col = 0; col < this.subSprites[row].length; ++col) {
                            if (this.subSprites[row][col] != null) {
                                this.subSprites[row][col].active = false;
                            }
                        }
                    }
                }
            } else {
                this.shaking = true;
                if (this.subSprites != null) {
                    for(int row = 0; row < this.subSprites.length; ++row) {
                        for(int col = 0; col < this.subSprites[row].length; ++col) {
                            if (this.subSprites[row][col] != null) {
                                switch(row) {
                                case 0:
                                    this.subSprites[row][col].setPosition(enemy.x + 30, enemy.y - col * 32);
                                    break;
                                case 1:
                                    this.subSprites[row][col].setPosition(enemy.x + 30, enemy.y + col * 32);
                                    break;
                                case 2:
                                    this.subSprites[row][col].setPosition(enemy.x - col * TileMap2.cellSize, enemy.y);
                                    break;
                                case 3:
                                    this.subSprites[row][col].setPosition(enemy.x + col * TileMap2.cellSize, enemy.y);
                                    break;
                                default:
                                    break;
                                }

                                this.subSprites[row][col].setFrame(0);
                                if (col == 0) {
                                    this.subSprites[row][col].active = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // While not dead, active pieces fly on; the break ends a row once a new piece is turned
        // on, so a row of 9 is fully out after 8 steps.
        if (this.subSprites != null && !enemy.dead) {
            for(int row = 0; row < this.subSprites.length; ++row) {
                for(int col = 0; col < this.subSprites[row].length; ++col) {
                    if (this.subSprites[row][col] != null && this.subSprites[row][col].active) {
                        this.subSprites[row][col].move(this.subSprites[row][col].velocityX, this.subSprites[row][col].velocityY);
                        if (this.subSprites[row][col].active) {
                            this.subSprites[row][col].nextFrame();
                            // activate the next piece of the row one step at a time
                            if (col + 1 < this.subSprites[row].length && !this.subSprites[row][col + 1].active) {
                                this.subSprites[row][col + 1].active = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        enemy.nextFrame();
        ++this.effectTimer;
    }

    /**
     * Kind 200 routine. While the sprite is active, 3 pieces drop from 40 pixels above it, 62
     * pixels apart, falling 12 pixels a step and going back to their start when they meet a tile.
     * The sprite walks its direction, 8 pixels a step vertically or 4 horizontally; on a wall,
     * moving left turns it to 3 and any other move to 2.
     */
    private void updateThrower(Enemy enemy) {
        if (enemy.active) {
            // Pieces each carry UnitStats(200) and are built once, while bingImage is null.
            if (this.bingImage == null) {
                this.bingImage = TextUtil.loadImage("/game/xiaofeidao.png");
                this.subSprites = null;
                this.subSprites = new Enemy[1][3];

                for(int row = 0; row < this.subSprites.length; ++row) {
                    for(int col = 0; col < this.subSprites[row].length; ++col) {
                        this.subSprites[row][col] = new Enemy(this.bingImage, 12, 32);
                        this.subSprites[row][col].setPosition(enemy.x + col * 62, enemy.y - 40);
                        this.subSprites[row][col].pattern = new UnitStats(200);
                        this.subSprites[row][col].setCollisionBox(3, 40, 10, 20);
                        this.subSprites[row][col].setSequence(null);
                        this.subSprites[row][col].active = true;
                        this.subSprites[row][col].velocityY = 12;
                        this.subSprites[row][col].velocityX = 0;
                    }
                }

                this.effectTimer = 0;
            }

            if (this.subSprites != null) {
                for(int row = 0; row < this.subSprites.length; ++row) {
                    for(int col = 0; col < this.subSprites[row].length; ++col) {
                        this.subSprites[row][col].move(this.subSprites[row][col].velocityX, this.subSprites[row][col].velocityY);
                        if (this.subSprites[row][col].collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                            this.subSprites[row][col].setPosition(enemy.x + col * 62, enemy.y - 40);
                        }

                        this.subSprites[row][col].nextFrame();
                    }
                }
            }
        }

        switch(enemy.direction) {
        case 0:
            enemy.velocityX = 0;
            enemy.velocityY = -8;
            break;
        case 1:
            enemy.velocityX = 0;
            enemy.velocityY = 8;
            break;
        case 2:
            enemy.velocityX = -4;
            enemy.velocityY = 0;
            break;
        case 3:
            enemy.velocityX = 4;
            enemy.velocityY = 0;
            break;
        default:
            break;
        }

        enemy.move(enemy.velocityX, enemy.velocityY);
        if (enemy.collides(this.map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
            enemy.move(-enemy.velocityX, -enemy.velocityY);
            if (enemy.velocityX < 0) {
                enemy.direction = 3;
            } else {
                enemy.direction = 2;
            }

            enemy.cooldown = 16;
        }

        // The pose changes every 4 steps; at frame 12 the index is 12 / 4 % 5 = 3, giving
        // bounceFrames[3] = 1.
        if (this.frame % 4 == 0) {
            enemy.setFrame(this.bounceFrames[this.frame / 4 % this.bounceFrames.length]);
        }

    }

    /**
     * Applies a shot's damage. The damage is stored in damageDealt for the floating number, and
     * the sprite's new hp from PlayerProgress.hpAfterHit is kept in targetHp and returned.
     */
    private static int calcDamage(int maxHp, int rawDamage, int hp) {
        int damage = rawDamage;
        if (PlayerProgress.equipSlots[4] == 25) {
            // Shift binds looser than addition, so this is (raw + raw * 3) >> 1, which doubles the
            // damage. For example, raw 10 gives (10 + 30) >> 1 = 20. Either way the damage is
            // raised to at least 1.
            damage = rawDamage + rawDamage * 3 >> 1;
        }
        if (damage <= 0) {
            damage = 1;
        }

        PlayerProgress.damageDealt = damage;
        PlayerProgress.targetHp = PlayerProgress.hpAfterHit(maxHp, hp, damage);
        return PlayerProgress.targetHp;
    }

    /**
     * Settles one exchange of blows and returns the enemy's new hp. Mode 0 only applies the hero's
     * hit. Mode 1 also takes received from the player's hp first. Both amounts are raised to at
     * least 1, so a call with dealt 0 still costs the enemy 1 hp. Any other mode changes nothing
     * and returns the last targetHp.
     */
    private int exchangeDamage(int mode, int maxHp, int dealt, int hp, int received) {
        // Any exchange while the hero stands also sets game.lastTime to 0.
        if (pendingAction == 0) {
            this.game.lastTime = 0L;
        }

        if (mode == 0) {
            if (dealt <= 0) {
                dealt = 1;
            }

            // equipSlots[4] 26 raises dealt by half, rounding down: 7 becomes 21 >> 1 = 10.
            if (PlayerProgress.equipSlots[4] == 26) {
                dealt = dealt * 3 >> 1;
            }

            PlayerProgress.damageDealt = dealt;
            PlayerProgress.targetHp = PlayerProgress.hpAfterHit(maxHp, hp, dealt);
        } else if (mode == 1) {
            if (received <= 0) {
                received = 1;
            }

            // With equipSlots[4] == 27, a TextUtil.random(0, 100) result of 10 or less cancels the
            // damage taken. This happens after the clamp to 1, so the hit can land as 0.
            if (PlayerProgress.equipSlots[4] == 27 && TextUtil.random(0, 100) <= 10) {
                received = 0;
            }

            // hp is lowered before the enemy's hp is worked out; a drop to 0 or below is caught by
            // update's hp check on the next step.
            PlayerProgress.hp -= received;
            PlayerProgress.damageTaken = received;
            if (dealt <= 0) {
                dealt = 1;
            }

            if (PlayerProgress.equipSlots[4] == 26) {
                dealt = dealt * 3 >> 1;
            }

            PlayerProgress.damageDealt = dealt;
            PlayerProgress.targetHp = PlayerProgress.hpAfterHit(maxHp, hp, dealt);
        }

        return PlayerProgress.targetHp;
    }

    /**
     * Draws the hint one letter at a time so each can rise by its own waveTable entry. Letter i
     * sits at centreX + 8 + i * charWidth - hintWidth / 2, with anchor 33, BOTTOM | HCENTER, its
     * bottom 5 pixels above the screen edge less the lift.
     */
    private void drawHint(Graphics graphics) {
        for(int i = 0; i < this.hintText.length(); ++i) {
            graphics.setColor(-1);
            graphics.setFont(TextUtil.font);
            graphics.drawString(this.hintText.substring(i, i + 1), Screen.centerX + 8 + i * TextUtil.charWidth - (this.hintWidth >> 1), Screen.height - 5 - this.waveTable[this.waveIndex - i], 33);
        }

    }

    /**
     * Pointer input does nothing in this scene.
     */
    public final void onPointer(int x, int y) {
    }
}
