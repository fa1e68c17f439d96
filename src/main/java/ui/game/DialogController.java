package ui.game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import abcd.GameConfig;
import dialog.Dialog;
import elements.Enemy;
import elements.Hero;
import elements.PlayerProgress;
import elements.QuestPanel;
import elements.SceneEvent;
import elements.SlotData;
import tools.Screen;
import tools.TextUtil;

/**
 * Runs the scene's events for GameScene: NPC talk and event boxes (GameScene state 1), scripted
 * scenes (state 2), exits, the NPC shop and the box after a boss is beaten.
 * An NPC's event list is picked by its flag: 0..4 give codes..codesE, 6 gives codesF, 5 and 7
 * say nothing. The first event of the list whose condition holds is played.
 */
public final class DialogController {
    /** The NPC being talked to; GameScene sets it before handle. */
    public Enemy target = null;
    private static Hero hero = null;
    private GameScreen game = null;
    private GameScene scene = null;
    /** The Dialog whose pages are built. Any other one in scene.dialog was built by GameScene. */
    private Dialog shown = null;
    /** The event whose effects apply once its text is done. */
    private SceneEvent current = null;
    private Enemy boss = null;
    private int index = -1;
    /** Pages of the current item, each String[4]: speaker, then three lines. */
    private Vector pages = null;
    private int page = 0;
    /** Wrapped lines of a scripted scene, and the next one to show. */
    private Vector lines = null;
    private int line = 0;

    /** The scene's level is not loaded yet; it is read only later. */
    public DialogController(GameScreen game, GameScene scene) {
        this.game = game;
        this.scene = scene;
        hero = null;
    }

    /** The hero is put back on its standing frame when the dialog ends. */
    public static void bindHero(Hero h) {
        hero = h;
    }

    /** Builds the target's dialog. Returns true when there is nothing to show. */
    public final boolean handle(Hero h, boolean fresh) {
        if (this.target == null || GameScene.state == 2) {
            return true;
        }

        SceneEvent ev = this.find(this.target);
        if (ev == null || !this.run(ev, this.target)) {
            return true;
        }

        this.target.locked = true;
        return false;
    }

    public final boolean hasNext() {
        return this.scene.dialog != null && this.index + 1 < this.scene.dialog.count;
    }

    /** Goes to the next item and cuts its lines into pages. "Name：" starts a speaker line. */
    public final void next() {
        ++this.index;
        this.page = 0;
        this.pages = new Vector();
        String[] text = (String[]) Dialog.texts.get(this.scene.dialog.keys[this.index]);
        for (int i = 0; text != null && i < text.length; ++i) {
            String name = null;
            String s = text[i];
            int colon = s.indexOf('\uff1a');
            if (colon > 0) {
                name = s.substring(0, colon + 1);
                s = s.substring(colon + 1);
            }

            Vector wrapped = new Vector();
            TextUtil.wrapText(wrapped, s, Screen.width - 20, 0);
            for (int j = 0; j < wrapped.size(); j += 3) {
                String[] p = new String[4];
                p[0] = name;
                for (int k = 0; k < 3 && j + k < wrapped.size(); ++k) {
                    p[k + 1] = (String) wrapped.elementAt(j + k);
                }
                this.pages.addElement(p);
            }
        }
    }

    public final void open() {
        this.scene.dialogOpen = true;
        GameScene.state = 1;
        GameScene.pendingAction = 0;
    }

    /** Select: next page, else the item's effects, then the next item or the end. */
    public final void onKey(int key) {
        Dialog d = this.scene.dialog;
        if (d != this.shown || d.timer < d.delay) {
            return;
        }

        if (this.page + 1 < this.pages.size()) {
            ++this.page;
            return;
        }

        SceneEvent ev = this.current;
        this.current = null;
        // With the shop open the dialog waits for Dialog.shopClosed.
        if (ev != null && this.apply(ev)) {
            return;
        }

        if (this.hasNext()) {
            this.next();
        } else {
            this.finish();
        }
    }

    public final void update() {
        Dialog d = this.scene.dialog;
        if (d != this.shown) {
            // GameScene built this box itself (type 2, a beaten boss): remember the boss before
            // collectSprites revives it.
            this.shown = d;
            this.current = null;
            this.index = -1;
            this.boss = null;
            for (Enumeration e = this.scene.level.npcs.elements(); d.type == 2 && e.hasMoreElements(); ) {
                Enemy s = (Enemy) e.nextElement();
                if (s.kind >= 200 && s.sparkling) {
                    this.boss = s;
                }
            }
            this.next();
        }

        d.tick();
        if (Dialog.shopClosed) {
            // The shop was closed.
            Dialog.shopClosed = false;
            if (this.hasNext()) {
                this.next();
            } else {
                this.finish();
            }
        }
    }

    /** The box at the bottom of the play area, in QuestPanel's frame colours. */
    public final void paint(Graphics g) {
        if (this.scene.dialog != this.shown) {
            return;
        }

        int lh = TextUtil.lineHeight;
        int h = lh * 4 + 14;
        int y = GameConfig.limit - h;
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0);
        g.fillRect(0, y, Screen.width, h);
        g.setColor(10322788);
        g.fillRect(2, y + 2, Screen.width - 4, h - 4);
        g.setColor(0);
        g.fillRect(5, y + 5, Screen.width - 10, h - 10);
        g.setColor(13808002);
        g.drawRect(6, y + 6, Screen.width - 13, h - 13);
        if (this.page < this.pages.size()) {
            String[] p = (String[]) this.pages.elementAt(this.page);
            g.setFont(TextUtil.font);
            if (p[0] != null) {
                g.setColor(16776960);
                g.drawString(p[0], 10, y + 7, 20);
            }
            for (int i = 1; i < 4; ++i) {
                if (p[i] != null) {
                    TextUtil.drawString(g, p[i], 10, y + 7 + i * lh);
                }
            }
        }

        // blinking "more" mark
        if (GameScene.tick % 8 < 4) {
            g.setColor(13808002);
            g.fillTriangle(Screen.width - 18, y + h - 14, Screen.width - 10, y + h - 14, Screen.width - 14, y + h - 9);
        }
        this.scene.dialog.needsPaint = false;
    }

    /**
     * Draws the shown lines of the scripted scene. GameScene only steps messageIndex and clears
     * the six slots, so the next block of lines is loaded here, and the scene ends when none is
     * left.
     */
    public final void paintScene(Graphics g) {
        String[] m = this.scene.messages;
        if (m[0] == null) {
            if (this.lines == null || this.line >= this.lines.size()) {
                this.skip();
                return;
            }
            this.fill();
        }

        int lh = TextUtil.lineHeight;
        int y = Screen.centerY - lh * 3;
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0);
        g.fillRect(0, y - 4, Screen.width, lh * 6 + 8);
        g.setColor(16777215);
        g.setFont(TextUtil.font);
        for (int i = 0; i <= this.scene.messageIndex && i < 6; ++i) {
            if (m[i] != null) {
                g.drawString(m[i], Screen.centerX, y + i * lh, 17);
            }
        }
    }

    /** Ends the scripted scene and applies its effects. */
    public final void skip() {
        SceneEvent ev = this.current;
        this.current = null;
        this.lines = null;
        for (int i = 0; i < 6; ++i) {
            this.scene.messages[i] = null;
        }

        this.scene.messageIndex = 0;
        GameScene.state = 0;
        if (ev != null) {
            this.apply(ev);
        }
    }

    /**
     * Closes the box; safe with nothing open. A beaten boss gets flag 5 so it stays away (for kind
     * 201 that is the ending). A scripted scene (state 2) is left running.
     */
    public final void finish() {
        if (this.boss != null) {
            setFlag(Integer.parseInt(this.boss.codeName), 5);
            this.boss = null;
        }

        this.scene.dialog = null;
        this.shown = null;
        this.pages = null;
        this.scene.dialogOpen = false;
        if (this.target != null) {
            this.target.locked = false;
            this.target = null;
        }

        if (hero != null) {
            hero.setSequence(null);
            hero.setFrame(this.scene.heroFrame * 5);
        }

        if (GameScene.state == 1) {
            GameScene.state = 0;
        }
    }

    /** A fresh entry into the scene. */
    public final void start() {
        Dialog.shopClosed = false;
    }

    /** Event tile 11..50: its event if the condition holds, else the exit with this code. */
    public final void trigger(int code) {
        SceneEvent ev = (SceneEvent) this.scene.level.events.get(Integer.toString(code));
        if (ev != null && matches(ev)) {
            if (this.run(ev, null)) {
                this.next();
                this.open();
            }
            return;
        }

        int[][] out = this.scene.level.outputs;
        for (int i = 0; i < out.length; ++i) {
            if (out[i][2] == code) {
                // The music restarts only when the target lies in another group.
                this.game.playMusic = this.game.isAllowed(GameConfig.mode, out[i][0]);
                GameConfig.mode = out[i][0];
                GameConfig.subMode = out[i][1];
                GameScene.pendingAction = 0;
                this.game.startMission(0);
                return;
            }
        }
    }

    /** The NPC offers a quest now ("!"). */
    public final boolean offersQuest(Enemy e) {
        SceneEvent ev = this.find(e);
        return ev != null && ev.questState == 1 && QuestPanel.questStates[ev.quest] == 0;
    }

    /** The NPC completes an active quest now ("!"). */
    public final boolean isQuestTarget(Enemy e) {
        SceneEvent ev = this.find(e);
        return ev != null && ev.questState == 2 && QuestPanel.questStates[ev.quest] == 1;
    }

    private SceneEvent find(Enemy e) {
        String[] list;
        switch (TextUtil.stateOf(Integer.parseInt(e.codeName))) {
        case 0:
            list = e.codes;
            break;
        case 1:
            list = e.codesB;
            break;
        case 2:
            list = e.codesC;
            break;
        case 3:
            list = e.codesD;
            break;
        case 4:
            list = e.codesE;
            break;
        case 6:
            list = e.codesF;
            break;
        default:
            return null;
        }

        for (int i = 0; i < list.length; ++i) {
            SceneEvent ev = (SceneEvent) this.scene.level.events.get(list[i]);
            if (ev != null && matches(ev)) {
                return ev;
            }
        }
        return null;
    }

    private static boolean matches(SceneEvent ev) {
        return ev.flag == 0 || TextUtil.stateOf(ev.flag) == ev.value;
    }

    /**
     * Starts the event's text: a box (returns true; the caller opens it) or a scripted scene. An
     * event without text only applies its effects.
     */
    private boolean run(SceneEvent ev, Enemy speaker) {
        String[] text = (String[]) Dialog.texts.get(ev.text);
        if (text == null) {
            this.apply(ev);
            return false;
        }

        this.current = ev;
        if (ev.style == 1) {
            this.lines = new Vector();
            for (int i = 0; i < text.length; ++i) {
                TextUtil.wrapText(this.lines, text[i], Screen.width - 16, 0);
            }
            this.line = 0;
            this.fill();
            GameScene.state = 2;
            GameScene.pendingAction = 0;
            return false;
        }

        this.scene.dialog = new Dialog(this.scene, speaker, speaker == null ? 1 : 0, 1, 0);
        this.scene.dialog.addKey(ev.text, 0, 0, 0, 0, 0);
        this.shown = this.scene.dialog;
        this.index = -1;
        return true;
    }

    /** Loads the next six lines of the scene into GameScene's message slots. */
    private void fill() {
        for (int i = 0; i < 6; ++i) {
            this.scene.messages[i] = this.line < this.lines.size() ? (String) this.lines.elementAt(this.line++) : null;
        }
        this.scene.messageIndex = 0;
    }

    /** Returns true when it opened the shop; the dialog then waits for Dialog.shopClosed. */
    private boolean apply(SceneEvent ev) {
        if (ev.setFlag > 0) {
            setFlag(ev.setFlag, ev.setValue);
        }

        if (ev.questState != 0) {
            QuestPanel.questStates[ev.quest] = ev.questState;
            QuestPanel.countCompleted();
            if (ev.questState == 1) {
                this.game.hud.bannerShown = true;
                this.game.hud.bannerX = Screen.width;
            }
        }

        if (ev.item >= 0) {
            PlayerProgress.setSlot(ev.item, ev.count);
        }

        if (ev.action == 1) {
            this.game.overlayScene = new ShopPanel(this.game.game, this.game);
            this.game.overlayScene.enter();
            GameScreen.state = 3;
            return true;
        }
        return false;
    }

    private static void setFlag(int code, int value) {
        ((SlotData) GameScreen.script.slots.get(Integer.toString(code))).value = value;
    }
}
