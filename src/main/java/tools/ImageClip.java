/*
 * Draws one frame of a sprite sheet. Each method clips to the target rectangle, draws the whole
 * sheet shifted so the wanted frame falls inside the clip, then resets the clip to the full
 * Screen. Anchor 20 is TOP | LEFT.
 */
package tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageClip {

    // i,j = 目标格子列/行; w,h = 格子尺寸; x,y = 屏幕坐标
    public static void drawCell(Graphics g, Image src,
                                int i, int j, int w, int h, int x, int y) {
        g.setClip(x, y, w, h);
        // With i=2 and w=16 the sheet is drawn 32 px left of x, so only its third column shows.
        g.drawImage(src, x - i * w, y - j * h, 20);
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    // 纵向裁切
    public static void drawStrip(Graphics g, Image src,
                                 int i, int w, int h, int x, int y) {
        g.setClip(x, y, w, h);
        g.drawImage(src, x, y - i * h, 20);
        g.setClip(0, 0, Screen.width, Screen.height);
    }
    
    // 横向裁切
    public static void drawStripX(Graphics g, Image src,
                                 int i, int w, int h, int x, int y) {
        g.setClip(x, y, w, h);
        g.drawImage(src, x-i*w, y, 20);
        g.setClip(0, 0, Screen.width, Screen.height);
    }
    
    
    
    // 以底边中点为基准绘制
    public static void drawCentered(Graphics g, Image src,
                                    int num, int w, int h, int cx, int bottomY) {
        g.setClip(cx - (w >> 1), bottomY - h, w, h);
        // The clip is w wide, centred on cx, and ends at bottomY; frame num lies num*w into the
        // strip.
        g.drawImage(src, cx - (w >> 1) - num * w, bottomY - h, 20);
        g.setClip(0, 0, Screen.width, Screen.height);
    }
}
