package tools;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.game.GameView;

/**
 * A frame animation cut from one sheet image. The frame table is a big-endian binary file:
 * <pre>
 * i1 actionCount
 *   per action: i1 frameCount
 *     per frame: i1 partCount
 *       per part: i2 sx, i2 sy, i2 w, i2 h, i2 dx, i2 dy
 * </pre>
 * A part copies the w x h rectangle at (sx, sy) of the sheet to (x + dx, y + dy), where (x, y) is
 * the anchor passed to draw; dx and dy may be negative. A missing or broken file leaves the
 * animation empty, and an empty animation draws nothing.
 */
public final class Animation {

    /** [action][frame] = {sx, sy, w, h, dx, dy, sx, sy, ...}, six ints per part. */
    private int[][][] frames;
    private Image sheet;

    public Animation(String binPath) {
        InputStream in = GameView.openResource(Animation.class, binPath);
        if (in == null) {
            return;
        }
        try {
            DataInputStream data = new DataInputStream(in);
            int[][][] table = new int[data.readByte()][][];
            for (int a = 0; a < table.length; a++) {
                table[a] = new int[data.readByte()][];
                for (int f = 0; f < table[a].length; f++) {
                    int[] parts = new int[data.readByte() * 6];
                    for (int p = 0; p < parts.length; p++) {
                        parts[p] = data.readShort();
                    }
                    table[a][f] = parts;
                }
            }
            data.close();
            frames = table;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSheet(String pngPath) {
        sheet = TextUtil.loadImage(pngPath);
    }

    /** Draws frame (frame % frameCount) of action at the anchor (x, y) from the loaded sheet. */
    public void draw(Graphics g, int x, int y, int action, int frame) {
        drawWith(g, sheet, x, y, action, frame);
    }

    /** Same as draw, but cuts the parts from img instead of the loaded sheet. */
    public void drawWith(Graphics g, Image img, int x, int y, int action, int frame) {
        if (img == null || frames == null) {
            return;
        }
        int[][] sequence = frames[action];
        int[] parts = sequence[frame % sequence.length];
        for (int p = 0; p < parts.length; p += 6) {
            int px = x + parts[p + 4];
            int py = y + parts[p + 5];
            g.setClip(px, py, parts[p + 2], parts[p + 3]);
            g.drawImage(img, px - parts[p], py - parts[p + 1], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    public void release() {
        sheet = null;
        frames = null;
    }
}
