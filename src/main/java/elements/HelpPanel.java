/*
 * Draws a full-screen help page. paint always clears the screen and draws a title bar with two
 * arrows first. When the string vector is non-null, it then either pages text through TextUtil or,
 * for type 3, draws one of two illustrated pages from caller-supplied images. The constructor
 * calls initLayout, which derives the arrow spacing and the diagram metrics from Screen.width.
 * updateArrows steps the arrow offsets on each call, so calling it between paints makes the arrows
 * pulse outward.
 */
package elements;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.GameTexts;
import tools.ImageClip;
import tools.Screen;
import tools.TextUtil;

public final class HelpPanel {

    public HelpPanel() {
        initLayout();
    }

    /**
     * type picks both the title, as an index into GameTexts.helpTitles, and the body. For type 3
     * the content of strs is unused, but it must still be non-null. pageIndex 0 gives the diagram
     * page and 1 the buttons page. Any other pageIndex or type leaves only the title bar.
     */
    public final void paint(Graphics g, int type, Vector strs, int x, int y, int width, int height, int pageIndex, Image image_button, Image image_listBottom, Image image_listTop, Image image_num, Image image_star, Image image_b, Image image_fly, Image image_pig) {
        drawTitleBar(g, type);
        if (strs != null) {
            switch (type) {
                case 0:
                case 1:
                    TextUtil.drawTextPage(g, strs, x, y, width, height, pageIndex, 0);
                    break;
                case 2:
                    TextUtil.drawTextPage(g, strs, x, y, width, height, pageIndex, 1);
                    break;
                case 3:
                    switch (pageIndex) {
                        case 0:
                            drawBody(g, image_button, image_listBottom, image_listTop, image_num, image_star);
                            break;
                        case 1:
                            drawButtons(g, image_b, image_fly, image_pig);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void updateArrows() {
        // From 0 the left offset goes -1, -2, -3, -4, -5 and then 0, because -6 fails the test, so
        // it repeats every six calls. The right offset mirrors this from 1 to 5.
        leftOffset = --leftOffset < -5 ? 0 : leftOffset;
        rightOffset = ++rightOffset > 5 ? 0 : rightOffset;
    }

    /**
     * This fills the whole screen black, so paint must call it before any body drawing. Anchor 17
     * is HCENTER|TOP. The arrows sit 4px beyond each half of titleWidth around centerX, plus their
     * current offsets. titleWidth is measured once in initLayout from a fixed string, not from the
     * title drawn here.
     */
    private final void drawTitleBar(Graphics g, int type) {
        g.setColor(0x000000);
        g.fillRect(0, 0, Screen.width, Screen.height);
        g.setColor(0x1e4f17);
        g.fillRect(7, 7, Screen.width - 14, TextUtil.lineHeight);
        g.setColor(0xe2b964);
        g.setFont(TextUtil.font);
        g.drawString(GameTexts.helpTitles[type], Screen.centerX, 10, 17);
        TextUtil.drawArrow(g, (Screen.centerX - (titleWidth >> 1)) - 4 + leftOffset, 10 + (TextUtil.fontHeight >> 1), 0);
        TextUtil.drawArrow(g, Screen.centerX + (titleWidth >> 1) + 4 + rightOffset, 10 + (TextUtil.fontHeight >> 1), 1);
    }

    /**
     * x is the left edge of the diagram, sideInset pixels left of centre. The band image is
     * centred vertically and clipped to its own height. The clip is then reset to the full screen
     * so the strips, bars and callouts drawn after it are not cut off.
     */
    private final void drawBody(Graphics g, Image button, Image bottom, Image top, Image num, Image star) {
        int x = Screen.centerX - sideInset;
        int y = Screen.centerY - (bottom.getHeight() >> 1);
        g.setClip(0, y, Screen.width, bottom.getHeight());
        g.drawImage(bottom, 0, y, 20);
        g.setClip(0, 0, Screen.width, Screen.height);

        ImageClip.drawStrip(g, num, 0, 20, 13, x, y + rowHeight);
        ImageClip.drawStrip(g, num, 1, 20, 13, x, y + rowHeight + 18);
        TextUtil.drawTiles(g, top, 0, x + 20, y + rowHeight, 4, 13, barUnit);
        TextUtil.drawTiles(g, top, 1, x + 20, y + rowHeight + 18, 4, 13, barUnit);
        // Segment counts follow barUnit. With barUnit 16 at width 208, the three bars get 13, 15
        // and 12 segments, which is 52, 60 and 48px.
        drawTiledImage(g, barUnit - 3, x + 20 + 2, y + rowHeight + 2, star, 4, 4, 0);
        drawTiledImage(g, barUnit - 1, x + 20 + 2, y + rowHeight + 7, star, 4, 4, 1);
        drawTiledImage(g, barUnit - 4, x + 20 + 2, y + rowHeight + 7 + 13, star, 4, 4, 2);

        // A 3px two-tone strip runs along the band's lower edge. Its first 45px are then overdrawn
        // in orange and yellow.
        g.setColor(0x29303d);
        g.fillRect(0, y + bottom.getHeight() - 3, Screen.width, 3);
        g.setColor(0x666666);
        g.fillRect(1, y + bottom.getHeight() - 2, Screen.width - 2, 1);
        g.setColor(0xe49b2e);
        g.fillRect(0, y + bottom.getHeight() - 3, 45, 3);
        g.setColor(0xffff00);
        g.fillRect(1, y + bottom.getHeight() - 2, 43, 1);

        TextUtil.drawCallout(g, GameTexts.statusLabels[0], x + 10, y + rowHeight, x - 5, y - 10, 1, -1, -1);
        TextUtil.drawCallout(g, GameTexts.statusLabels[1], x, y + rowHeight + 18, x - 15, (y - 10) - TextUtil.lineHeight, 1, 0xff00ff, -1);
        TextUtil.drawCallout(g, GameTexts.statusLabels[2], x + 20 + 5, y + rowHeight + 2, x + 20 + 10, (y - 10) + TextUtil.lineHeight, 1, 0x00ff00, -1);
        TextUtil.drawCallout(g, GameTexts.statusLabels[3], x + 20 + 20 + 5, y + rowHeight + 10, x + 20 + 20 + 10, (y + rowHeight + 10) + TextUtil.lineHeight, 2, 0x0000ff, -1);
        TextUtil.drawCallout(g, GameTexts.statusLabels[4], x + 20 + 5, y + rowHeight + 18 + 5, x + 20 - 20, (y + rowHeight + 18 + 5 - 15) + TextUtil.lineHeight * 2, 2, 0xff0000, -1);
        TextUtil.drawCallout(g, GameTexts.statusLabels[9], (x + 20) - 40, y + (bottom.getHeight() - 1), (x + 20) - 30, ((y + rowHeight + 18 + 5 - 15) + TextUtil.lineHeight * 2) + TextUtil.lineHeight, 2, 0xffe0f0, -1);
        // Frame 6 of the 29x15 button strip is drawn flush with the bottom-left corner.
        ImageClip.drawStrip(g, button, 6, 29, 15, 0, Screen.height - 15);
    }

    // Draws a bar of 4px segments: the first uses the image's left slice, the middle ones its
    // second slice and the last one its third slice, all taken from row 'index'.
    private static void drawTiledImage(Graphics g, int segments, int x, int y, Image img, int w, int h, int index) {
        // Segments advance by i<<2, so this assumes w is 4, as every caller passes; with barUnit
        // 11, counts 8, 10 and 7 give 32, 40 and 28px bars.
        for (int i = 0; i < segments; i++) {
            if (i == 0) {
                g.setClip(x, y, w, h);
                // Shifting the image up by index*h brings row 'index' into the h-high clip. With
                // segments 0 nothing is drawn, and with 1 only this left slice is drawn.
                g.drawImage(img, x, y - (index * h), 0);
            } else {
                if (i < segments - 1) {
                    g.setClip(x + (i << 2), y, w, h);
                    g.drawImage(img, (x + (i << 2)) - w, y - (index * h), 0);
                } else {
                    g.setClip(x + (i << 2), y, w, h);
                    g.drawImage(img, (x + (i << 2)) - (w << 1), y - (index * h), 0);
                }
            }
        }
        // The clip is restored so later drawing elsewhere on the screen is not confined to the
        // last segment.
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    private static void drawButtons(Graphics g, Image button, Image bButton, Image num) {
        // The block is centred as 70px plus the width of the first label. Rows are 23px apart:
        // buttons start 16px below y, numbers sit 40px and labels 50px right of the button column.
        int x = Screen.centerX - ((70 + TextUtil.stringWidth(GameTexts.statusLabels[5])) >> 1);
        int y = Screen.centerY - 45;
        for (int i = 0; i < 4; i++) {
            g.drawImage(button, x + 20 + 10, y + 16 + (i * 23), 20);
        }
        g.drawImage(bButton, x + 5, y, 20);
        // The sample values are fixed and drawn with 6x7 digit cells from the num image.
        TextUtil.drawNumber(g, num, 6, 7, x + 20 + 10 + 40, y + 17, 21);
        TextUtil.drawNumber(g, num, 6, 7, x + 20 + 10 + 40, y + 17 + 23, 18);
        TextUtil.drawNumber(g, num, 6, 7, x + 20 + 10 + 40, y + 17 + 46, 2);
        TextUtil.drawNumber(g, num, 6, 7, x + 20 + 10 + 40, y + 17 + 69, 1290);
        g.setColor(0xffffff);
        g.drawString(GameTexts.statusLabels[5], x + 20 + 10 + 50, y + 7, 20);
        g.drawString(GameTexts.statusLabels[6], x + 20 + 10 + 50, y + 30, 20);
        g.drawString(GameTexts.statusLabels[7], x + 20 + 10 + 50, y + 53, 20);
        g.drawString(GameTexts.statusLabels[8], x + 20 + 10 + 50, y + 76, 20);
    }

    public final void initLayout() {
        leftOffset = 0;
        rightOffset = 0;
        // Both offsets restart at 0, so the arrows begin at rest after a layout change.
        titleWidth = TextUtil.stringWidth("\u6e38\u620f\u5e2e\u52a9");
        // Only widths 176, 208 and 240 get a layout; any other width keeps the previous values
        // (initially insets 0 and barUnit 20).
        if (Screen.width == 176) {
            sideInset = 32;
            rowHeight = 23;
            barUnit = 11;
        } else if (Screen.width == 208) {
            sideInset = 42;
            rowHeight = 23;
            barUnit = 16;
        } else if (Screen.width == 240) {
            sideInset = 52;
            rowHeight = 30;
            barUnit = 20;
        }
    }
    private int sideInset = 0;
    private int rowHeight = 0;
    private int titleWidth = 0;
    private int leftOffset = 0;
    private int rightOffset = 0;
    /**
     * barUnit is the tile count passed to drawTiles. It is also the base for the segment counts of
     * the three bars drawn from the star image.
     */
    private int barUnit = 20;
}
