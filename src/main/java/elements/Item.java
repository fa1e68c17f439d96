package elements;

import javax.microedition.lcdui.Graphics;

import tools.Screen;

/**
 * A small square particle that rises from where it is spawned: the potion sparks over the hero's
 * head and the dust round the hero's feet. state is 1 while it lives and 0 once it has ended,
 * which happens after a fixed number of updates at the latest.
 */
public final class Item {
    /** 1 = alive and drawn, 0 = finished. */
    public int state = 1;

    private int x;
    private int y;
    private int size;
    /** Pixels risen per update. */
    private int speed;
    /** Sideways pixels still to drift (sparks only). */
    private int sway;
    /** Pixels it may rise before it ends. */
    private int rise;
    /** Updates left before it ends. */
    private int life;
    /** Spark: drift side (0 left, 1 right). Dust: colour band 1..3. */
    private int kind;

    /**
     * A spark at (x, y): rises speed px per update, drifts 1 px per update toward side kind
     * (0 left, 1 right) for up to sway px, and ends after rising rise px or after life updates.
     */
    public Item(int speed, int size, int x, int y, int sway, int rise, int life, int kind) {
        this.speed = speed;
        this.size = size;
        this.x = x;
        this.y = y;
        this.sway = sway;
        this.rise = rise;
        this.life = life;
        this.kind = kind;
    }

    /**
     * A dust grain at (x, y): lives life updates, rises step px per update, ends early after rising
     * rise px; type (1..3) picks its colour.
     */
    public Item(int size, int life, int x, int y, int step, int rise, int type) {
        this.size = size;
        this.life = life;
        this.x = x;
        this.y = y;
        this.speed = step;
        this.rise = rise;
        this.kind = type;
    }

    /** Draws a spark in colour rgb; the clip is opened to the full screen first. */
    public final void drawColored(Graphics g, int rgb) {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(rgb);
        g.fillRect(x, y, size, size);
    }

    /** Draws a dust grain. */
    public final void draw(Graphics g) {
        g.setColor(kind == 1 ? 0xFFAA00 : kind == 2 ? 0xFFF000 : 0xFFFFFF);
        g.fillRect(x, y, size, size);
    }

    public final void updateSpark() {
        if (sway > 0) {
            sway--;
            x += kind == 0 ? -1 : 1;
        }
        step();
    }

    public final void updateDust() {
        step();
    }

    private void step() {
        y -= speed;
        rise -= speed;
        if (--life <= 0 || rise <= 0) {
            state = 0;
        }
    }
}
