/*
 * Shows a paged story intro with a wavy hint line along the bottom. isLoaded enters state 10 and
 * runs layoutText before prepareHint, because computePageCount divides by the linesPerPage that
 * layoutText sets. update moves frameCounter and the wave index on each frame, paint draws
 * according to state, and handleKey turns pages, then moves through storyTexts and finally
 * switches to screen 3. States 5 and 8 draw a white wipe whose end calls prepareHint again and
 * returns to state 10.
 */
package ui.intro;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import abcd.Game;
import abcd.GameConfig;
import tools.Screen;
import tools.TextUtil;
import ui.BaseScreen;

public final class IntroScreen extends BaseScreen {
    public Vector textLines = null;
    public String currentText = null;
    public int textIndex = 0;
    private int textX = 0;
    private int textY = 0;
    private int linesPerPage = 0;
    private int clipHeight = 0;
    private int state = 0;
    
    public int pageCount = 1;
    public int currentPage = 0;

    private int blinkOffset = 0;

    private String hintText = null;
    private int hintWidth = 0;

    /**
     * Hint character i reads entry arrowIndex - i, and arrowIndex cycles from 6 to 19. For the
     * seven hint characters the index therefore stays within 0..19, and the bump travels along the
     * text.
     */
    private int[] waveOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0};
    private int arrowIndex = 6;
    private int frameCounter = 0;

    public String[] storyTexts = {"终于排除万难穿过诺鲁提亚冰壁，前面就是前往萨尔门神殿的路了，还有什么奇异的路程在等着亚特鲁呢！", "伊苏III 敬请期待"};

    public IntroScreen(Game g) {
        game = g;
    }

    public final boolean isLoaded() {
        state = 10;
        layoutText();
        prepareHint();
        return true;
    }

    private void layoutText() {
        // Minus binds tighter than shift. At width 240 this gives (240-176)>>1 = 32, which centres
        // a 176-pixel text area; narrower screens get a 5-pixel margin.
        textX = Screen.width > 176 ? Screen.width - 176 >> 1 : 5;
        if (Screen.height > 208) {
            textY = Screen.height - 208 >> 1;
            // Tall screens get a fixed 178-pixel text area. With a line height of 16 that is
            // 178/16 = 11 lines.
            linesPerPage = 178 / TextUtil.lineHeight;
        } else {
            linesPerPage = (Screen.height - 30) / TextUtil.lineHeight;
            textY = 5;
        }
        // The clip is a whole number of lines tall, so a line on the next page is never half
        // shown.
        clipHeight = linesPerPage * TextUtil.lineHeight;
    }

    private boolean prepareHint() {
        hintText = new String("请按任意键继续");
        hintWidth = TextUtil.stringWidth("请按任意键继续");
        loadPage();
        computePageCount();
        return true;
    }

    private void loadPage() {
        textLines = null;
        currentText = null;
        System.gc();
        textLines = new Vector();
        currentText = storyTexts[textIndex];
        // Lines are wrapped to 170 pixels, which fits inside the 176-pixel area.
        TextUtil.wrapText(textLines, currentText, 170, 0);
    }

    private void computePageCount() {
        int n = 0;
        // Rounds up: 23 lines at 11 per page gives 23/11 = 2 with a remainder, so 3 pages.
        if (textLines.size() <= linesPerPage) {
            n = 1;
        } else {
            if (textLines.size() % linesPerPage == 0) {
                n = textLines.size() / linesPerPage;
            } else {
                
                n = textLines.size() / linesPerPage + 1;
            }
        }
        pageCount = n;
    }

    public final void handleKey(int key) {
        switch (state) {
            case 10: {
                // A key counts only after more than 20 frames since the last accepted key, so one
                // press cannot skip several pages.
                if (frameCounter > 20) {
                    // Passing the last page moves to the next text, and only index 1 reloads
                    // textLines. Passing the final text marks the config dirty and leaves for
                    // screen 3.
                    if (++currentPage > pageCount - 1) {
                        ++textIndex;
                        if (textIndex == 1) {
                            loadPage();
                        }
                        if (textIndex > storyTexts.length - 1) {
                            GameConfig.dirty = true;
                            game.switchScreen(3);
                        }
                    }
                    frameCounter = 0;
                    return;
                }
            }
        }
    }

    public final void onPointer(int x, int y) {
    }

    public final void onKeyReleased(int key) {
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.height);
        switch (state) {
            case 5: {
                g.setColor(0xFFFFFF);
                if (frameCounter == 1) {
                    // The wipe covers a third of the height on frame 1, two thirds on frame 2,
                    // then the full height.
                    g.fillRect(Screen.centerX - (hintWidth >> 1), 0, hintWidth, Screen.height / 3);
                    return;
                }
                if (frameCounter == 2) {
                    g.fillRect(Screen.centerX - (hintWidth >> 1), 0, hintWidth, Screen.height * 2 / 3);
                    return;
                }
                if (frameCounter <= 2) return;
                g.fillRect(Screen.centerX - (hintWidth >> 1), 0, hintWidth, Screen.height);
                return;
            }
            case 8: {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, Screen.width, Screen.height);
                return;
            }
            case 10: {
                // Text stays hidden for the first five frames after each page turn.
                if (frameCounter <= 5) return;
                g.setClip(0, textY, Screen.width, clipHeight);
                if (textLines != null) {
                    g.setColor(0xFFFFFF);
                    g.setFont(TextUtil.font);
                    if (textIndex == 0) {
                        for (int i = 0; i < textLines.size(); ++i) {
                            // Page p shifts every line up by p * linesPerPage line heights, and
                            // the clip hides lines off the page. Anchor 20 is TOP|LEFT.
                            g.drawString((String)textLines.elementAt(i), textX, textY + i * TextUtil.lineHeight - currentPage * TextUtil.lineHeight * linesPerPage, 20);
                        }
                    } else {
                        // Anchor 0x11 is HCENTER|TOP.
                        g.drawString((String)textLines.elementAt(0), Screen.centerX, Screen.centerY, 0x11);
                    }
                }
                // The clip is reset so that the hint below the text area is drawn.
                g.setClip(0, 0, Screen.width, Screen.height);
                drawHint(g);
                return;
            }
        }
    }

    private void drawHint(Graphics g) {
        if (hintText != null) {
            g.setColor(0xFFFFFF);
            for (int i = 0; i < hintText.length(); ++i) {
                g.setFont(TextUtil.font);
                // Anchor 0x21 is HCENTER|BOTTOM, and each character is lifted by its wave offset.
                g.drawString(hintText.substring(i, i + 1), Screen.centerX + 8 + i * TextUtil.charWidth - (hintWidth >> 1), Screen.height - 5 - waveOffsets[arrowIndex - i], 0x21);
            }
        }
    }

    public final void update() {
        switch (state) {
            case 5: {
                if (frameCounter > 2) {
                    // The wipe widens by 8 pixels per frame until it reaches the screen width.
                    // prepareHint later restores hintWidth.
                    hintWidth += 8;
                    if (hintWidth >= Screen.width) {
                        frameCounter = 0;
                        state = 8;
                    }
                }
                break;
            }
            case 8: {
                if (frameCounter > 2 && this.prepareHint()) {
                    frameCounter = 0;
                    state = 10;
                }
                break;
            }
            case 10: {
                // Wraps back to 6 rather than 0, which keeps arrowIndex - i non-negative for every
                // hint character.
                if (++arrowIndex <= waveOffsets.length - 1) break;
                arrowIndex = 6;
                break;
            }
            case 0: {
                // Every tenth frame blinkOffset steps by 6 through 0, 6 and 12, then resets
                // together with the counter.
                if (frameCounter <= 0 || frameCounter % 10 != 0) break;
                blinkOffset += 6;
                if (blinkOffset < 18) break;
                blinkOffset = 0;
                frameCounter = 0;
            }
        }
        ++frameCounter;
        // Wrapping keeps the counter from growing without limit.
        if (frameCounter > 100000) {
            frameCounter = 0;
        }
    }

    public final void release() {
        textLines = null;
        currentText = null;
        hintText = null;
    }
}
