package elements;

import javax.microedition.lcdui.Graphics;

/**
 * A fragment of a hit effect, in screen pixels. It flies in one of eight directions and shrinks
 * until its life runs out.
 */
public final class Piece extends ListNode {
    /** Steps per direction 1..8, clockwise from north. */
    private static final int[] STEP_X = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] STEP_Y = {-1, -1, 0, 1, 1, 1, 0, -1};

    /** Updates left; 0 = finished and removed from the list. */
    public int life = 6;

    private int x;
    private int y;
    private int dx;
    private int dy;
    private int color = 0xFFFFFF;

    /** kind 1..8 is the direction (1 north, 3 east, 5 south, 7 west); n is pixels per update. */
    public Piece(int x, int y, int kind, int n) {
        this.x = x;
        this.y = y;
        dx = STEP_X[kind - 1] * n;
        dy = STEP_Y[kind - 1] * n;
    }

    public final void draw(Graphics g) {
        g.setColor(color);
        g.fillRect(x, y, 1 + life / 2, 1 + life / 2);
    }

    /** Moves one step; frame makes the colour flicker. */
    public final void update(int frame) {
        x += dx;
        y += dy;
        color = frame % 2 == 0 ? 0xFFFFFF : 0xFFCC00;
        life--;
    }
}
