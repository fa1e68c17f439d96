/*
 * Shows the quest log as a framed panel with a four-row scrolling list of the 18 quests and a
 * detail view for the selected quest. layout() must run first, because it sets every position and
 * size, the item count and the progress counter that paint() and handleKey() rely on. handleKey()
 * switches between a list mode and a detail mode through the shared mode, cursor and page fields,
 * and it loads and wraps the quest's description when the detail view opens. paint() always draws
 * the frame and the header, where the header chooses between a title view and a list view; the
 * detail body is added only in detail mode.
 */
package elements;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameConfig;
import tools.GameTexts;
import tools.KeyMapper;
import tools.Screen;
import tools.TextUtil;
import ui.game.GameScreen;
import ui.game.GameView;

/**
 * Navigation and layout fields belong to each instance, while the quest states and the progress
 * counter are static and shared by all instances.
 */
public final class QuestPanel {
    // ── Quest definitions ──────────────────────────────────────────────────

    public final String[][] questTexts = {
        {"\u9001\u4fe1\u7ed9\u533b\u751f", "\u82ad\u8bfa\u4e9a\u7684\u5973\u513f\u8389\u8389\u4e9a\u5f97\u4e86\u975e\u5e38\u4e25\u91cd\u7684\u75c5\uff0c\u82ad\u8bfa\u4e9a\u9ebb\u70e6\u4e9a\u7279\u9c81\u627e\u5230\u6cd5\u96f7\u4e9a\u533b\u751f\uff0c\u5e76\u4e14\u628a\u4fe1\u4ea4\u7ed9\u4ed6\u3002\u6cd5\u96f7\u4e9a\u533b\u751f\u7684\u8bca\u7597\u6240\u5c31\u5728\u5979\u5bb6\u7684\u4e0a\u9762\u3002"},
        {"\u53d6\u5f97\u8bb8\u53ef", "\u6cd5\u96f7\u4e9a\u533b\u751f\u88ab\u56f0\u5728\u62c9\u65af\u6c40\u59ae\u5e9f\u5751\u4e86\uff0c\u8fdb\u5165\u5e9f\u5751\u9700\u8981\u6709\u957f\u8001\u7684\u8bb8\u53ef\uff0c\u6551\u4eba\u8981\u7d27\uff0c\u4e8b\u4e0d\u5b9c\u8fdf\uff0c\u627e\u5230\u957f\u8001\u53d6\u5f97\u8bb8\u53ef\u3002"},
        {"\u8425\u6551\u533b\u751f", "\u5f97\u5230\u4e86\u52a0\u5185\u5c14\u957f\u8001\u7684\u8bb8\u53ef\uff0c\u73b0\u5728\u53ef\u4ee5\u524d\u5f80\u62c9\u65af\u6c40\u59ae\u5e9f\u5751\u6551\u4eba\u4e86\uff0c\u51fa\u53d1\u4e4b\u524d\u6700\u597d\u88c5\u5907\u597d\u6b66\u5668\uff0c\u7136\u540e\u518d\u51fa\u53d1\u3002\uff08\u4efb\u52a1\u63a8\u8350\u7b49\u7ea74\u7ea7\uff09"},
        {"\u5f52\u8fd8\u4e66\u7c4d", "\u5728\u62c9\u65af\u6c40\u59ae\u5e9f\u5751\u91cc\u67095\u5ea7\u5723\u57df\uff0c\u5206\u522b\u4f9b\u5949\u7740\u516d\u4f4d\u795e\u5b98\uff0c\u542c\u8bf4\u628a6\u672c\u4f0a\u82cf\u4e4b\u4e66\u5f52\u8fd8\u56de\u53bb\uff0c\u4f1a\u5f97\u5230\u4e0d\u53ef\u601d\u8bae\u7684\u529b\u91cf\uff0c\u4e5f\u8bb8\u80fd\u89e3\u91ca\u4e3a\u4ec0\u4e48\u6765\u5230\u8fd9\u513f\u7684\u4e00\u5207\uff0c\u628a\u4e66\u5f52\u8fd8\u56de\u53bb\u5427\u3002"},
        {"\u5bfb\u627e\u94c1\u77ff", "\u56e0\u4e3a\u6076\u9b54\u7684\u539f\u56e0\uff0c\u6ca1\u6709\u4eba\u6562\u53bb\u62c9\u65af\u6c40\u59ae\u5e9f\u5751\u91c7\u77ff\u4e86\uff0c\u9053\u5177\u5e97\u8001\u677f\u6770\u591a\u5f97\u77e5\u4e9a\u7279\u9c81\u8981\u53bb\u5e9f\u5751\u7684\u6d88\u606f\uff0c\u5e0c\u671b\u4ed6\u80fd\u5e26\u56de\u4e00\u4e9b\u94c1\u77ff\u77f3\uff0c\u4ed6\u4f1a\u7ed9\u4e88\u4e30\u539a\u7684\u5956\u52b1\u3002"},
        {"\u7f8e\u5473\u7684\u82f9\u679c", "\u53ef\u7231\u7684\u8389\u8389\u4e9a\u9001\u7ed9\u4e86\u4e9a\u7279\u9c81\u4e00\u4e2a\u751c\u7f8e\u7684\u82f9\u679c\uff0c\u771f\u662f\u4e0d\u820d\u5f97\u5403\u5462\uff0c\u5148\u7559\u7740\u5427\u3002"},
        {"\u5bfb\u627e\u9e64\u5634\u9504", "\u627e\u5230\u6cd5\u96f7\u4e9a\u533b\u751f\u4e86\uff0c\u4f46\u662f\u5c71\u5d29\u628a\u8def\u5c01\u4e86\u8d77\u6765\uff0c\u9700\u8981\u627e\u5230\u4e00\u628a\u9e64\u5634\u9504\u628a\u77f3\u5934\u79fb\u5f00\uff0c\u77ff\u6d1e\u91cc\u5e94\u8be5\u8fd8\u6709\u80fd\u4f7f\u7528\u7684\u9e64\u5634\u9504\u5427\uff0c\u53bb\u627e\u627e\u770b\u3002"},
        {"\u5bfb\u627e\u836f\u6750", "\u6cd5\u96f7\u4e9a\u533b\u751f\u770b\u5230\u4fe1\u4ee5\u540e\u975e\u5e38\u7126\u6025\uff0c\u4e0d\u8fc7\u5c71\u5d29\u4e2d\u4ed6\u53d7\u4e86\u4f24\u4e0d\u80fd\u53bb\u5bfb\u627e\u841d\u59b2\u7684\u679c\u5b9e\u548c\u585e\u5c14\u897f\u8fbe\u4e4b\u82b1\uff0c\u6240\u4ee5\u4ed6\u9ebb\u70e6\u4e9a\u7279\u9c81\u5e2e\u5fd9\u5bfb\u627e\u3002\u841d\u59b2\u7684\u679c\u5b9e\u4ee5\u524d\u662f\u5728\u5c71\u9876\u7684\u5e9f\u589f\u9644\u8fd1\u624d\u80fd\u627e\u5230\u3002\u81f3\u4e8e\u585e\u5c14\u897f\u8fbe\u4e4b\u82b1\u53ea\u5f00\u5728\u6ca1\u6709\u9633\u5149\u7684\u5730\u65b9\u3002\u6d1e\u7a74\u7684\u6df1\u5904\u597d\u8c61\u5c31\u6709\u3002"},
        {"\u9001\u836f", "\u597d\u4e0d\u5bb9\u6613\u627e\u5230\u4e86\u841d\u59b2\u7684\u679c\u5b9e\u548c\u585e\u5c14\u897f\u8fbe\u4e4b\u82b1\uff0c\u836f\u5df2\u7ecf\u505a\u6210\u4e86\uff0c\u53ef\u4ee5\u9001\u53bb\u7ed9\u82ad\u8bfa\u4e9a\u4e86\uff0c\u6551\u4eba\u7684\u611f\u89c9\u771f\u597d\u3002"},
        {"\u5bfb\u627e\u65b0\u7ebf\u7d22", "\u5c71\u5d29\u7684\u5173\u7cfb\u6709\u4e00\u5904\u5723\u57df\u65e0\u6cd5\u8fdb\u5165\u4e86\uff0c\u5728\u6751\u4e2d\u8be2\u95ee\u4e00\u4e0b\u6751\u6c11\u770b\u770b\uff0c\u6709\u6ca1\u6709\u5176\u4ed6\u7ebf\u7d22\u3002"},
        {"\u90aa\u6076\u4e4b\u94c3", "\u5728\u6d1e\u4e2d\u5b58\u653e\u7740\u5b9d\u7269\u90aa\u6076\u4e4b\u94c3\u94db\uff0c\u627e\u627e\u770b\u80fd\u4e0d\u80fd\u627e\u5230\u3002"},
        {"\u5f15\u5bfc\u7684\u5377\u8f74", "\u5168\u90e8\u628a\u4e66\u5f52\u8fd8\u56de\u53bb\uff0c\u5f97\u5230\u4e86<\u5f15\u5bfc\u7684\u5377\u8f74>\uff0c\u628a\u4ed6\u5e26\u5230\u4f4d\u4e8e\u7a46\u591a\u5229\u4e9a\u5e9f\u589f\u7684\u5973\u795e\u50cf\u90a3\u91cc\u770b\u770b\u4f1a\u53d1\u751f\u4ec0\u4e48\u3002"},
        {"\u524d\u5f80\u96ea\u5c71", "\u88ab\u5c01\u5370\u7684\u95e8\u6253\u5f00\u4e86\uff0c\u5973\u795e\u8bf7\u6c42\u4e9a\u7279\u9c81\u7a7f\u8fc7\u96ea\u5c71\uff0c\u524d\u5f80\u8428\u5c14\u95e8\u795e\u6bbf\uff0c\u52c7\u58eb\u7684\u8def\u9014\u53c8\u8981\u5f00\u59cb\u4e86\uff0c\u4e8b\u4e0d\u5b9c\u8fdf\u51fa\u53d1\u5427\u3002\uff08\u4efb\u52a1\u63a8\u8350\u7b49\u7ea716\u7ea7\uff09"},
        {"\u51b0\u6676\u4e4b\u7389", "\u51b0\u58c1\u4e0a\u6ee1\u5929\u98de\u96ea\uff0c\u5bd2\u51b7\u65e0\u6bd4\uff0c\u9700\u8981\u627e\u5230\u51b0\u6676\u4e4b\u7389\u624d\u80fd\u62b5\u5fa1\uff0c\u627e\u5230\u51b0\u6676\u4e4b\u7389\uff0c\u5e76\u628a\u5b83\u5e26\u56de\u6765\u5427\u3002"},
        {"\u5f97\u5230\u77f3\u9774", "\u51b0\u58c1\u4e0a\u5947\u6ed1\u65e0\u6bd4\uff0c\u5e78\u597d\u9047\u5230\u597d\u5fc3\u4eba\u9001\u4e86\u4e00\u53cc\u77f3\u9774\uff0c\u8fd9\u6837\u5c31\u53ef\u4ee5\u5728\u51b0\u4e0a\u884c\u8d70\u4e86\u3002"},
        {"\u5bfb\u627e\u5973\u795e", "\u73b0\u5728\u5e94\u8be5\u53bb\u5bfb\u627e\u5973\u795e\u50cf\u4e86\uff0c\u627e\u5230\u4e4b\u540e\u5c31\u4f1a\u6709\u65b0\u7684\u7ebf\u7d22\u4e86\u3002"},
        {"\u5e7b\u5f71\u4e4b\u955c", "\u5973\u795e\u7684\u6307\u5f15\u544a\u8bc9\u4e9a\u7279\u9c81\u8981\u627e\u5230\u5e7b\u5f71\u4e4b\u955c\u624d\u80fd\u770b\u5230\u771f\u6b63\u7684\u95e8\uff0c\u60f3\u7ee7\u7eed\u524d\u8fdb\u5c31\u5fc5\u987b\u5148\u627e\u5230\u8fd9\u955c\u5b50\uff0c\u53bb\u5bfb\u627e\u955c\u5b50\u5427\uff0c\u5e76\u628a\u5b83\u5e26\u56de\u6765\u3002"},
        {"\u6700\u540e\u6311\u6218", "\u627e\u5230\u771f\u6b63\u7684\u95e8\u53bb\u6311\u6218\u6700\u540e\u7684\u52b2\u654c\u63d0\u963f\u9c81\u739b\u65af\u3002\u524d\u8fdb\u5427\u52c7\u58eb\uff01"}
    };

    // ── State ──────────────────────────────────────────────────────────────

    public int selectedIndex = 0;
    /**
     * Number of quests whose state is nonzero, recomputed by countCompleted(); the header shows it
     * as this count over questStates.length.
     */
    public static int completedCount = 0;
    /**
     * One state per quest, indexed like questTexts: 0 not yet known, 1 active, 2 completed. Its
     * length of 18 is the total shown in the header counter; any other state value draws no name
     * in the list.
     */
    public static int[] questStates = new int[18];
    /**
     * True while the detail view is showing; drawHeader() and drawDetail() check it to decide what
     * to draw.
     */
    public boolean panelOpen = false;
    /**
     * Number of text pages in the loaded description; it is reset to 1 whenever the detail view
     * closes.
     */
    public int pageCount = 1;

    // ── Layout ─────────────────────────────────────────────────────────────

    private int panelHeight = 0;
    /**
     * Height in pixels of one list row; only layout() sets it, and only for the two supported
     * screen-height ranges, so other heights keep the previous value.
     */
    private int rowHeight = 0;
    private int listX = 17;
    private int listY = 0;
    private int margin = 0;
    private int panelY = 0;
    private int visibleRows = 4;
    /**
     * Width reserved for a two-digit row number, so quest names line up after the numbers 1 to 18.
     */
    private int numberWidth = TextUtil.stringWidth("88");
    private int textWidth = 0;
    private int textOffsetY = 0;

    // ── Rendering ──────────────────────────────────────────────────────────

    private int cursorRow = 0;
    /**
     * Index of the first quest shown in the list. During list navigation, selectedIndex always
     * equals scrollOffset + cursorRow, and scrollOffset stays between 0 and itemCount - 4.
     */
    private int scrollOffset = 0;
    /**
     * Set to questTexts.length by layout() and 0 until then, so navigating before layout() would
     * produce negative indices.
     */
    private int itemCount = 0;
    private Vector wrappedLines = null;
    /**
     * Lines of description per detail page, derived in layout() from the height of the list area.
     */
    private int linesPerPage = 2;
    private int pageIndex = 0;
    /**
     * 0 is the list mode and 1 the detail mode; handleKey() switches it and paint() checks it.
     */
    private int mode = 0;
    /**
     * Image drawn over completed quests in the detail title view; layout() loads it and release()
     * drops it.
     */
    private Image stampImage = null;

    // ── Lifecycle ──────────────────────────────────────────────────────────

    public QuestPanel(GameScreen gs) {
    }

    /**
     * The frame is filled first so that the header, list and detail text are drawn on top of it.
     */
    public final void paint(Graphics g) {
        drawFrame(g);
        drawHeader(g);
        if (mode == 1) {
            drawDetail(g);
        }
    }

    public final void handleKey(int key) {
        // While GameView.hashMismatch7() is true, every key is ignored.
        if (GameView.hashMismatch7()) return;
        // The mapped codes come in pairs, so two different keys perform each action.
        switch (KeyMapper.mapKey(key)) {
        case -3: // Previous quest
        case -1:
            if (mode == 0) {
                // Selection wraps around, so moving up from quest 0 goes to the last quest.
                if (--selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }
                // Wrap from the top: with 18 quests the view jumps to cursorRow 3 and scrollOffset
                // 14, which keeps the cursor on quest 17. The hardcoded 3 is visibleRows - 1.
                if (cursorRow == 0 && scrollOffset == 0) {
                    cursorRow = 3;
                    scrollOffset = itemCount - 1 - 3;
                } else if (cursorRow > 0) {
                    cursorRow--;
                } else if (cursorRow == 0 && scrollOffset > 0) {
                    scrollOffset--;
                }
            }
            break;
        case -4: // Next quest
        case -2:
            if (mode == 0) {
                if (++selectedIndex > itemCount - 1) {
                    selectedIndex = 0;
                }
                // Wrap from the bottom: at cursorRow 3 with scrollOffset 14 (quest 17), both reset
                // to 0 so quest 0 appears on the first row.
                if (cursorRow == 3 && scrollOffset == itemCount - 1 - 3) {
                    cursorRow = 0;
                    scrollOffset = 0;
                } else if (cursorRow == 3 && scrollOffset < itemCount - 1 - 3) {
                    scrollOffset++;
                } else if (cursorRow < 3) {
                    cursorRow++;
                }
            }
            break;
        case -5: // Select
        case -6: // Select (alternate)
            if (mode == 0) {
                // The description is wrapped before mode becomes 1, so drawDetail() finds
                // wrappedLines and pageCount already prepared.
                loadText();
                panelOpen = true;
                mode = 1;
            } else if (mode == 1) {
                // For a known quest, Select pages through the text cyclically; with 3 pages the
                // order is 0, 1, 2, 0. An unknown quest has only a fixed message, so Select closes
                // the detail view instead.
                if (questStates[selectedIndex] != 0) {
                    if (++pageIndex > pageCount - 1) {
                        pageIndex = 0;
                    }
                } else {
                    panelOpen = false;
                    mode = 0;
                    pageIndex = 0;
                    pageCount = 1;
                }
            }
            break;
        case -7: // Back
            // Back from the list drops the wrapped text and sets GameView.screenState to 8; Back
            // from the detail view returns to the list and resets paging.
            if (mode == 0) {
                panelOpen = false;
                wrappedLines = null;
                GameView.screenState = 8;
            } else if (mode == 1) {
                panelOpen = false;
                mode = 0;
                pageIndex = 0;
                pageCount = 1;
            }
            break;
        }
    }

    /** Draw the panel frame */
    private void drawFrame(Graphics g) {
        // Three nested fills inset by 0, 2 and 5 pixels build a layered border. An outline at
        // inset 6 and a two-pixel bar under the header line then separate the title from the body.
        g.setColor(0);
        g.fillRect(margin, panelY, Screen.width - margin * 2, panelHeight + 10);
        g.setColor(10322788);
        g.fillRect(margin + 2, panelY + 2, Screen.width - (margin + 2) * 2, panelHeight + 6);
        g.setColor(0);
        g.fillRect(margin + 5, panelY + 5, Screen.width - (margin + 5) * 2, panelHeight);
        g.setColor(13808002);
        g.drawRect(margin + 6, panelY + 6, Screen.width - (margin + 5) * 2 - 3, panelHeight - 3);
        g.setColor(13808002);
        g.fillRect(margin + 8, panelY + 10 + TextUtil.lineHeight,
                Screen.width - (margin + 5) * 2 - 6, 2);
    }

    /** Draw the scrollable quest list */
    private void drawList(Graphics g) {
        // The cursor row is highlighted first so the numbers and names are drawn over the
        // highlight.
        g.setColor(1986327);
        g.fillRect(listX, listY + cursorRow * rowHeight,
                Screen.width - (margin + 5) * 2 - 5, rowHeight);

        // Draws exactly visibleRows rows starting at scrollOffset; with 18 quests and scrollOffset
        // at most 14, index i stays within questStates.
        for (int i = scrollOffset; i < visibleRows + scrollOffset; i++) {
            g.setColor(13808002);
            // Anchor 20 is TOP|LEFT, so each row's text is placed by its top-left corner, shifted
            // down by textOffsetY to sit centered in the row.
            g.drawString("" + (i + 1), listX + 2,
                    listY + textOffsetY + (i - scrollOffset) * rowHeight, 20);

            // Unknown quests hide their name behind a placeholder, and completed quests use a
            // different color from active ones.
            switch (questStates[i]) {
            case 0: // Unknown
                g.setColor(13808002);
                g.drawString("???", listX + numberWidth + 4,
                        listY + textOffsetY + (i - scrollOffset) * rowHeight, 20);
                break;
            case 1: // Active
                g.setColor(13808002);
                g.drawString(questTexts[i][0], listX + numberWidth + 4,
                        listY + textOffsetY + (i - scrollOffset) * rowHeight, 20);
                break;
            case 2: // Completed
                g.setColor(7566195);
                g.drawString(questTexts[i][0], listX + numberWidth + 4,
                        listY + textOffsetY + (i - scrollOffset) * rowHeight, 20);
                break;
            }
        }
    }

    /** Draw header with progress */
    private void drawHeader(Graphics g) {
        if (GameView.hashMismatch7()) return;

        // With the detail view open on a known quest, the header shows that quest's name instead
        // of the counter; in every other case the list and the counter are drawn.
        if (panelOpen) {
            g.setColor(-1);
            g.setFont(TextUtil.font);

            if (questStates[selectedIndex] != 0) {
                g.setColor(14739738);
                // Anchor 17 is TOP|HCENTER, which centers the title on Screen.centerX.
                g.drawString(questTexts[selectedIndex][0], Screen.centerX, panelY + 8, 17);

                // Anchor 40 (BOTTOM|RIGHT) pins the stamp to the bottom-right corner of the inner
                // outline drawn by drawFrame().
                if (questStates[selectedIndex] == 2 && stampImage != null) {
                    g.drawImage(stampImage,
                            margin + 6 + (Screen.width - (margin + 5) * 2 - 3),
                            panelY + 6 + panelHeight - 3, 40);
                }
            } else {
                // When the detail view is open on an unknown quest, the list stays visible and
                // drawDetail() overlays a message box on it.
                drawList(g);
                g.setColor(14739738);
                // Counts below 10 get a leading zero so the counter always shows two digits; a
                // count of 7 gives " 07/18".
                if (completedCount < 10) {
                    g.drawString(GameTexts.menuItems[0] + " 0" + completedCount + "/" + questStates.length,
                            Screen.centerX, panelY + 8, 17);
                } else {
                    g.drawString(GameTexts.menuItems[0] + " " + completedCount + "/" + questStates.length,
                            Screen.centerX, panelY + 8, 17);
                }
            }
        } else {
            drawList(g);
            g.setColor(14739738);
            g.setFont(TextUtil.font);
            if (completedCount < 10) {
                g.drawString(GameTexts.menuItems[0] + " 0" + completedCount + "/" + questStates.length,
                        Screen.centerX, panelY + 8, 17);
            } else {
                g.drawString(GameTexts.menuItems[0] + " " + completedCount + "/" + questStates.length,
                        Screen.centerX, panelY + 8, 17);
            }
        }
    }

    /** Draw quest detail text */
    private void drawDetail(Graphics g) {
        if (!panelOpen) return;

        // An unknown quest shows a fixed message box one row below the top of the list, while
        // known quests show the current page of their wrapped description.
        switch (questStates[selectedIndex]) {
        case 0:
            TextUtil.drawMessageBox(g, "\u5c1a\u672a\u63a5\u53d7", Screen.centerX,
                    listY + textOffsetY + rowHeight,
                    10322788, 13808002, 0, -1, 0, 0);
            break;
        case 1:
        case 2:
            if (wrappedLines != null) {
                TextUtil.drawTextPage(g, wrappedLines, listX + 5, listY,
                        textWidth, linesPerPage, pageIndex, 0);
            }
            break;
        }
    }

    /** Load quest text and wrap it for display */
    private void loadText() {
        // The previous wrap is dropped and garbage collection is requested before the new Vector
        // is built.
        wrappedLines = null;
        System.gc();
        wrappedLines = new Vector();
        // Wraps the description column to textWidth minus 4 pixels; pageCount is then derived from
        // the line count and linesPerPage.
        TextUtil.wrapText(wrappedLines, questTexts[selectedIndex][1], textWidth - 4, 0);
        pageCount = TextUtil.countPages(wrappedLines.size(), linesPerPage);
    }

    /** Release resources */
    public final void release() {
        // Clearing these references lets the wrapped text and the stamp image be collected;
        // layout() must run again before the stamp can reappear.
        wrappedLines = null;
        stampImage = null;
        System.gc();
    }

    /** Count quests whose state is no longer unknown */
    public static final void countCompleted() {
        // Any nonzero state counts, so active quests add to the total as well as completed ones;
        // the cap keeps the value no larger than the number of quests.
        completedCount = 0;
        for (int i = 0; i < questStates.length; i++) {
            if (questStates[i] != 0) {
                completedCount++;
                if (completedCount > questStates.length) {
                    completedCount = questStates.length;
                }
            }
        }
    }

    /** Calculate layout */
    public final void layout() {
        // While GameView.hashMismatch11() is true, layout is skipped and all layout fields keep
        // their previous values.
        if (GameView.hashMismatch11()) return;

        visibleRows = 4;
        // Screens 300 pixels or taller get 40-pixel rows, and heights from 204 to 240 get 25-pixel
        // rows. With 25-pixel rows and a 16-pixel line height, panelHeight = 25*4 + 16 + 10 = 126.
        if (Screen.height >= 300) {
            rowHeight = 40;
            panelHeight = rowHeight * visibleRows + TextUtil.lineHeight + 10;
        } else if (Screen.height >= 204 && Screen.height <= 240) {
            rowHeight = 25;
            panelHeight = rowHeight * visibleRows + TextUtil.lineHeight + 10;
        }
        margin = 10;
        // The shift applies to the whole difference, which centers the panel within
        // GameConfig.limit; with limit 320 and panelHeight 126, panelY = (320 - 126 - 12) >> 1 =
        // 91.
        panelY = GameConfig.limit - panelHeight - 12 >> 1;
        listX = margin + 7;
        // Starts the list just below the two-pixel separator bar that drawFrame() places at panelY
        // + 10 + lineHeight.
        listY = panelY + 13 + TextUtil.lineHeight;
        itemCount = questTexts.length;
        // Centers text vertically in a row, for example (25 - 16) >> 1 = 4; the clamp keeps the
        // offset at 0 when the line height exceeds the row height.
        textOffsetY = rowHeight - TextUtil.lineHeight >> 1;
        if (textOffsetY < 0) textOffsetY = 0;
        // Uses integer division, so four 25-pixel rows with a 16-pixel line height give 100 / 16 =
        // 6 lines per detail page.
        linesPerPage = rowHeight * visibleRows / TextUtil.lineHeight;
        // Usable text width inside the inner border, after removing the highlight inset and the
        // row-number column.
        textWidth = Screen.width - (margin + 5) * 2 - 5 - numberWidth;
        stampImage = TextUtil.loadImage("/ui/chuo.png");
        // Refreshes the header counter from the current questStates.
        countCompleted();
    }
}
