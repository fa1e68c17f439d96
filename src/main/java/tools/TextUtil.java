package tools;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elements.SlotData;
import ui.game.GameScreen;
import ui.game.GameView;

/**
 * Shared text, number and image helpers. Text is drawn in {@link #font}; segments written as
 * "<...>" are drawn, brackets included, in a highlight colour by drawString and drawMessageBox.
 */
public final class TextUtil {

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Place-name titles. */
    public static final Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int fontHeight = font.getHeight();
    /** Line pitch: the font height plus 2 px of leading. */
    public static final int lineHeight = fontHeight + 2;
    /** Width of one full-width (CJK) character. */
    public static final int charWidth = font.charWidth('\u4e2d');

    /** Colour of "<...>" segments. */
    private static final int HIGHLIGHT = 0x00FF00;

    private static final Random rnd = new Random();

    /** Loads a PNG from the class path; prints the trace and returns null when that fails. */
    public static Image loadImage(String path) {
        try {
            InputStream in = GameView.openResource(TextUtil.class, path);
            Image img = Image.createImage(in);
            in.close();
            return img;
        } catch (Exception e) {
            System.out.println("loadImage " + path);
            e.printStackTrace();
            return null;
        }
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Appends text to out as lines no wider than maxWidth. Lines break between any two chars
     * (the texts have no spaces); leading spaces are kept. The last argument is not used.
     */
    public static void wrapText(Vector out, String text, int maxWidth, int unused) {
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (i > start && font.substringWidth(text, start, i + 1 - start) > maxWidth) {
                out.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) {
            out.addElement(text.substring(start));
        }
    }

    /** Number of pages for the lines, at least 1. */
    public static int countPages(int lines, int perPage) {
        if (lines <= perPage) {
            return 1;
        }
        return (lines + perPage - 1) / perPage;
    }

    /**
     * Draws page 'page' of the lines in the current colour and font, one line every lineHeight.
     * Mode 0 aligns the lines left at x, mode 1 centres them in [x, x + width].
     */
    public static void drawTextPage(Graphics g, Vector lines, int x, int y, int width,
                                    int linesPerPage, int page, int mode) {
        int end = Math.min(lines.size(), (page + 1) * linesPerPage);
        for (int i = page * linesPerPage; i < end; i++) {
            int ly = y + (i - page * linesPerPage) * lineHeight;
            if (mode == 1) {
                g.drawString((String) lines.elementAt(i), x + (width >> 1), ly, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString((String) lines.elementAt(i), x, ly, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws the text white at TOP|LEFT (x, y), with "<...>" segments highlighted. */
    public static void drawString(Graphics g, String text, int x, int y) {
        g.setFont(font);
        drawMarked(g, text, x, y, 0xFFFFFF);
    }

    /** Draws text from (x, y) TOP|LEFT: "<...>" segments in HIGHLIGHT, the rest in color. */
    private static void drawMarked(Graphics g, String text, int x, int y, int color) {
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            boolean cut = i == text.length() || text.charAt(i) == '<'
                    || (i > 0 && text.charAt(i - 1) == '>');
            if (cut && i > start) {
                String part = text.substring(start, i);
                g.setColor(part.charAt(0) == '<' ? HIGHLIGHT : color);
                g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth(part);
                start = i;
            }
        }
    }

    /**
     * A one-line message in a framed box centred on (cx, cy): a border in outer, the inside
     * filled with fill, an inner outline in inner, then the text in textColor. pad widens the
     * margins by that many px; markup 1 draws "<...>" segments highlighted.
     */
    public static void drawMessageBox(Graphics g, String text, int cx, int cy, int outer, int inner,
                                      int fill, int textColor, int pad, int markup) {
        int textW = font.stringWidth(text);
        int w = textW + 16 + pad * 2;
        int h = fontHeight + 12 + pad * 2;
        int left = cx - (w >> 1);
        int top = cy - (h >> 1);
        g.setColor(0);
        g.drawRect(left - 1, top - 1, w + 1, h + 1);
        g.setColor(outer);
        g.fillRect(left, top, w, h);
        g.setColor(fill);
        g.fillRect(left + 2, top + 2, w - 4, h - 4);
        g.setColor(inner);
        g.drawRect(left + 3, top + 3, w - 7, h - 7);
        g.setFont(font);
        if (markup == 1) {
            drawMarked(g, text, cx - (textW >> 1), cy - (fontHeight >> 1), textColor);
        } else {
            g.setColor(textColor);
            g.drawString(text, cx, cy - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** A small filled triangle in the current colour; its base is at x, dir 0 points left, 1 right. */
    public static void drawArrow(Graphics g, int x, int y, int dir) {
        int tip = dir == 0 ? x - 4 : x + 4;
        g.fillTriangle(x, y - 4, x, y + 4, tip, y);
    }

    /**
     * A label for a point (px, py): a leader line in lineColor to (lx, ly), and the text in
     * textColor starting at lx, above the line end for side 1 and below it for side 2.
     */
    public static void drawCallout(Graphics g, String text, int px, int py, int lx, int ly,
                                   int side, int lineColor, int textColor) {
        g.setColor(lineColor);
        g.drawLine(px, py, lx, ly);
        g.setColor(textColor);
        g.setFont(font);
        g.drawString(text, lx, ly, (side == 1 ? Graphics.BOTTOM : Graphics.TOP) | Graphics.LEFT);
    }

    /**
     * Draws value with the digit cells of a horizontal strip (digit d is cell d), anchored
     * BOTTOM|RIGHT: the last digit ends at x and all digits sit on y.
     */
    public static void drawNumber(Graphics g, Image sheet, int cellW, int cellH, int x, int y, int value) {
        String s = Integer.toString(value);
        int left = x - s.length() * cellW;
        for (int i = 0; i < s.length(); i++) {
            ImageClip.drawStripX(g, sheet, s.charAt(i) - '0', cellW, cellH, left + i * cellW, y - cellH);
        }
    }

    /**
     * Draws value zero-padded to 'digits' digits from TOP|LEFT (x, y), one digit every
     * cellW + gap px. Digit d is cell d of a horizontal strip.
     */
    public static void drawNumber(Graphics g, Image sheet, int x, int y, int cellW, int cellH,
                                  int digits, int value, int gap) {
        String s = Integer.toString(value);
        while (s.length() < digits) {
            s = "0" + s;
        }
        for (int i = 0; i < s.length(); i++) {
            ImageClip.drawStripX(g, sheet, s.charAt(i) - '0', cellW, cellH, x + i * (cellW + gap), y);
        }
    }

    /** Number of decimal digits, e.g. 22 gives 2 and 4444 gives 4. */
    public static int digitCount(int n) {
        return Integer.toString(n).length();
    }

    /**
     * Draws a bar of count cells from row 'row' of the sheet, one every cellW px: the first uses
     * column 0 (left cap), the middle ones column 1 and the last column 2 (right cap).
     */
    public static void drawTiles(Graphics g, Image sheet, int row, int x, int y, int cellW, int cellH, int count) {
        for (int i = 0; i < count; i++) {
            int col = i == 0 ? 0 : (i < count - 1 ? 1 : 2);
            ImageClip.drawCell(g, sheet, col, row, cellW, cellH, x + i * cellW, y);
        }
    }

    /** Uniform random int in [min, max], both included. */
    public static int random(int min, int max) {
        return min + rnd.nextInt(max - min + 1);
    }

    /** Current value of mission flag 'code'; 0 when the script or the flag does not exist. */
    public static int stateOf(int code) {
        if (GameScreen.script == null || GameScreen.script.slots == null) {
            return 0;
        }
        SlotData slot = (SlotData) GameScreen.script.slots.get(Integer.toString(code));
        return slot == null ? 0 : slot.value;
    }
}
