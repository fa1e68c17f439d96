package ui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.Animation;

/**
 * A frame table "/action/NAME.bin" (tools.Animation's format) drawn from an image the caller
 * passes in. The constructor never throws: a missing file gives an empty sheet that draws nothing.
 */
public final class SpriteSheet {

    private final Animation frames;

    public SpriteSheet(String name) {
        frames = new Animation("/action/" + name + ".bin");
    }

    public void draw(Graphics g, int x, int y, int action, int frame, Image img) {
        frames.drawWith(g, img, x, y, action, frame);
    }
}
