/*
 * Runs the front-end menu as a state machine held in the state field. isLoaded loads images, the
 * animation and the menu music, then enters either the sound prompt (8) or the main menu (6).
 * handleKey and onPointer move between the options (2), help (3), save list (5), main menu (6),
 * about (7) and prompt (8) states. update advances timers and frames, and paint draws the current
 * state and then the soft-key labels. The tick counter is shared: update and drawAnimation both
 * advance it, and state changes reset it to 0. release drops images and, when GameConfig.busy is
 * set, closes the music player.
 */
package ui.menu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.Game;
import abcd.GameConfig;
import abcd.rms.RecordStorage;
import elements.HelpPanel;
import elements.TileMap;
import tools.Animation;
import tools.GameTexts;
import tools.ImageClip;
import tools.KeyMapper;
import tools.MidiPlayer;
import tools.Screen;
import tools.TextUtil;
import ui.BaseScreen;
import ui.game.GameView;

public final class MenuScreen extends BaseScreen {
    /**
     * Shared timer: update adds one each call and wraps past 1,000,000, drawAnimation reuses it as
     * an animation frame index, and entering the main menu or slot changes reset it to 0.
     */
    public int tick = 0;
    private Animation animation = null;
    private Image buttonSheet = null;
    private Image cursorSheet = null;
    private Image[] menuImages = null;
    private Image[] uiImages = null;
    /**
     * Each of frames 0, 1 and 2 appears twice in a row, so the figure changes frame every second
     * update; frameIndex walks this array and wraps from 7 back to 0.
     */
    private int[] frameSequence = new int[]{0, 0, 1, 1, 2, 2, 1, 1};
    private int frameIndex = 0;
    /**
     * Current screen: 2 sound option, 3 help panel, 4 quit, 5 save list, 6 main menu, 7 about
     * text, 8 sound prompt and logo sequence.
     */
    private int state = 0;
    /**
     * Main menu selection, 0 to 5; buildHelpLines also reads it to choose help text (2) or about
     * text (4).
     */
    private int cursor = 0;
    /**
     * In state 8, 0 means the prompt awaits an answer and 1 means the logo sequence is running; in
     * state 6, a value of 1 is reset to 0 on the next update.
     */
    private int subState = 0;
    private Image[] logoImages = null;
    private TileMap effect = null;
    /**
     * One row of six numbers per save slot; a first entry of -1 marks the slot as empty, and
     * loadSaves replaces a whole row with the stored array.
     */
    private int[][] saveSlots = new int[][]{{-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}};
    private int[] saveLevels = new int[]{0, 0};
    private int[] saveHp = new int[]{0, 0};
    /**
     * Wrapped text lines built by buildHelpLines; null whenever no help or about text is shown,
     * and the paint code checks for that.
     */
    private Vector helpLines = null;
    private int helpIndex = 0;
    /**
     * listX through linesPerPage are set by layoutHelp before text is wrapped, and HelpPanel.paint
     * receives them each frame.
     */
    private int listX = 0;
    private int listY = 0;
    private int lineWidth = 0;
    private int areaHeight = 0;
    private int linesPerPage = 0;
    /**
     * Number of help pages; pageIndex cycles through 0 to pageCount - 1, and drawSoftKeys shows
     * the page label only when this exceeds 1.
     */
    private int pageCount = 1;
    private int pageIndex = 0;
    private HelpPanel boardView = null;
    /**
     * Thirteen rows of eleven tile indices: rows 2 to 8 form a frame with corners 1, 3, 7, 9,
     * edges 2, 4, 6, 8 and fill 5, surrounded by tile 0.
     */
    private int[][] effectMap = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 2, 2, 2, 2, 2, 2, 3, 0}, {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0}, {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0}, {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0}, {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0}, {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0}, {0, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    public MenuScreen(Game game) {
        this.game = game;
    }

    /**
     * Draws the current state, then always calls drawSoftKeys so the labels sit on top; state 4
     * calls game.quit from here instead of drawing.
     */
    public final void paint(Graphics g) {
        switch(this.state) {
            case 2:
                this.drawOptions(g);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                if (this.helpLines != null) {
                    this.boardView.paint(g, this.helpIndex, this.helpLines, this.listX, this.listY, this.lineWidth, this.linesPerPage, this.pageIndex, this.menuImages[5], this.uiImages[0], this.uiImages[1], this.uiImages[2], this.uiImages[3], this.uiImages[4], this.uiImages[5], this.uiImages[6]);
                }
                break;
            case 4:
                this.game.quit();
                break;
            case 5:
                fillBackground(g, 0);
                if (this.effect != null) {
                    this.effect.paint(g);
                }

                g.setColor(1986327);
                // Highlight bar 134 by 38 pixels whose top is centerY - 67 for slot 0 and centerY
                // - 29 for slot 1, matching the 38-pixel pitch of the slot rows.
                g.fillRect(Screen.centerX - 67, Screen.centerY - 67 + GameConfig.counter * 38, 134, 38);
                if (this.buttonSheet != null && this.cursorSheet != null) {
                    this.drawSaveSlots(g);
                }
                break;
            case 6:
                this.drawAnimation(g);
                break;
            case 7:
                this.drawAbout(g);
                break;
            case 8:
                this.drawSoundPrompt(g);
        }

        this.drawSoftKeys(g);
    }

    /**
     * Per-frame logic: the help panel animates its arrows, the main menu steps its frame sequence,
     * and the prompt leaves for the main menu once the logo has shown for 30 ticks.
     */
    public final void update() {
        switch(this.state) {
            case 3:
                this.boardView.updateArrows();
                break;
            case 6:
                if (this.subState == 1) {
                    if (this.tick == 2) {
                        this.clearLogo();
                    }

                    this.subState = 0;
                }

                // Pre-increment then wrap: after index 7 the next value 8 exceeds length - 1, so
                // it becomes 0.
                this.frameIndex = ++this.frameIndex > this.frameSequence.length - 1 ? 0 : this.frameIndex;
                break;
            case 8:
                if (this.subState == 1 && this.tick >= 30) {
                    this.state = 6;
                }
        }

        this.tick = ++this.tick > 1000000 ? 0 : this.tick;
    }

    public final void handleKey(int keyCode) {
        if (GameView.hashMismatch19()) {
            return;
        }
        // the sub handlers map the already mapped code once more
        keyCode = KeyMapper.mapKey(keyCode);
        // Codes -5 and -6 confirm, -7 goes back, -2 and -4 step forward and -1 and -3 step back in
        // the lists of states 5 and 6.
        switch(this.state) {
            case 2:
                this.handleSoundKey(keyCode);
                break;
            case 3:
                this.handleHelpKey(keyCode);
                break;
            case 5:
                switch(keyCode) {
                    case -7:
                        this.showMainState();
                        return;
                    case -6:
                    case -5:
                        // Confirming a slot starts a game only if that slot holds data; an empty
                        // slot returns to the main menu with tick reset.
                        if (this.saveSlots[0][0] != -1 && GameConfig.counter == 0 || this.saveSlots[1][0] != -1 && GameConfig.counter == 1) {
                            GameConfig.busy = true;
                            this.game.switchScreen(4);
                            return;
                        }

                        this.tick = 0;
                        this.state = 6;
                        return;
                    case -4:
                    case -2:
                        // Two slots, so stepping forward from 1 wraps to 0 and stepping back from
                        // 0 wraps to 1; tick is reset on each move.
                        GameConfig.counter = ++GameConfig.counter > 1 ? 0 : GameConfig.counter;
                        this.tick = 0;
                        return;
                    case -3:
                    case -1:
                        GameConfig.counter = --GameConfig.counter < 0 ? 1 : GameConfig.counter;
                        this.tick = 0;
                        return;
                    default:
                        return;
                }
            case 6:
                switch(keyCode) {
                    case -6:
                    case -5:
                        this.selectItem();
                        return;
                    case -4:
                    case -2:
                        // Six items: forward from 5 wraps to 0, back from 0 wraps to 5.
                        this.cursor = ++this.cursor > 5 ? 0 : this.cursor;
                        return;
                    case -3:
                    case -1:
                        this.cursor = --this.cursor < 0 ? 5 : this.cursor;
                        return;
                    default:
                        return;
                }
            case 7:
                this.handleAboutKey(keyCode);
                break;
            case 8:
                if (this.subState == 0) {
                    // Either soft key answers the prompt and starts the logo sequence from tick 0,
                    // and any other key leaves the prompt up. The left key sets soundOn and
                    // starts the music; the right key clears it.
                    switch(keyCode) {
                        case -7:
                            GameConfig.soundOn = false;
                            break;
                        case -6:
                            GameConfig.soundOn = true;
                            if (GameConfig.engine != null) {
                                GameConfig.engine.play();
                            }
                            break;
                        default:
                            return;
                    }

                    this.tick = 0;
                    this.subState = 1;
                }
        }

    }

    /**
     * A tap in the 44 by 25 pixel bottom-left corner acts as key -6, and one in the bottom-right
     * corner acts as key -7, so touch follows the same paths as the soft keys.
     */
    public final void onPointer(int x, int y) {
        if (Screen.isInside(x, y, 0, Screen.height - 25, 44, Screen.height)) {
            this.handleKey(-6);
        } else {
            if (Screen.isInside(x, y, Screen.width - 44, Screen.height - 25, Screen.width, Screen.height)) {
                this.handleKey(-7);
            }

        }
    }

    /**
     * Main menu frame: background image, the animation, a second image below the first, the item
     * bar, the current item from menuImages[4] and the figure frame from menuImages[2].
     */
    private final void drawAnimation(Graphics g) {
        fillBackground(g, 0);
        g.drawImage(this.menuImages[0], 0, 0, 0);
        if (this.animation != null) {
            // Assigning tick here makes the frame passed to the animation run 0 to 7; together
            // with update's increment, tick advances more than once per displayed frame in this
            // state.
            this.animation.draw(g, 128, 128, 0, this.tick = ++this.tick > 7 ? 0 : this.tick);
        }

        g.drawImage(this.menuImages[1], 0, this.menuImages[0].getHeight(), 0);
        g.drawImage(this.menuImages[3], Screen.centerX - 83, Screen.height - 70, 0);
        // Cursor picks one 37 by 13 cell from the item strip, centred 19 pixels left of the screen
        // middle.
        ImageClip.drawStrip(g, this.menuImages[4], this.cursor, 37, 13, Screen.centerX - 19, Screen.height - 50);
        ImageClip.drawStripX(g, this.menuImages[2], this.frameSequence[this.frameIndex], 36, 60, 38, 194);
    }

    /**
     * Prompt texts are anchored to the bottom-left (36) and bottom-right (40) corners so they sit
     * above the soft keys they describe.
     */
    private final void drawSoundPrompt(Graphics g) {
        switch(this.subState) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.setColor(-1);
                g.drawString("是否开启声音", Screen.centerX, Screen.centerY, 17);
                g.drawString("是", 0, Screen.height, 36);
                g.drawString("否", Screen.width, Screen.height, 40);
                break;
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.setColor(0);
                // On a white background the first logo shows for ticks 0 to 19 and the second for
                // 20 to 29; from 30 the screen stays white until update switches to state 6.
                if (this.tick < 20) {
                    g.drawImage(this.logoImages[0], Screen.centerX, Screen.centerY, 3);
                } else if (this.tick >= 20 && this.tick < 30) {
                    g.drawImage(this.logoImages[1], Screen.centerX, Screen.centerY, 3);
                }
        }

    }

    /**
     * No labels in the main menu or prompt; the save list shows left label frame 2, multi-page
     * help shows frame 6, and every other drawn state gets right label frame 4.
     */
    private final void drawSoftKeys(Graphics g) {
        if (this.state != 6 && this.state != 8) {
            if (this.state == 5) {
                ImageClip.drawStrip(g, this.menuImages[5], 2, 29, 15, 0, Screen.height - 15);
            } else if (this.state == 3 && this.pageCount > 1) {
                ImageClip.drawStrip(g, this.menuImages[5], 6, 29, 15, 0, Screen.height - 15);
            }

            ImageClip.drawStrip(g, this.menuImages[5], 4, 29, 15, Screen.width - 29, Screen.height - 15);
        }
    }

    /**
     * Title, sound label and current setting, with label frame 2 on the left soft key because that
     * key toggles the setting.
     */
    private final void drawOptions(Graphics g) {
        this.drawHeader(g);
        g.drawString(GameTexts.optionLabels[2], Screen.centerX, 10, 17);
        g.drawString(GameTexts.menuItems[1], Screen.centerX - 20, Screen.centerY, 24);
        // soundOn is shown as the sound setting: label 0 when on, label 1 otherwise.
        if (GameConfig.soundOn) {
            g.drawString(GameTexts.optionLabels[0], Screen.centerX + 35, Screen.centerY, 20);
        } else {
            g.drawString(GameTexts.optionLabels[1], Screen.centerX + 35, Screen.centerY, 20);
        }

        ImageClip.drawStrip(g, this.menuImages[5], 2, 29, 15, 0, Screen.height - 15);
    }

    /**
     * The first wrapped line is a title at y 8; line i, for i from 1 up, goes at y 20 + i times
     * the line height.
     */
    private final void drawAbout(Graphics g) {
        this.drawHeader(g);
        if (this.helpLines != null) {
            int i = 0;
            g.drawString((String)this.helpLines.elementAt(i), Screen.centerX, 8, 17);

            for(i = 1; i < this.helpLines.size(); ++i) {
                g.drawString((String)this.helpLines.elementAt(i), Screen.centerX, 20 + i * TextUtil.lineHeight, 17);
            }
        }

    }

    /**
     * Clears to black, draws a one-line band inset 7 pixels and leaves the text colour and font
     * set for the caller's strings.
     */
    private final void drawHeader(Graphics g) {
        fillBackground(g, 0);
        g.setColor(1986327);
        g.fillRect(7, 7, Screen.width - 14, TextUtil.lineHeight);
        g.setColor(14858596);
        g.setFont(TextUtil.font);
    }

    /**
     * Each slot with data gets six numbers in one row: three values separated by strip frame 11
     * starting at centerX - 60, then three more separated by frame 10 starting at centerX + 8;
     * slot 0 sits at centerY - 37 and slot 1 at centerY.
     */
    private final void drawSaveSlots(Graphics g) {
        g.setFont(TextUtil.font);
        if (this.saveSlots[0][0] != -1) {
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX - 60, Screen.centerY - 37, 5, 8, TextUtil.digitCount(22), this.saveSlots[0][0], 1);
            ImageClip.drawStripX(g, this.buttonSheet, 11, 5, 8, Screen.centerX - 60 + 11, Screen.centerY - 37);
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX - 60 + 17, Screen.centerY - 37, 5, 8, TextUtil.digitCount(22), this.saveSlots[0][1], 1);
            ImageClip.drawStripX(g, this.buttonSheet, 11, 5, 8, Screen.centerX - 60 + 29, Screen.centerY - 37);
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX - 60 + 35, Screen.centerY - 37, 5, 8, TextUtil.digitCount(22), this.saveSlots[0][2], 1);
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX + 8, Screen.centerY - 37, 5, 8, TextUtil.digitCount(4444), this.saveSlots[0][3], 1);
            ImageClip.drawStripX(g, this.buttonSheet, 10, 5, 8, Screen.centerX + 8 + 24, Screen.centerY - 37);
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX + 8 + 29, Screen.centerY - 37, 5, 8, TextUtil.digitCount(22), this.saveSlots[0][4], 1);
            ImageClip.drawStripX(g, this.buttonSheet, 10, 5, 8, Screen.centerX + 8 + 40, Screen.centerY - 37);
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX + 8 + 46, Screen.centerY - 37, 5, 8, TextUtil.digitCount(22), this.saveSlots[0][5], 1);
            g.setColor(14858596);
            g.drawString("等级 " + this.saveLevels[0], Screen.centerX, Screen.centerY - 67, 17);
        }

        if (this.saveSlots[1][0] != -1) {
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX - 60, Screen.centerY, 5, 8, TextUtil.digitCount(22), this.saveSlots[1][0], 1);
            ImageClip.drawStripX(g, this.buttonSheet, 11, 5, 8, Screen.centerX - 60 + 11, Screen.centerY);
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX - 60 + 17, Screen.centerY, 5, 8, TextUtil.digitCount(22), this.saveSlots[1][1], 1);
            ImageClip.drawStripX(g, this.buttonSheet, 11, 5, 8, Screen.centerX - 60 + 29, Screen.centerY);
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX - 60 + 35, Screen.centerY, 5, 8, TextUtil.digitCount(22), this.saveSlots[1][2], 1);
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX + 8, Screen.centerY, 5, 8, TextUtil.digitCount(4444), this.saveSlots[1][3], 1);
            ImageClip.drawStripX(g, this.buttonSheet, 10, 5, 8, Screen.centerX + 8 + 24, Screen.centerY);
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX + 8 + 29, Screen.centerY, 5, 8, TextUtil.digitCount(22), this.saveSlots[1][4], 1);
            ImageClip.drawStripX(g, this.buttonSheet, 10, 5, 8, Screen.centerX + 8 + 40, Screen.centerY);
            TextUtil.drawNumber(g, this.buttonSheet, Screen.centerX + 8 + 46, Screen.centerY, 5, 8, TextUtil.digitCount(22), this.saveSlots[1][5], 1);
            g.setColor(14858596);
            g.drawString("等级 " + this.saveLevels[1], Screen.centerX, Screen.centerY - 67 + 38, 17);
        }

        g.setColor(14858596);
        // The bottom-right caption switches when both slots are empty, so the player can tell
        // there is nothing to load.
        if (this.saveSlots[0][0] == -1 && this.saveSlots[1][0] == -1) {
            g.drawString("无存档记录", Screen.centerX + 67, Screen.centerY + 34, 40);
        } else {
            g.drawString("读取界面", Screen.centerX + 67, Screen.centerY + 34, 40);
        }

    }

    private static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    /**
     * Items 0 and 5 leave the menu; item 1 loads saves and shows the list; items 2 and 4 build
     * text while cursor still names them, because buildHelpLines reads cursor; item 3 shows the
     * sound option.
     */
    private final void selectItem() {
        switch(this.cursor) {
            case 0:
                this.game.switchScreen(2);
                break;
            case 1:
                this.loadSaves();
                break;
            case 2:
                this.buildHelpLines();
                this.state = 3;
                break;
            case 3:
                this.state = 2;
                break;
            case 4:
                this.buildHelpLines();
                this.state = 7;
                break;
            case 5:
                this.game.quit();
        }

    }

    /**
     * Reads both slots through one store, changing its slot field between loads; a slot that
     * returns null keeps its previous row, which starts as -1.
     */
    private final void loadSaves() {
        RecordStorage store;
        (store = new RecordStorage()).openStore(0);
        int[][] data;
        if ((data = store.loadItems()) != null) {
            // From the loaded arrays, row 1 element 0 gives the level shown, and row 2 becomes the
            // six displayed numbers.
            this.saveLevels[0] = data[1][0];
            this.saveHp[0] = data[0][3];
            this.saveSlots[0] = data[2];
        }

        store.slot = 1;
        if ((data = store.loadItems()) != null) {
            this.saveLevels[1] = data[1][0];
            this.saveHp[1] = data[0][3];
            this.saveSlots[1] = data[2];
        }

        store.closeStore();
        this.buttonSheet = TextUtil.loadImage("/ui/2.png");
        this.cursorSheet = TextUtil.loadImage("/ui/6.png");
        // buildEffect needs cursorSheet, so the sheets are loaded first; state 5 is set last,
        // after everything paint reads exists.
        this.buildEffect();
        this.state = 5;
    }

    /**
     * Toggles soundOn and starts or stops the player created in isLoaded; -7 returns to the main
     * menu.
     */
    private final void handleSoundKey(int keyCode) {
        if (GameView.hashMismatch19()) {
            return;
        }
        switch(KeyMapper.mapKey(keyCode)) {
            case -7:
                this.showMainState();
                return;
            case -6:
            case -5:
                GameConfig.soundOn = !GameConfig.soundOn;
                if (GameConfig.soundOn) {
                    GameConfig.engine.play();
                    return;
                }

                GameConfig.engine.stop();
                return;
            default:
        }
    }

    /**
     * -7 resets topic and page, leaves, and drops the text; confirm cycles pages, so with 3 pages
     * index 2 wraps to 0; -4 and -3 cycle topics across helpTitles.
     */
    private final void handleHelpKey(int keyCode) {
        switch(KeyMapper.mapKey(keyCode)) {
            case -7:
                this.helpIndex = this.pageIndex = 0;
                this.pageCount = 1;
                this.showMainState();
                this.helpLines = null;
                System.gc();
                break;
            case -6:
            case -5:
                this.pageIndex = ++this.pageIndex > this.pageCount - 1 ? 0 : this.pageIndex;
                break;
            case -4:
                this.helpIndex = ++this.helpIndex > GameTexts.helpTitles.length - 1 ? 0 : this.helpIndex;
                this.pageIndex = 0;
                // Topics 0 to 2 rewrap their text and reset pageCount, topic 3 uses a fixed two
                // pages without rewrapping, and any later topic keeps the previous count.
                if (this.helpIndex <= 2) {
                    this.pageCount = 1;
                    this.buildHelpLines();
                } else if (this.helpIndex == 3) {
                    this.pageCount = 2;
                }
                break;
            case -3:
                this.helpIndex = --this.helpIndex < 0 ? GameTexts.helpTitles.length - 1 : this.helpIndex;
                this.pageIndex = 0;
                if (this.helpIndex <= 2) {
                    this.pageCount = 1;
                    this.buildHelpLines();
                } else if (this.helpIndex == 3) {
                    this.pageCount = 2;
                }
        }

    }

    /**
     * Only -7 has an effect here: it returns to the main menu.
     */
    private final void handleAboutKey(int keyCode) {
        switch(KeyMapper.mapKey(keyCode)) {
            case -7:
                this.showMainState();
                break;
            case -5:
        }

    }

    private final void showMainState() {
        this.tick = 0;
        this.state = 6;
    }

    public final void onKeyReleased(int keyCode) {
    }

    /**
     * Integer division truncates, so 146 / 16 gives 9; a divisor of 0 would throw
     * ArithmeticException.
     */
    private static int divide(int value, int divisor) {
        return value / divisor;
    }

    /**
     * Any mode other than 0 keeps the previous linesPerPage.
     */
    private final void layoutHelp(int mode) {
        this.listX = 10;
        // Worked example: with a text line height of 16 and a screen 208 high, listY is 39,
        // areaHeight is 146 and linesPerPage is 9.
        this.listY = TextUtil.lineHeight * 2 + 7;
        // 10-pixel margins on both sides, matching listX.
        this.lineWidth = Screen.width - 20;
        this.areaHeight = Screen.height - 14 - TextUtil.lineHeight * 3;
        if (mode == 0) {
            this.linesPerPage = divide(this.areaHeight, TextUtil.lineHeight);
        }

    }

    /**
     * Drops the old vector before allocating a new one, lays out the page, wraps the text chosen
     * by cursor and helpIndex, then derives pageCount from the line count.
     */
    private final void buildHelpLines() {
        this.helpLines = null;
        System.gc();
        this.helpLines = new Vector();
        this.layoutHelp(0);
        int i;
        if (this.cursor == 2) {
            // Topics 0 and 1 wrap one story text each, while topic 2 joins every story text from
            // index 2 to the end.
            if (this.helpIndex <= 1) {
                TextUtil.wrapText(this.helpLines, GameTexts.storyTexts[this.helpIndex], this.lineWidth, 0);
            } else if (this.helpIndex == 2) {
                for(i = 2; i < GameTexts.storyTexts.length; ++i) {
                    TextUtil.wrapText(this.helpLines, GameTexts.storyTexts[i], this.lineWidth, 0);
                }
            }
        } else if (this.cursor == 4) {
            for(i = 0; i < GameTexts.aboutTexts.length; ++i) {
                TextUtil.wrapText(this.helpLines, GameTexts.aboutTexts[i], this.lineWidth, 0);
            }
        }

        this.pageCount = TextUtil.countPages(this.helpLines.size(), this.linesPerPage);
    }

    /**
     * Drops the text and tile map, closes the music only when GameConfig.busy marks a switch into
     * a game, then clears the UI images, logo, menu images and animation.
     */
    public final void release() {
        this.helpLines = null;
        if (this.effect != null) {
            this.effect.release();
            this.effect = null;
        }

        System.gc();
        if (GameConfig.busy && GameConfig.engine != null) {
            GameConfig.engine.stop();
            GameConfig.engine.close();
            GameConfig.engine = null;
        }

        this.clearUiImages();
        this.clearLogo();
        if (this.menuImages != null) {
            for(int i = 0; i < this.menuImages.length; ++i) {
                this.menuImages[i] = null;
            }

            this.menuImages = null;
        }

        this.clearAnimation();
        System.gc();
    }

    /**
     * Nulls each logo image and the array so the collector can reclaim them.
     */
    private final void clearLogo() {
        if (GameView.hashMismatch19()) {
            return;
        }
        if (this.logoImages != null) {
            for(int i = 0; i < this.logoImages.length; ++i) {
                if (this.logoImages[i] != null) {
                    this.logoImages[i] = null;
                }
            }

            this.logoImages = null;
        }

        System.gc();
    }

    private void clearUiImages() {
        if (this.uiImages != null) {
            for(int i = 0; i < this.uiImages.length; ++i) {
                this.uiImages[i] = null;
            }

            this.uiImages = null;
        }

        System.gc();
    }

    private void clearAnimation() {
        if (this.animation != null) {
            this.animation.release();
            this.animation = null;
        }

    }

    /**
     * Resets cursor, counters and help topic, creates the help panel and a new menu music player,
     * and loads the animation; it always returns true.
     */
    public final boolean isLoaded() {
        this.loadImages();
        this.tick = 0;
        this.cursor = 0;
        this.helpIndex = 0;
        this.frameIndex = 0;
        this.boardView = new HelpPanel();
        GameConfig.engine = null;
        GameConfig.engine = new MidiPlayer("/sound/menu.mid", 0, -1);
        // The new music starts only while soundOn is set, so it follows that choice.
        if (GameConfig.soundOn) {
            GameConfig.engine.play();
        }

        this.loadAnimation();
        // A set dirty flag skips the prompt and logo and goes straight to the main menu, clearing
        // the flag; otherwise both logo images are loaded and the prompt is shown.
        if (GameConfig.dirty) {
            GameConfig.dirty = false;
            this.state = 6;
        } else {
            this.logoImages = new Image[2];
            this.logoImages[0] = TextUtil.loadImage("/logo/splogo.png");
            this.logoImages[1] = TextUtil.loadImage("/logo/logo.png");
            this.subState = 0;
            this.state = 8;
        }

        return true;
    }

    /**
     * Loads the animation data before its sheet; drawAnimation skips drawing while animation is
     * null.
     */
    private void loadAnimation() {
        this.tick = 0;
        this.animation = null;
        this.animation = new Animation("/action/123.bin");
        this.animation.loadSheet("/action/123.png");
    }

    /**
     * Tiles are 16 by 16 pixels cut from cursorSheet; 176 equals the 11 columns of effectMap times
     * 16.
     */
    private void buildEffect() {
        this.effect = null;
        System.gc();
        this.effect = new TileMap(this.cursorSheet, 16, 16);
        this.effect.setLayout(this.effectMap, 176);
    }

    /**
     * menuImages[5] holds the soft-key labels used by several states; the seven uiImages are
     * passed in order to HelpPanel.paint.
     */
    private final void loadImages() {
        this.menuImages = new Image[6];
        this.menuImages[0] = TextUtil.loadImage("/menu/1.png");
        this.menuImages[1] = TextUtil.loadImage("/menu/2.png");
        this.menuImages[2] = TextUtil.loadImage("/menu/3.png");
        this.menuImages[3] = TextUtil.loadImage("/menu/4.png");
        this.menuImages[4] = TextUtil.loadImage("/menu/8.png");
        this.menuImages[5] = TextUtil.loadImage("/ui/12.png");
        this.uiImages = new Image[7];
        this.uiImages[0] = TextUtil.loadImage("/ui/1.png");
        this.uiImages[1] = TextUtil.loadImage("/ui/333.png");
        this.uiImages[2] = TextUtil.loadImage("/ui/head_2.png");
        this.uiImages[3] = TextUtil.loadImage("/ui/444.png");
        this.uiImages[4] = TextUtil.loadImage("/ui/20.png");
        this.uiImages[5] = TextUtil.loadImage("/ui/21.png");
        this.uiImages[6] = TextUtil.loadImage("/ui/55.png");
    }
}
