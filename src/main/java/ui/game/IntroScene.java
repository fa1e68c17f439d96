/*
 * Plays the opening cutscene: a scripted conversation over layered title art, a sliding tile map,
 * a conversation on a battle map and closing narration, then hands over to screen 4. isLoaded
 * loads one resource per call and ends by setting the first phase. After that, update advances the
 * phase each frame and paint draws it; both share frameCounter, subStep, dialogIndex and
 * wrappedLines. The loader phases do one step on each of several odd frames and render the tile
 * maps into an offscreen buffer, which the scene phases draw whole. A fade-out phase sits between
 * scenes, and handleKey can jump straight to the next loader phase.
 */
package ui.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.Game;
import abcd.GameConfig;
import tools.ImageClip;
import tools.KeyMapper;
import tools.MidiPlayer;
import tools.Screen;
import tools.TextUtil;
import ui.BaseScreen;

/**
 * Intro cutscene run as a phase machine. update() is called once per frame and paint() paints
 * the current phase. Every phase change resets frameCounter to 0, so each phase's timings count
 * from its own start. Phases 100 and 200 only build resources and draw nothing of their own.
 */
public final class IntroScene extends BaseScreen {

    /**
     * Four animation counters shared by update and drawBackground. Slot 0 is the background's x
     * scroll, which wraps from -240 to 0. Slot 1 indexes bounceTable for titleImages[0]. Slot 2 is
     * the frame 0..3 of titleImages[2]. Slot 3 indexes bounceTable for titleImages[3] while a
     * bounce runs.
     */
    private int[] scrollOffsets = {0, 0, 0, 0};
    /**
     * Frame threshold for the next titleImages[2] cycle, raised by cycleTitleFrame after each
     * cycle and otherwise only set here.
     */
    private int nextCycleAt = 15;
    /**
     * Frames since the current phase began. update increments it after its switch, so a phase that
     * sets it to 0 sees 1 on its next update. The loaders key their steps on its exact odd values.
     */
    public int frameCounter = 0;
    /**
     * Frames since the last accepted key; handleKey ignores keys until it reaches 3 and then
     * zeroes it.
     */
    public int inputCooldown = 0;
    /**
     * Holds the current dialogue, subtitle or narration string after wrapping. Each wrap method
     * replaces it, and the draw methods use it only when the string is wider than the screen.
     */
    private Vector wrappedLines = null;
    /**
     * Contents depend on the phase. In phases 100 to 190, index 0 is the tileset and index 1 the
     * hero image. From phase 200 it holds the four images listed in buildBattleMap.
     */
    private Image[] gameImages = null;
    private Image hudImage = null;
    /**
     * Strip of fade frames drawn by drawFadeOverlay, with subStep choosing the frame.
     */
    private Image blackImage = null;
    private Image whiteImage = null;
    /**
     * Offscreen image that the tile maps are rendered into, 24 pixels per tile, so paint draws a
     * whole map with one drawImage per frame.
     */
    private Image mapBuffer = null;
    private Image[] titleImages = null; // 2-6
    /**
     * Graphics of mapBuffer, kept between loader steps so the tile passes can draw into a buffer
     * created on an earlier frame.
     */
    private Graphics bufferGraphics = null;

    // === Phases ===
    private static final int PHASE_FILL_BLACK     = 50;
    private static final int PHASE_SCROLL_DIALOG  = 60;
    /**
     * Phases 90, 190 and 290 raise subStep from 0 to 9 and then move on. Phases 100 and 200 run
     * only their loaders.
     */
    private static final int PHASE_FADE_TO_BLACK  = 90;
    private static final int PHASE_LOAD_MAP       = 100;
    private static final int PHASE_HERO_WALK      = 110;
    private static final int PHASE_FADE_HERO_FRAME = 190;
    private static final int PHASE_LOAD_BATTLE_MAP = 200;
    private static final int PHASE_BATTLE_SCENE   = 210;
    private static final int PHASE_FADE_SUBTITLE  = 290;
    private static final int PHASE_NARRATION_SETUP = 300;
    private static final int PHASE_NARRATION      = 310;

    /**
     * Starts at 0, which matches no case in paint or update, until initLayout sets
     * PHASE_FILL_BLACK during loading.
     */
    private int phase = 0;
    /**
     * Frame index for drawFadeOverlay. Fade-outs count it up from 0 to 9 before a phase change.
     * Each new phase counts it down from 9 to 0 during its first 10 frames. toggleBlink moves it
     * between 0 and 7.
     */
    private int subStep = 0;
    /**
     * Index into the line table of the current phase: dialogLines in phase 60, subtitleLines in
     * 210 and narrationLines in 310.
     */
    private int dialogIndex = 0;

    /**
     * Hero position on the map, set to 96,96 by initLayout; paint adds slideX so the hero moves
     * with the map.
     */
    private int heroX = 0;
    private int heroY = 0;
    /**
     * Horizontal slide of the map in phase 110, counting from 0 to 96 at one pixel a frame. The
     * map is drawn at slideX - 96, so it ends flush with the left edge.
     */
    private int slideX = 0;

    /**
     * Height of each letterbox bar. It is 0 here and initLayout sets it to (Screen.height - 120) /
     * 2, which leaves a 120-pixel band for the title art.
     */
    private int groundY = 0;
    /**
     * This initializer sees groundY as 0 and gives 120, and initLayout recomputes it. On a
     * 320-pixel screen groundY is 100 and textY is 100 + 120 + 33 = 253, a third of the way into
     * the bottom bar.
     */
    private int textY = groundY + 120 + groundY / 3;

    /**
     * Direction of toggleBlink: false while subStep climbs, true while it falls.
     */
    private boolean blinkUp;
    /**
     * Multipliers of 120 pixels for drawBackground's vertical offset. advanceBounce walks the
     * first seven entries and startBounce plays all thirteen.
     */
    private int[] bounceTable = {0, 1, 2, 3, 2, 1, 0, 1, 2, 3, 2, 1, 0};
    /**
     * True while a bounce started by startBounce is playing; runScript steps it and clears it at
     * the end of the table.
     */
    private boolean animating = false;
    /**
     * Horizontal shift that centres 240-pixel art on narrower screens, set by initLayout.
     */
    private int offsetX = 0;

    // === Map A (main map) ===
    private int[][] mapTilesA = {
            {82, 82, 82, 82, 82, 82, 82, 82, 70, 74, 74, 71, 82, 82, 84, 69, 72, 72},
            {82, 82, 82, 82, 82, 82, 82, 70, 74, 74, 74, 74, 75, 82, 82, 82, 69, 72},
            {82, 82, 82, 82, 82, 82, 73, 74, 74, 74, 74, 74, 75, 82, 82, 82, 82, 69},
            {82, 82, 82, 82, 82, 82, 70, 74, 74, 74, 74, 77, 82, 82, 82, 82, 82, 82},
            {82, 82, 82, 82, 68, 70, 74, 74, 74, 74, 77, 90, 90, 90, 79, 82, 82, 82},
            {82, 82, 68, 70, 74, 74, 74, 74, 74, 77, 81, 72, 72, 72, 84, 82, 82, 68},
            {82, 73, 74, 74, 74, 74, 74, 74, 77, 82, 69, 84, 84, 84, 82, 82, 82, 82},
            {82, 82, 70, 74, 74, 74, 74, 74, 75, 82, 82, 82, 82, 82, 82, 82, 82, 82},
            {82, 73, 74, 74, 74, 74, 74, 77, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82},
            {82, 82, 76, 74, 74, 74, 74, 75, 82, 82, 81, 72, 72, 79, 82, 82, 82, 82},
            {82, 82, 82, 76, 74, 77, 80, 82, 82, 82, 72, 72, 72, 72, 72, 79, 82, 82},
            {82, 82, 82, 82, 80, 82, 82, 82, 82, 82, 82, 69, 72, 72, 72, 72, 82, 82},
            {82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 69, 72, 72, 82, 82},
            {82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82, 82}
    };

    // === Map B (decoration overlay) ===
    private int[][] mapTilesB = {
            {0, 0, 0, 0, 0, 85, 0, 0, 85, 0, 0, 0, 85, 0, 0, 0, 0, 86},
            {85, 0, 83, 0, 0, 92, 93, 94, 95, 0, 0, 0, 0, 83, 0, 0, 0, 0},
            {0, 0, 0, 0, 97, 98, 99, 100, 101, 102, 85, 0, 0, 0, 0, 83, 0, 0},
            {0, 0, 0, 0, 103, 104, 105, 106, 107, 108, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 85, 0, 0, 25, 43, 45, 78, 9, 0, 0, 0, 0, 0, 0, 0, 85},
            {0, 0, 92, 0, 9, 0, 87, 88, 0, 0, 0, 0, 89, 0, 0, 0, 0, 83},
            {83, 0, 92, 93, 94, 95, 91, 96, 0, 0, 0, 0, 0, 0, 0, 85, 0, 0},
            {0, 97, 98, 99, 100, 101, 95, 0, 0, 83, 0, 0, 92, 93, 94, 95, 0, 0},
            {0, 103, 104, 105, 106, 107, 108, 0, 0, 0, 85, 97, 98, 99, 100, 101, 95, 0},
            {0, 0, 25, 43, 45, 78, 0, 0, 0, 0, 0, 103, 104, 105, 106, 107, 108, 0},
            {0, 0, 0, 87, 88, 0, 0, 0, 0, 0, 0, 89, 25, 43, 45, 78, 0, 0},
            {0, 0, 0, 91, 96, 0, 83, 0, 85, 0, 0, 0, 0, 87, 88, 0, 0, 0},
            {0, 85, 0, 0, 0, 85, 0, 0, 0, 0, 85, 0, 0, 91, 96, 0, 0, 85},
            {0, 0, 0, 83, 0, 0, 0, 0, 0, 83, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    // === Map C (battle scene) ===
    private int[][] mapTilesC = {
            {39, 32, 33, 39, 39, 39, 39, 39, 32, 33},
            {46, 51, 50, 50, 51, 52, 51, 51, 44, 35},
            {35, 56, 56, 56, 56, 58, 56, 56, 34, 41},
            {46, 62, 63, 62, 63, 63, 62, 62, 34, 47},
            {35, 75, 82, 82, 82, 82, 82, 82, 44, 46},
            {46, 82, 82, 82, 82, 82, 70, 71, 34, 35},
            {82, 71, 82, 82, 82, 82, 76, 77, 82, 46},
            {82, 77, 82, 79, 82, 82, 73, 75, 82, 35},
            {43, 82, 69, 82, 82, 82, 82, 82, 43, 46},
            {50, 50, 53, 82, 82, 82, 49, 52, 51, 53},
            {56, 56, 59, 67, 82, 82, 55, 58, 56, 59},
            {63, 63, 65, 82, 82, 82, 61, 62, 63, 65},
            {77, 80, 90, 67, 82, 82, 80, 76, 80, 82},
            {82, 82, 82, 82, 82, 82, 82, 82, 82, 82}
    };

    // === Map D (battle scene decoration) ===
    private int[][] mapTilesD = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 92},
            {102, 0, 0, 0, 0, 0, 0, 0, 97, 98},
            {108, 0, 60, 0, 0, 0, 60, 0, 103, 104},
            {0, 0, 66, 0, 0, 0, 66, 0, 0, 25},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {41, 0, 0, 0, 85, 0, 83, 0, 42, 0},
            {47, 64, 0, 89, 0, 0, 0, 0, 48, 0},
            {37, 39, 40, 0, 0, 0, 38, 39, 37, 0},
            {0, 0, 0, 0, 85, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {102, 0, 0, 45, 0, 0, 0, 0, 0, 0},
            {108, 0, 0, 86, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    // === Subtitles (battle scene) ===
    public String[] subtitleLines = {
            "菲娜：不知道亚特鲁先生怎么样了？",
            "蕾雅：菲娜，我们快去萨尔门神殿吧。",
            "菲娜：亚特鲁先生...",
            "蕾雅：......"
    };

    // === Dialogue (opening scene) ===
    public String[] dialogLines = {
            "你还好吗？",               // 0
            "......你是？",             // 1
            "太好了...",                 // 2
            "我是阑斯村的莉莉亚。",       // 3
            "...这里...到底是？",        // 4
            "这里是伊苏王国，",          // 5
            "我由于心中感到不安，所以走到了这儿。",     // 6
            "突然，四周被神秘的光所包围...而你就从天而降...", // 7
    };

    // === Narration ===
    public String[] narrationLines = {
            "从天空掉了下来？",        // 0
            "嗯...的确如此。",         // 1
            "雷诺亚，他怎么样了？",    // 2
            "好了，伤口处理好了，没事的。", // 3
            "不过是小伤而已，有我就足够了。", // 4
            ""                          // 5
    };

    /**
     * Only stores the engine; all resources are loaded later through isLoaded.
     */
    public IntroScene(Game engine) {
        this.game = engine;
    }

    /**
     * Draws the current phase over a black clear. Loader phases and phase 50 show only black.
     */
    public final void paint(Graphics g) {
        fillScreen(g, 0);

        switch (phase) {
            case PHASE_FILL_BLACK:
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                break;
            case PHASE_SCROLL_DIALOG: {
                drawBackground(g);
                drawFadeIn(g);
                if ((frameCounter > 20 && frameCounter < 35) || (frameCounter > 320 && frameCounter < 335)) {
                    drawFadeOverlay(g, 0);
                }
                // Letterbox and dialogue are drawn after the fade overlay, so the text stays
                // visible while it runs.
                drawLetterbox(g);
                if (frameCounter > 10) {
                    drawDialogue(g);
                }
                break;
            }
            case PHASE_FADE_TO_BLACK:
                drawBackground(g);
                drawFadeOverlay(g, 0);
                drawLetterbox(g);
                break;
            case PHASE_HERO_WALK:
            case PHASE_FADE_HERO_FRAME:
                // The 432-pixel map buffer starts at x = -96 + offsetX and slides right. The hero
                // is drawn at heroX + slideX, so it stays on the same map spot.
                g.drawImage(mapBuffer, slideX - 96 + offsetX, 0, 20);
                g.drawImage(gameImages[1], heroX + slideX + offsetX, heroY, 20);
                drawFadeIn(g);
                break;
            case PHASE_BATTLE_SCENE:
                g.drawImage(mapBuffer, 0 + offsetX, 0, 20);
                // Anchor 17 is TOP|HCENTER, so this figure is centred on the screen; the other
                // images use 20, which is TOP|LEFT.
                g.drawImage(gameImages[1], Screen.centerX - 12, 30, 17);
                g.drawImage(gameImages[2], Screen.centerX - 48, 134, 20);
                g.drawImage(gameImages[2], Screen.centerX, 134, 20);
                // No conversation is drawn during the first 10 frames, while the fade-in runs.
                if (frameCounter > 10) {
                    if (dialogIndex == 0 || dialogIndex == 2) {
                        ImageClip.drawStripX(g, gameImages[3], 0,
                                gameImages[3].getHeight(), gameImages[3].getHeight(),
                                Screen.centerX - 48, 106 + frameCounter % 2);
                    } else if (dialogIndex == 1 || dialogIndex == 3) {
                        ImageClip.drawStripX(g, gameImages[3], 0,
                                gameImages[3].getHeight(), gameImages[3].getHeight(),
                                Screen.centerX, 106 + frameCounter % 2);
                    }
                    drawSubtitle(g);
                }
                drawFadeIn(g);
                break;
            case PHASE_NARRATION_SETUP:
                // Setup falls through, so the narration text and the fade-in are drawn while
                // subStep counts down.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // fall through
            case PHASE_NARRATION:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawNarration(g);
                drawFadeIn(g);
                break;
        }

        // The corner HUD piece is drawn only in phases that show a scene. It is drawn last, so it
        // sits above the fades and the letterbox.
        if (phase == PHASE_SCROLL_DIALOG || phase == PHASE_FADE_TO_BLACK ||
                phase == PHASE_HERO_WALK || phase == PHASE_FADE_HERO_FRAME ||
                phase == PHASE_BATTLE_SCENE) {
            ImageClip.drawStrip(g, hudImage, 5, 29, 15,
                    Screen.width - 29, Screen.height - 15);
        }
    }

    /**
     * Advances the current phase by one frame, then counts frameCounter and inputCooldown. Phase
     * code that jumps sets frameCounter to 0, so the shared increment at the end makes the next
     * phase start at 1.
     */
    public final void update() {
        switch (phase) {
            case PHASE_FILL_BLACK:
                stepTitleLoad();
                break;
            case PHASE_SCROLL_DIALOG:
                // The background is drawn twice, 240 pixels apart, so resetting at -240 makes the
                // scroll loop without a gap.
                if (--scrollOffsets[0] <= -240) {
                    scrollOffsets[0] = 0;
                }
                // During the first 10 frames, subStep falls from 9 to 0, which is the fade-in that
                // drawFadeIn shows. The scripted steps wait until it ends.
                if (frameCounter < 10) {
                    if (--subStep <= 0) subStep = 0;
                } else {
                    advanceBounce();
                    cycleTitleFrame();
                    toggleBlink();
                    runScript();
                }
                break;
            case PHASE_FADE_TO_BLACK:
                // Nine frames reach full cover. subStep is then left at 9, so the next phase
                // starts from a dark screen.
                subStep++;
                if (subStep >= 9) {
                    frameCounter = 0;
                    subStep = 9;
                    phase = PHASE_LOAD_MAP;
                }
                break;
            case PHASE_LOAD_MAP:
                buildMapImage();
                break;
            case PHASE_HERO_WALK:
                if (frameCounter < 10) {
                    if (--subStep <= 0) subStep = 0;
                } else {
                    // One pixel per frame, so the slide takes 96 frames after the fade-in. At 96
                    // the map is flush and the fade-out begins.
                    slideX++;
                    if (slideX >= 96) {
                        slideX = 96;
                        frameCounter = 0;
                        subStep = 0;
                        phase = PHASE_FADE_HERO_FRAME;
                    }
                }
                break;
            case PHASE_FADE_HERO_FRAME:
                subStep++;
                if (subStep >= 9) {
                    frameCounter = 0;
                    subStep = 9;
                    phase = PHASE_LOAD_BATTLE_MAP;
                }
                break;
            case PHASE_LOAD_BATTLE_MAP:
                buildBattleMap();
                break;
            case PHASE_BATTLE_SCENE:
                if (frameCounter < 10) {
                    if (--subStep <= 0) subStep = 0;
                } else {
                    // A new subtitle every 40 frames: indexes 1, 2 and 3 at frames 40, 80 and 120.
                    // At 160 the index passes the last line and the fade-out starts.
                    // buildBattleMap already wrapped index 0.
                    if (frameCounter % 40 == 0) {
                        dialogIndex++;
                        if (dialogIndex > subtitleLines.length - 1) {
                            frameCounter = 0;
                            subStep = 0;
                            dialogIndex = 0;
                            phase = PHASE_FADE_SUBTITLE;
                        } else {
                            wrapSubtitle();
                        }
                    }
                }
                break;
            case PHASE_FADE_SUBTITLE:
                subStep++;
                if (subStep >= 9) {
                    frameCounter = 0;
                    subStep = 9;
                    phase = PHASE_NARRATION_SETUP;
                }
                break;
            case PHASE_NARRATION_SETUP:
                // subStep counts down from 9, where the fade or a skip key left it, and at 0 the
                // first narration line is wrapped. frameCounter is set to 1 and the shared
                // increment makes it 2, so the first change still comes at frame 40.
                if (frameCounter < 10) {
                    if (--subStep <= 0) {
                        subStep = 0;
                        dialogIndex = 0;
                        wrapNarration();
                        frameCounter = 1;
                        phase = PHASE_NARRATION;
                    }
                }
                break;
            case PHASE_NARRATION:
                if (frameCounter % 40 == 0) {
                    dialogIndex++;
                    if (dialogIndex >= 5) {
                        GameConfig.offsetX = 1;
                        game.switchScreen(4);
                    } else {
                        wrapNarration();
                    }
                }
                break;
        }

        // Wrapped back to 0 above 100000 so the counter never overflows.
        if (++frameCounter > 100000) frameCounter = 0;
        inputCooldown++;
    }

    /**
     * Mapped key code -7 jumps to the next loader phase with subStep at 9, so the loader starts
     * from full cover. Phases 50, 100, 200, 300 and 310 ignore it.
     */
    public final void handleKey(int keyCode) {
        // Any key within 3 frames of the last accepted one is dropped. An accepted key resets the
        // cooldown even when it matches no case.
        if (inputCooldown < 3) return;
        inputCooldown = 0;

        int key = KeyMapper.mapKey(keyCode);
        switch (phase) {
            case PHASE_SCROLL_DIALOG:
            case PHASE_FADE_TO_BLACK:
                if (key == -7) {
                    frameCounter = 0;
                    subStep = 9;
                    phase = PHASE_LOAD_MAP;
                }
                break;
            case PHASE_HERO_WALK:
            case PHASE_FADE_HERO_FRAME:
                if (key == -7) {
                    // With frameCounter at 1, the next update runs buildBattleMap's release step
                    // at once.
                    frameCounter = 1;
                    subStep = 9;
                    phase = PHASE_LOAD_BATTLE_MAP;
                }
                break;
            case PHASE_BATTLE_SCENE:
            case PHASE_FADE_SUBTITLE:
                if (key == -7) {
                    frameCounter = 0;
                    subStep = 9;
                    phase = PHASE_NARRATION_SETUP;
                }
                break;
            case PHASE_LOAD_BATTLE_MAP:
                break;
        }
    }

    public final void onKeyReleased(int keyCode) {}

    /**
     * Touches in the 44-by-25 corners of the bottom edge send key codes -6 (left) and -7 (right)
     * through handleKey, with its cooldown and mapping, like real keys.
     */
    public final void onPointer(int screenX, int screenY) {
        if (Screen.isInside(screenX, screenY, 0, Screen.height - 25, 44, Screen.height)) {
            handleKey(-6);
        } else if (Screen.isInside(screenX, screenY, Screen.width - 44, Screen.height - 25,
                Screen.width, Screen.height)) {
            handleKey(-7);
        }
    }

    // === Draw helpers ===

    private void drawFadeIn(Graphics g) {
        // Covers the first 10 frames of a phase, the same frames in which update lowers subStep
        // from 9 to 0.
        if (frameCounter < 10) {
            drawFadeOverlay(g, 0);
        }
    }

    /**
     * Layers five title images in the 120-pixel band between the letterbox bars. titleImages[4] is
     * drawn twice for the looping scroll and titleImages[1] stays fixed. The other three are
     * shifted up by a multiple of 120, so the nth 120-pixel band of each image shows in the
     * window. For example, bounceTable value 2 draws titleImages[3] at groundY - 240.
     */
    private void drawBackground(Graphics g) {
        g.drawImage(titleImages[4], scrollOffsets[0], groundY, 20);
        g.drawImage(titleImages[4], scrollOffsets[0] + 240, groundY, 20);
        g.drawImage(titleImages[1], 0 + offsetX, groundY, 20);
        g.drawImage(titleImages[2], 0 + offsetX, groundY - scrollOffsets[2] * 120, 20);
        g.drawImage(titleImages[3], 0 + offsetX, groundY - bounceTable[scrollOffsets[3]] * 120, 20);
        g.drawImage(titleImages[0], 0 + offsetX, groundY - bounceTable[scrollOffsets[1]] * 120, 20);
    }

    /**
     * Black bars of height groundY at the top and bottom. They are drawn after the background, so
     * they hide the parts of the tall title images that lie outside the band.
     */
    private void drawLetterbox(Graphics g) {
        if (GameView.hashMismatch7()) return;
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, groundY);
        g.fillRect(0, Screen.height - groundY, Screen.width, groundY);
    }

    private void wrapDialogue() {
        if (GameView.hashMismatch11()) return;
        wrappedLines = null;
        wrappedLines = new Vector();
        TextUtil.wrapText(wrappedLines, dialogLines[dialogIndex], Screen.width - 6, 0);
    }

    private void drawDialogue(Graphics g) {
        switch (dialogIndex) {
            case 0: case 2: case 3: case 5: case 6: case 7: g.setColor(16777215); break;
            case 1: case 4: g.setColor(65535); break;
        }

        if (dialogIndex < 6) {
            g.drawString(dialogLines[dialogIndex], Screen.centerX, textY, 17);
        } else if (wrappedLines != null) {
            int w = TextUtil.stringWidth(dialogLines[dialogIndex]);
            if (w <= Screen.width) {
                g.drawString(dialogLines[dialogIndex], Screen.centerX, textY, 17);
            } else {
                for (int i = 0; i < wrappedLines.size(); i++) {
                    g.drawString((String) wrappedLines.elementAt(i), Screen.centerX,
                            groundY + 120 + 5 + i * TextUtil.lineHeight, 17);
                }
            }
        }
    }

    /**
     * Wraps to 176 pixels on screens wider than 176 and to 128 otherwise. drawNarration still
     * compares the full string width with Screen.width to choose between one line and the wrapped
     * lines.
     */
    private void wrapNarration() {
        wrappedLines = null;
        wrappedLines = new Vector();
        if (Screen.width > 176) {
            TextUtil.wrapText(wrappedLines, narrationLines[dialogIndex], 176, 0);
        } else {
            TextUtil.wrapText(wrappedLines, narrationLines[dialogIndex], 128, 0);
        }
    }

    private void wrapSubtitle() {
        wrappedLines = null;
        wrappedLines = new Vector();
        if (Screen.width > 176) {
            TextUtil.wrapText(wrappedLines, subtitleLines[dialogIndex], 176, 0);
        } else {
            TextUtil.wrapText(wrappedLines, subtitleLines[dialogIndex], 128, 0);
        }
    }

    /**
     * Subtitles sit at the top, at y = 10; the wrapped form is used only when the line is wider
     * than the screen.
     */
    private void drawSubtitle(Graphics g) {
        if (wrappedLines != null) {
            g.setColor(16777215);
            int w = TextUtil.stringWidth(subtitleLines[dialogIndex]);
            if (w <= Screen.width) {
                g.drawString(subtitleLines[dialogIndex], Screen.centerX, 10, 17);
            } else {
                for (int i = 0; i < wrappedLines.size(); i++) {
                    g.drawString((String) wrappedLines.elementAt(i), Screen.centerX,
                            10 + i * TextUtil.lineHeight, 17);
                }
            }
        }
    }

    /**
     * Narration starts at the screen's vertical centre and extends downward when wrapped.
     */
    private void drawNarration(Graphics g) {
        g.setColor(16777215);
        if (wrappedLines != null) {
            int w = TextUtil.stringWidth(narrationLines[dialogIndex]);
            if (w <= Screen.width) {
                g.drawString(narrationLines[dialogIndex], Screen.centerX, Screen.centerY, 17);
            } else {
                for (int i = 0; i < wrappedLines.size(); i++) {
                    g.drawString((String) wrappedLines.elementAt(i), Screen.centerX,
                            Screen.centerY + i * TextUtil.lineHeight, 17);
                }
            }
        }
    }

    /**
     * Tiles the screen with ten 240-by-32 rows of the chosen strip frame, 320 pixels in all.
     * colorIdx 0 picks blackImage and any other value picks whiteImage.
     */
    private void drawFadeOverlay(Graphics g, int colorIdx) {
        if (GameView.hashMismatch11()) return;
        for (int row = 0; row < 10; row++) {
            if (colorIdx == 0) {
                ImageClip.drawStrip(g, blackImage, subStep, 240, 32, 0 + offsetX, row * 32);
            } else {
                ImageClip.drawStrip(g, whiteImage, subStep, 240, 32, 0 + offsetX, row * 32);
            }
        }
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    private void runScript() {
        if (frameCounter <= 8) return;
        if (frameCounter == 10) { dialogIndex = 0; startBounce(); }
        else if (frameCounter == 50) { dialogIndex = 1; }
        else if (frameCounter == 90) { dialogIndex = 2; startBounce(); }
        else if (frameCounter == 130) { dialogIndex = 3; startBounce(); }
        else if (frameCounter == 170) { dialogIndex = 4; }
        else if (frameCounter == 210) { dialogIndex = 5; startBounce(); }
        else if (frameCounter == 260) { dialogIndex = 6; startBounce(); wrapDialogue(); }
        else if (frameCounter == 310) { dialogIndex = 7; startBounce(); wrapDialogue(); }
        else if (frameCounter >= 360) {
            frameCounter = 0;
            subStep = 0;
            phase = PHASE_FADE_TO_BLACK;
            return;
        }

        if (animating) {
            // Thirteen steps through bounceTable, from 0 up to 3 and back twice; then the bounce
            // stops at index 0.
            if (++scrollOffsets[3] > bounceTable.length - 1) {
                scrollOffsets[3] = 0;
                animating = false;
            }
        }
    }

    /**
     * Restarts from index 0 even if a bounce is still running.
     */
    private void startBounce() {
        animating = true;
        scrollOffsets[3] = 0;
    }

    private void toggleBlink() {
        // Frames 21-34 and 321-334: subStep climbs to 7 and falls back, and paint draws the
        // overlay over the scene in the same windows.
        if ((frameCounter > 20 && frameCounter < 35) ||
            (frameCounter > 320 && frameCounter < 335)) {
            if (!blinkUp) {
                if (++subStep >= 7) { subStep = 7; blinkUp = true; }
            } else {
                if (--subStep <= 0) { subStep = 0; blinkUp = false; }
            }
        }
    }

    private void cycleTitleFrame() {
        if (frameCounter > 10 + nextCycleAt && frameCounter < 350) {
            // Cycles frames 0..3 once frameCounter passes 10 + nextCycleAt. Each finished
            // cycle pushes the threshold later by TextUtil.random(30, 40), so the cycles come at
            // uneven gaps. Past frame 350 the frame is held at 0.
            if (++scrollOffsets[2] > 3) {
                scrollOffsets[2] = 0;
                nextCycleAt += TextUtil.random(30, 40);
            }
        } else if (frameCounter > 350) {
            scrollOffsets[2] = 0;
        }
    }

    /**
     * Steps scrollOffsets[1] on every second frame while the index is 0 to 3, and on every third
     * frame after that, wrapping after index 6. A full loop takes about 8 + 9 = 17 frames.
     */
    private void advanceBounce() {
        boolean shouldAdvance = (scrollOffsets[1] < 4) ?
                (frameCounter % 2 == 0) : (frameCounter % 3 == 0);
        if (shouldAdvance) {
            scrollOffsets[1]++;
        }
        if (scrollOffsets[1] > 6) scrollOffsets[1] = 0;
    }

    /**
     * Drops the game images, map buffer and fade and HUD images, then requests garbage collection.
     */
    public final void release() {
        releaseGameImages();
        mapBuffer = null;
        bufferGraphics = null;
        blackImage = null;
        whiteImage = null;
        hudImage = null;
        System.gc();
    }

    /**
     * Clears each slot and then the array reference, and requests a collection. When gameImages is
     * null, only the collection request runs.
     */
    private void releaseGameImages() {
        if (gameImages != null) {
            for (int i = 0; i < gameImages.length; i++) {
                gameImages[i] = null;
            }
            gameImages = null;
        }
        System.gc();
    }

    /**
     * Loads one resource per call, with step running 2..7. Case 7 returns before the increment,
     * so further calls keep returning true.
     */
    public final boolean isLoaded() {
        switch (step) {
            case 2:
                // Replaces any running MIDI player. The old one is stopped and closed before the
                // intro music is opened, and the new one is started only when sound is on.
                if (GameConfig.engine != null) {
                    GameConfig.engine.stop();
                    GameConfig.engine.close();
                    GameConfig.engine = null;
                }
                GameConfig.engine = new MidiPlayer("/sound/1.mid", 0, -1);
                if (GameConfig.soundOn) GameConfig.engine.play();
                break;
            case 3: blackImage = TextUtil.loadImage("/Intro/black.png"); break;
            case 4: hudImage = TextUtil.loadImage("/ui/12.png"); break;
            case 5: loadTitleImages(); break;
            // The loading step that sets the phase, so update does nothing until initLayout has
            // run.
            case 6: initLayout(); break;
            case 7: return true;
        }
        step++;
        return false;
    }

    private void initLayout() {
        frameCounter = 0;
        heroX = 96;
        heroY = 96;
        subStep = 9;
        // Shift binds more loosely than minus, so this is (Screen.height - 120) >> 1, for example
        // 100 on a 320-pixel screen.
        groundY = Screen.height - 120 >> 1;
        textY = groundY + 120 + (groundY / 3);
        // Centres 240-pixel art: (176 - 240) / 2 = -32 and (208 - 240) / 2 = -16. Other widths get
        // no shift.
        if (Screen.width == 176) offsetX = -32;
        else if (Screen.width == 208) offsetX = -16;
        else offsetX = 0;
        phase = PHASE_FILL_BLACK;
    }

    /**
     * Loads /title/2.png to /title/6.png into slots 0 to 4, then wraps the dialogue line at
     * dialogIndex.
     */
    private void loadTitleImages() {
        titleImages = null;
        titleImages = new Image[5];
        for (int i = 0; i < titleImages.length; i++) {
            titleImages[i] = TextUtil.loadImage("/title/" + (i + 2) + ".png");
        }
        wrapDialogue();
        animating = false;
    }

    /**
     * Runs one action on each odd frame. Frame 1 releases the game images and frame 3 requests a
     * collection. Frame 5 reloads the title images and falls through to the wrap of frame 7, and
     * frame 9 starts phase 60.
     */
    private void stepTitleLoad() {
        if (GameView.hashMismatch11()) return;
        switch (frameCounter) {
            case 1: releaseGameImages(); return;
            case 3: System.gc(); return;
            case 5:
                titleImages = null;
                titleImages = new Image[5];
                for (int i = 0; i < titleImages.length; i++) {
                    titleImages[i] = TextUtil.loadImage("/title/" + (i + 2) + ".png");
                }
                // fall through
            case 7: wrapDialogue(); return;
            case 9:
                animating = false;
                frameCounter = 0;
                subStep = 9;
                phase = PHASE_SCROLL_DIALOG;
                return;
        }
    }

    /**
     * Builds map A with overlay B in a 432-by-336 buffer, one step per odd frame. Frame 3 frees
     * the title art, frame 5 creates and clears the buffer, and frame 7 loads the tileset and
     * hero. Frames 9 and 11 draw the two layers, and frame 15 starts phase 110.
     */
    private void buildMapImage() {
        switch (frameCounter) {
            case 3:
                if (titleImages != null) {
                    for (int i = 0; i < titleImages.length; i++) {
                        titleImages[i] = null;
                    }
                    titleImages = null;
                }
                wrappedLines = null;
                return;
            case 5:
                mapBuffer = null;
                bufferGraphics = null;
                mapBuffer = Image.createImage(mapTilesA[0].length * 24, mapTilesA.length * 24);
                bufferGraphics = mapBuffer.getGraphics();
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
                return;
            case 7:
                gameImages = null;
                gameImages = new Image[2];
                gameImages[0] = TextUtil.loadImage("/game/3.png");
                gameImages[1] = TextUtil.loadImage("/title/DH.png");
                return;
            case 9:
                for (int ty = 0; ty < mapTilesA.length; ty++) {
                    for (int tx = 0; tx < mapTilesA[0].length; tx++) {
                        // Tile values are 1-based and 0 means empty. The tileset is 6 tiles wide,
                        // so value 82 gives index 81, column 81 % 6 = 3 and row 81 / 6 = 13. The
                        // sheet is drawn shifted by (-72, -312) from the cell and clipped to that
                        // 24-pixel cell.
                        int tile = mapTilesA[ty][tx] - 1;
                        if (tile == -1) continue;
                        bufferGraphics.setClip(tx * 24, ty * 24, 24, 24);
                        bufferGraphics.drawImage(gameImages[0],
                                tx * 24 - (tile % 6) * 24,
                                ty * 24 - (tile / 6) * 24, 20);
                    }
                }
                break;
            case 11:
                for (int ty = 0; ty < mapTilesB.length; ty++) {
                    for (int tx = 0; tx < mapTilesB[0].length; tx++) {
                        int tile = mapTilesB[ty][tx] - 1;
                        if (tile == -1) continue;
                        bufferGraphics.setClip(tx * 24, ty * 24, 24, 24);
                        bufferGraphics.drawImage(gameImages[0],
                                tx * 24 - (tile % 6) * 24,
                                ty * 24 - (tile / 6) * 24, 20);
                    }
                }
                // Resets the clip to the whole buffer, so later drawing into it is not confined to
                // the last cell.
                bufferGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
                return;
            case 13: return;
            case 15:
                frameCounter = 0;
                subStep = 9;
                phase = PHASE_HERO_WALK;
                return;
        }
    }

    /**
     * Builds the battle map the same way. Frame 1 frees the old images and buffer, frame 3 creates
     * a 240-by-336 buffer, and frame 5 loads the images. Frames 7 and 9 draw maps C and D, and
     * frame 11 wraps the first subtitle and starts phase 210.
     */
    private void buildBattleMap() {
        switch (frameCounter) {
            case 1:
                releaseGameImages();
                mapBuffer = null;
                bufferGraphics = null;
                System.gc();
                return;
            case 3:
                mapBuffer = Image.createImage(mapTilesC[0].length * 24, mapTilesC.length * 24);
                bufferGraphics = mapBuffer.getGraphics();
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
                return;
            case 5:
                // Index 0 is the tileset, 1 and 2 are the figures drawn in paint, and 3 is the
                // speech balloon sheet.
                gameImages = new Image[4];
                gameImages[0] = TextUtil.loadImage("/game/3.png");
                gameImages[1] = TextUtil.loadImage("/game/VSX.png");
                gameImages[2] = TextUtil.loadImage("/game/VS.png");
                gameImages[3] = TextUtil.loadImage("/Intro/popo0.png");
                return;
            case 7:
                for (int ty = 0; ty < mapTilesC.length; ty++) {
                    for (int tx = 0; tx < mapTilesC[0].length; tx++) {
                        int tile = mapTilesC[ty][tx] - 1;
                        if (tile == -1) continue;
                        bufferGraphics.setClip(tx * 24, ty * 24, 24, 24);
                        bufferGraphics.drawImage(gameImages[0],
                                tx * 24 - (tile % 6) * 24,
                                ty * 24 - (tile / 6) * 24, 20);
                    }
                }
                break;
            case 9:
                for (int ty = 0; ty < mapTilesD.length; ty++) {
                    for (int tx = 0; tx < mapTilesD[0].length; tx++) {
                        int tile = mapTilesD[ty][tx] - 1;
                        if (tile == 0) continue;
                        bufferGraphics.setClip(tx * 24, ty * 24, 24, 24);
                        bufferGraphics.drawImage(gameImages[0],
                                tx * 24 - (tile % 6) * 24,
                                ty * 24 - (tile / 6) * 24, 20);
                    }
                }
                bufferGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
                return;
            case 11:
                frameCounter = 0;
                subStep = 9;
                // Reset here because wrapSubtitle and drawSubtitle both read
                // subtitleLines[dialogIndex].
                dialogIndex = 0;
                wrapSubtitle();
                phase = PHASE_BATTLE_SCENE;
                return;
        }
    }
}
