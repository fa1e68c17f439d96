package ui.game;

import javax.microedition.lcdui.Graphics;

import elements.ListNode;
import tools.Screen;

/**
 * A damage number that floats up from (x, y) in screen pixels. stage counts 0..4; the scene
 * removes the node when it reaches 4, after eight updates.
 */
public final class EffectNode extends ListNode {
    public int stage = 0;

    private int x;
    private int y;
    private int damage;
    private int ticks = 0;

    public EffectNode(int x, int y, int damage) {
        this.x = x;
        this.y = y;
        this.damage = damage;
    }

    public final void update() {
        y -= 2;
        if (++ticks % 2 == 0) {
            stage++;
        }
    }

    /** Draws the number centred on x with its base at y, red over a black shadow. */
    public final void paint(Graphics g) {
        String text = Integer.toString(damage);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x000000);
        g.drawString(text, x + 1, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xFF3030);
        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
