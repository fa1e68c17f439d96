package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's sprite. x/y are screen pixels of the frame's top-left corner. The sheet has one row
 * of five frames per facing (0 up, 1 down, 2 left, 3 right): column 0 stands, column 4 is the hurt
 * pose.
 */
public final class Hero extends Sprite {
    /** Walk cycles per facing; each stays in its own row and leaves out the hurt pose. */
    public static final int[][] walkSequences = {
        {0, 1, 2, 3},
        {5, 6, 7, 8},
        {10, 11, 12, 13},
        {15, 16, 17, 18}
    };

    /** Pixels per step for the hero and the map scroll; it and twice it divide 24. */
    public int speed = 4;

    public Hero(Image img, int frameW, int frameH) {
        super(img, frameW, frameH);
    }

    /** Draws the current frame at x/y and leaves the caller's clip as it was. */
    public final void paint(Graphics g) {
        if (!loaded) {
            return;
        }

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int f = frameSeq[frameIndex];
        g.setClip(x, y, clipW, clipH);
        g.drawImage(image, x - frameOffsetX[f], y - frameOffsetY[f], Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
