package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.Screen;

/**
 * A small tile map for menu frames, centred on the screen. Tile n >= 1 is cell n - 1, row by row,
 * of the tile image; 0 is empty.
 */
public final class TileMap {
    private Image image;
    private int tileWidth;
    private int tileHeight;
    private int[][] layout = null;
    private int width = 0;

    public TileMap(Image tiles, int tileW, int tileH) {
        image = tiles;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /** layout[row][col] holds tile numbers; width is the pixel width of a row. */
    public final void setLayout(int[][] layout, int width) {
        this.layout = layout;
        this.width = width;
    }

    /** Draws nothing until a layout is set. The clip is reset to the full screen afterwards. */
    public final void paint(Graphics g) {
        if (layout == null) {
            return;
        }

        int x0 = Screen.centerX - width / 2;
        int y0 = Screen.centerY - layout.length * tileHeight / 2;
        int cols = image.getWidth() / tileWidth;

        for (int r = 0; r < layout.length; r++) {
            for (int c = 0; c < layout[r].length; c++) {
                int n = layout[r][c] - 1;
                if (n >= 0) {
                    int px = x0 + c * tileWidth;
                    int py = y0 + r * tileHeight;
                    g.setClip(px, py, tileWidth, tileHeight);
                    g.drawImage(image, px - (n % cols) * tileWidth, py - (n / cols) * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    public final void release() {
        image = null;
        layout = null;
    }
}
