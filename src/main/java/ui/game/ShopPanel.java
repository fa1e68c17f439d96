/*
 * Runs an in-game shop: a grid of item cells with a cursor, a name bar, a paged
 * price-and-description panel, the player's gold and a purchase popup. Setup runs loadImages,
 * layout and loadItem in that order, either all at once through enter or one stage per isLoaded
 * call, because loadItem wraps text to the width that layout computes. update drives tick, which
 * both pages the description and throttles handleKey. handleKey moves selected, shows popups and
 * buys by checking PlayerProgress against GameScreen.table.panelTable, whose row 0 holds the slot
 * set on purchase and row 1 the price. Backing out hands control to the dialog and sets
 * GameScreen.state to 0.
 */
package ui.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.Game;
import abcd.GameConfig;
import dialog.Dialog;
import elements.PlayerProgress;
import tools.ImageClip;
import tools.KeyMapper;
import tools.Screen;
import tools.TextUtil;
import ui.BaseScreen;

/**
 * Cells are addressed as selected = row*10 + column. Only columns 0..2 of rows 0..2 are stocked.
 * stockIndex maps them to a dense index 0..8 for table.panelTable, labels and panelDescriptions.
 */
public final class ShopPanel extends BaseScreen {
    /**
     * Counts updates. handleKey ignores keys until it reaches 3 and then resets it, and update
     * flips description pages every 20 ticks.
     */
    public int       tick            = 0;
    /**
     * scrollX and scrollY offset the visible window of the grid and are used only when
     * Screen.width is 176: scrollX runs 0..4 and scrollY 0..1.
     */
    private int      scrollX         = 0;
    private int      scrollY         = 0;
    /**
     * Cursor position inside that 176-wide window, with cursorCol 0..5 and cursorRow 0..1.
     */
    private int      cursorCol       = 0;
    private int      cursorRow       = 0;
    public int       pageCount       = 1;
    public int       pageNo          = 0;
    public GameScreen model          = null;
    public Image[]   shopImgs        = null;
    public Vector    lines           = null;
    public String    priceLine       = null;
    /**
     * Stays in 0..29 because moveCursor wraps rows within 0..2 and columns within 0..9.
     */
    public int       selected        = 0;
    private int      btnY            = 0;
    private int      boxX            = 0;
    private int      borderY         = 0;
    private int      itemAreaX       = 0;
    private int      itemAreaY       = 0;
    private int      nameY           = 0;
    private int      descY           = 0;
    private int      descX           = 0;
    /**
     * Defaults that hold until layout sets them from the screen size; rows keeps 5 on heights
     * outside 204..240 and below 294.
     */
    private int      cols            = 10;
    private int      rows            = 5;
    private int      pageRows        = 0;
    private int      descW           = 0;
    private int      descH           = 0;
    private int      lineGap         = 0;
    /**
     * 0 means no popup, 1 asks for confirmation, 2 follows a price above gold, 3 follows an
     * already filled slot and 4 a completed purchase.
     */
    private int      popupPhase      = 0;
    /**
     * -1 marks an empty cell. Other entries are what itemIdAt returns and what isSlotFilled is
     * asked about.
     */
    private int[][]  catalog         = {
        { 10, 11, 12, -1, -1, -1, -1, -1, -1, -1 },
        { 16, 17, 18, -1, -1, -1, -1, -1, -1, -1 },
        { 22, 23, 80, -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }
    };

    public ShopPanel(Game host, GameScreen owner) {
        model = owner;
    }

    public final void enter() {
        loadImages();
        layout();
        loadItem(selected);
    }

    /**
     * Each call runs at most one setup stage and then advances step, so stages 1 to 3 run in order
     * on successive calls. Other steps only advance, and the call at step 7 returns true without
     * advancing.
     */
    public final boolean isLoaded() {
        switch (step) {
            case 1: loadImages();     break;
            case 2: layout();         break;
            case 3: loadItem(selected); break;
            case 7: return true;
        }
        step++;
        return false;
    }

    public final void update() {
        // Skips the first ticks after a key press, since handleKey resets tick; pageNo cycles 0,
        // 1, 2, 0 when pageCount is 3.
        if (tick > 5 && tick % 20 == 0) {
            pageNo = ++pageNo > pageCount - 1 ? 0 : pageNo;
        }
        // Keeps the counter small by restarting it after 100000.
        if (++tick > 100000) {
            tick = 0;
        }
    }

    public final void paint(Graphics g) {
        // Layers are painted back to front, and the popup box comes last so it covers the panel.
        g.setColor(GameConfig.palette[6]);
        g.fillRect(0, 0, Screen.width, Screen.height);
        drawGrid(g);
        drawCursor(g);
        drawOwnedMarks(g);
        drawBackdrop(g);
        drawBorderTiles(g);
        drawFrame(g);
        drawGold(g);
        drawPanels(g);
        drawDescription(g);

        switch (popupPhase) {
            case 1:
                TextUtil.drawMessageBox(g, "是否购买",
                        Screen.centerX, Screen.centerY,
                        0xD3B646, 0xFFFFAE, 0x000000, 0xFFFF00, 0x000000, 0x000000);
                break;
            case 2:
                TextUtil.drawMessageBox(g, "金额不足",
                        Screen.centerX, Screen.centerY,
                        0xD3B646, 0xFFFFAE, 0x000000, 0xFFFF00, 0x000000, 0x000000);
                break;
            case 3:
                TextUtil.drawMessageBox(g, "已经拥有该物品",
                        Screen.centerX, Screen.centerY,
                        0xD3B646, 0xFFFFAE, 0x000000, 0xFFFF00, 0x000000, 0x000000);
                break;
            case 4:
                TextUtil.drawMessageBox(g, "购买成功",
                        Screen.centerX, Screen.centerY,
                        0xD3B646, 0xFFFFAE, 0x000000, 0xFFFF00, 0x000000, 0x000000);
                break;
        }
    }

    public final void handleKey(int key) {
        int action = KeyMapper.mapKey(key);
        // Keys that arrive within 3 updates of the last accepted one are dropped.
        if (tick < 3) {
            return;
        }
        tick = 0;

        if (popupPhase == 0) {
            // Actions -1 to -4 move the cursor (up, down, left and right in moveCursor). -5 and -6
            // open the confirm popup on a stocked cell, and -7 closes the shop.
            switch (action) {
                case -1:
                case -2:
                case -3:
                case -4:
                    moveCursor(action);
                    break;

                case -6:
                case -5:
                    if (itemIdAt(selected) != -1) {
                        popupPhase = 1;
                    }
                    break;

                case -7:
                    // Resets state so the next visit starts at cell 0 without a popup, then lets
                    // the dialog carry on and returns before the reload below.
                    tick       = 0;
                    GameScreen.frame = 0;
                    selected   = 0;
                    popupPhase = 0;
                    model.playScene.dialog.needsPaint = true;
                    Dialog.shopClosed = true;
                    model.playScene.dialog.tick();
                    GameScreen.state = 0;
                    return;
            }

            // Reloads the description after a move onto a stocked cell, and also after -6 on one.
            // Moving onto an empty cell keeps the old lines, which drawDescription then skips.
            if (itemIdAt(selected) != -1 && action != -5 && action != -7) {
                pageNo = 0;
                loadItem(selected);
            }
            return;
        }

        if (popupPhase == 1) {
            // Order matters: an owned item gives phase 3 before gold is checked. With 100 gold and
            // a price of 80 the purchase goes through, leaving 20 gold and phase 4.
            if (action == -5 || action == -6) {
                if (PlayerProgress.isSlotFilled(itemIdAt(selected))) {
                    popupPhase = 3;
                } else if (PlayerProgress.gold < GameScreen.table.panelTable[1][stockIndex(selected)]) {
                    popupPhase = 2;
                } else if (!PlayerProgress.isSlotFilled(itemIdAt(selected))) {
                    PlayerProgress.setSlot(GameScreen.table.panelTable[0][stockIndex(selected)], 1);
                    PlayerProgress.gold -= GameScreen.table.panelTable[1][stockIndex(selected)];
                    popupPhase = 4;
                }
            } else if (action == -7) {
                // Only -7 cancels the confirm popup; other keys leave it open.
                popupPhase = 0;
            }
            return;
        }

        if ((popupPhase == 2 || popupPhase == 3 || popupPhase == 4)
                && (action == -7 || action == -5)) {
            popupPhase = 0;
        }
    }

    public final void onKeyReleased(int key) {}

    private final void moveCursor(int action) {
        // Left wraps within the 10-wide row at every width, e.g. 20 goes to 29.
        if (action == -3) {
            int rowIdx = selected / 10;
            // True only at column 0, where selected is exactly 10*rowIdx; jumping to the next
            // row's start makes the decrement land on column 9.
            if (selected <= 10 * rowIdx) {
                selected = 10 * (rowIdx + 1);
            }
            selected--;
            if (Screen.width == 176) {
                // On 176 the window is 6 columns wide. cursorCol + scrollX names the column (0..9),
                // and scrollX scrolls when the cursor hits a window edge.
                if (cursorCol == 0 && scrollX == 0) {
                    cursorCol = 5;
                    scrollX = 4;
                } else if (cursorCol == 0 && scrollX > 0) {
                    scrollX--;
                } else if (cursorCol > 0) {
                    cursorCol--;
                }
            }
        } else if (action == -4) {
            int rowIdx = selected / 10;
            // At column 9, e.g. 19, selected becomes 9 and the increment gives 10, the start of
            // the same row.
            if (selected >= 10 * (rowIdx + 1) - 1) {
                selected = 10 * rowIdx - 1;
            }
            selected++;
            if (Screen.width == 176) {
                // Mirrors the left case: column 9 (cursorCol 5, scrollX 4) wraps to column 0 with
                // the window reset.
                if (cursorCol == 5 && scrollX == 4) {
                    cursorCol = 0;
                    scrollX = 0;
                } else if (cursorCol == 5 && scrollX < 4) {
                    scrollX++;
                } else if (cursorCol < 5) {
                    cursorCol++;
                }
            }
        } else if (action == -1) {
            // Row 0 wraps to row 2, e.g. 2 goes to 22.
            selected = selected - 10 >= 0 ? selected - 10 : selected + 20;
            if (Screen.width == 176) {
                // On 176, cursorRow + scrollY names the row (0..2) within a 2-row window.
                if (cursorRow == 0 && scrollY == 0) {
                    cursorRow = 1;
                    scrollY = 1;
                } else if (cursorRow == 0 && scrollY > 0) {
                    scrollY--;
                } else if (cursorRow > 0) {
                    cursorRow--;
                }
            }
        } else if (action == -2) {
            // Row 2 wraps to row 0, e.g. 21 goes to 1.
            selected = selected + 10 < 30 ? selected + 10 : selected - 20;
            if (Screen.width == 176) {
                // Mirrors the up case: row 2 (cursorRow 1, scrollY 1) wraps to row 0.
                if (cursorRow == 1 && scrollY == 1) {
                    cursorRow = 0;
                    scrollY = 0;
                } else if (cursorRow == 1 && scrollY < 1) {
                    scrollY++;
                } else if (cursorRow < 1) {
                    cursorRow++;
                }
            }
        }
    }

    public final void onPointer(int mx, int my) {}

    private void drawBorderTiles(Graphics g) {
        // Frames the screen from tile sheet shopImgs[0]. Alternating 48- and 64-wide pieces run
        // along y 0 and btnY from x 16 to 240, and alternating 32- and 48-tall pieces run down x 0
        // and Screen.width-16 from y 16 to 256. Four 16x16 corners finish it.
        ImageClip.drawCell(g, shopImgs[0], 0, 2, 48, 16, 16,  0);
        ImageClip.drawCell(g, shopImgs[0], 0, 3, 64, 16, 64,  0);
        ImageClip.drawCell(g, shopImgs[0], 0, 2, 48, 16, 128, 0);
        ImageClip.drawCell(g, shopImgs[0], 0, 3, 64, 16, 176, 0);
        ImageClip.drawCell(g, shopImgs[0], 0, 2, 48, 16, 16,  btnY);
        ImageClip.drawCell(g, shopImgs[0], 0, 3, 64, 16, 64,  btnY);
        ImageClip.drawCell(g, shopImgs[0], 0, 2, 48, 16, 128, btnY);
        ImageClip.drawCell(g, shopImgs[0], 0, 3, 64, 16, 176, btnY);
        ImageClip.drawCell(g, shopImgs[0], 2, 0, 16, 32, 0,  16);
        ImageClip.drawCell(g, shopImgs[0], 3, 0, 16, 48, 0,  48);
        ImageClip.drawCell(g, shopImgs[0], 2, 0, 16, 32, 0,  96);
        ImageClip.drawCell(g, shopImgs[0], 3, 0, 16, 48, 0,  128);
        ImageClip.drawCell(g, shopImgs[0], 2, 0, 16, 32, 0,  176);
        ImageClip.drawCell(g, shopImgs[0], 3, 0, 16, 48, 0,  208);
        int sx = Screen.width - 16;
        ImageClip.drawCell(g, shopImgs[0], 2, 0, 16, 32, sx,  16);
        ImageClip.drawCell(g, shopImgs[0], 3, 0, 16, 48, sx,  48);
        ImageClip.drawCell(g, shopImgs[0], 2, 0, 16, 32, sx,  96);
        ImageClip.drawCell(g, shopImgs[0], 3, 0, 16, 48, sx,  128);
        ImageClip.drawCell(g, shopImgs[0], 2, 0, 16, 32, sx,  176);
        ImageClip.drawCell(g, shopImgs[0], 3, 0, 16, 48, sx,  208);
        ImageClip.drawCell(g, shopImgs[0], 0, 0, 16, 16, 0,   0);
        ImageClip.drawCell(g, shopImgs[0], 1, 0, 16, 16, sx,  0);
        ImageClip.drawCell(g, shopImgs[0], 0, 1, 16, 16, 0,   btnY);
        ImageClip.drawCell(g, shopImgs[0], 1, 1, 16, 16, sx,  btnY);
    }

    private final void drawGold(Graphics g) {
        // The icon box starts 67 px left of the gold figure; drawing the image 74 px above the
        // clip top shows its part from row 74 down.
        int barX    = Screen.width - 40;
        int arrowX  = barX - 42;
        g.setClip(arrowX - 25, borderY + (rows - 1) * 18 + 4, 23, 15);
        g.drawImage(shopImgs[5], arrowX - 25, borderY + (rows - 1) * 18 - 70, 20);
        g.setClip(0, 0, Screen.width, Screen.height);
        // Gold is drawn with digit images from model.hud, so model must still be set.
        TextUtil.drawNumber(g, model.hud.images[2], 6, 7, barX, borderY + rows * 18, PlayerProgress.gold);
    }

    private final void drawFrame(Graphics g) {
        g.setColor(GameConfig.palette[9]);
        g.fillRect(itemAreaX, itemAreaY, Screen.width - 96, 15);
        g.setColor(GameConfig.palette[7]);
        g.drawRect(itemAreaX, itemAreaY, Screen.width - 96, 15);
        g.setColor(GameConfig.palette[8]);
        g.drawRect(itemAreaX + 1, itemAreaY + 1, Screen.width - 96 - 2, 13);
        // Shows a 52x13 window of shopImgs[3], starting 39 px into the image, centred in the title
        // bar.
        g.setClip(Screen.centerX - 26, itemAreaY + 1, 52, 13);
        g.drawImage(shopImgs[3], Screen.centerX - 26 - 39, itemAreaY + 1, 20);
        g.setClip(0, 0, Screen.width, Screen.height);

        // With 2 rows the grid box is framed from boxX and is 2 px taller; otherwise it is framed
        // from descX.
        if (rows == 2) {
            g.setColor(GameConfig.palette[7]);
            g.drawRect(boxX, borderY, cols * 18 + 4, rows * 19 + 2);
            g.setColor(GameConfig.palette[8]);
            g.drawRect(boxX + 1, borderY + 1, cols * 18 + 2, rows * 19);
        } else {
            g.setColor(GameConfig.palette[7]);
            g.drawRect(descX, borderY, cols * 18 + 4, rows * 19);
            g.setColor(GameConfig.palette[8]);
            g.drawRect(descX + 1, borderY + 1, cols * 18 + 2, rows * 19 - 2);
        }
    }

    private final void drawPanels(Graphics g) {
        // Draws a name bar one font line plus 2 px tall, then the description panel whose size
        // layout derives from the space above btnY.
        g.setColor(GameConfig.palette[9]);
        g.fillRect(itemAreaX, nameY, Screen.width - 96, TextUtil.fontHeight + 2);
        g.setColor(GameConfig.palette[7]);
        g.drawRect(itemAreaX, nameY, Screen.width - 96, TextUtil.fontHeight + 2);
        g.setColor(GameConfig.palette[8]);
        g.drawRect(itemAreaX + 1, nameY + 1, Screen.width - 96 - 2, TextUtil.fontHeight);
        g.setColor(GameConfig.palette[9]);
        g.fillRect(descX, descY, descW, descH);
        g.setColor(GameConfig.palette[7]);
        g.drawRect(descX, descY, descW, descH);
        g.setColor(GameConfig.palette[8]);
        g.drawRect(descX + 1, descY + 1, descW - 2, descH - 2);
    }

    private final void drawBackdrop(Graphics g) {
        // On 176, grid cells and owned marks are shifted by scrollX/scrollY and can spill outside
        // the box, so this repaints the background around it. That is why paint calls this after
        // grid, cursor and owned marks, and before frame and panels.
        if (Screen.width == 176) {
            // On 176 with rows 2 and borderY 40, the box ends at y 40 + 38 + 2 = 80 and at x 32 +
            // 112 = 144; everything outside is refilled.
            int top    = borderY + rows * 19 + 2;
            int right  = boxX + cols * 18 + 4;
            g.setColor(GameConfig.palette[6]);
            g.fillRect(0, 0, Screen.width, borderY);
            g.fillRect(0, top, Screen.width, Screen.height - top);
            g.fillRect(0, 0, boxX, Screen.height);
            g.fillRect(right, 0, Screen.width - right, Screen.height);
        }
    }

    private final void drawCursor(Graphics g) {
        // Cells are 18 px square and start 2 px inside the box. On 240, selected 21 is column 1,
        // row 2, so the box is drawn at (cx+18, cy+36). Widths other than 176 and 240 draw no
        // cursor.
        int cx = boxX + 2;
        int cy = borderY + 2;
        g.setColor(0xFFFFFF);
        if (Screen.width == 176) {
            g.drawRect(cx + cursorCol * 18, cy + cursorRow * 18, 18, 18);
        } else if (Screen.width == 208) {
            if (Screen.height == 208) {
                return;
            }
        } else if (Screen.width == 240) {
            g.drawRect(cx + (selected % cols) * 18, cy + (selected / cols) * 18, 18, 18);
        }
    }

    private final void drawOwnedMarks(Graphics g) {
        // Dense index i sits at (i%3, i/3), matching stockIndex: i=4 marks cell 11.
        for (int i = 0; i < GameScreen.table.panelTable[0].length; i++) {
            if (PlayerProgress.isSlotFilled(GameScreen.table.panelTable[0][i])) {
                // On 176 the marks shift with the scroll window, like the grid cells.
                if (Screen.width == 176) {
                    g.drawImage(shopImgs[4],
                            boxX + 2 + (i % 3) * 18 - scrollX * 18,
                            borderY + 2 + (i / 3) * 18 - scrollY * 18, 20);
                } else {
                    g.drawImage(shopImgs[4],
                            boxX + 2 + (i % 3) * 18,
                            borderY + 2 + (i / 3) * 18, 20);
                }
            }
        }
    }

    private final void drawGrid(Graphics g) {
        g.setColor(GameConfig.palette[9]);
        // Background for the whole box; empty cells skip drawing and leave only this fill.
        g.fillRect(boxX, borderY, cols * 18 + 4, rows * 19 + 2);

        // rowIdx indexes the 4 rows of catalog, so inventoryCells must not exceed 40.
        for (int i = 0; i < GameConfig.inventoryCells; i++) {
            int rowIdx = i / 10;
            int colIdx = i % 10;

            // Cell 22 takes its icon from shopImgs[1]. The image sits 54 px above the clip, so
            // rows 54..71 of its first 18 columns show.
            if (i == 22) {
                g.setClip(boxX + 2 + colIdx * 18 - scrollX * 18,
                          borderY + 2 + rowIdx * 18 - scrollY * 18, 18, 18);
                g.drawImage(shopImgs[1],
                        boxX + 2 + 36 - scrollX * 18,
                        borderY + 2 - 18 - scrollY * 18, 20);
            } else if (catalog[rowIdx][colIdx] != -1) {
                // Other stocked cells draw shopImgs[2] at the box origin, so each shows the 18x18
                // region of that image under its own grid position; cell 11 shows the region
                // starting at (18,18).
                g.setClip(boxX + 2 + colIdx * 18 - scrollX * 18,
                          borderY + 2 + rowIdx * 18 - scrollY * 18, 18, 18);
                g.drawImage(shopImgs[2],
                        boxX + 2 - scrollX * 18,
                        borderY + 2 - scrollY * 18, 20);
            } else {
                continue;
            }
            g.setClip(0, 0, Screen.width, Screen.height);
        }
    }

    private final void drawDescription(Graphics g) {
        // Nothing is written for empty cells, so stale lines from an earlier item stay hidden.
        if (itemIdAt(selected) == -1) {
            return;
        }

        g.setColor(0xE2B964);
        g.setFont(TextUtil.font);

        // The label index follows stockIndex: 12 reads labels[5] and 21 reads labels[7].
        if (selected >= 0 && selected <= 2) {
            g.drawString(GameScreen.table.labels[selected], Screen.centerX, nameY + 2,
                    Graphics.HCENTER | Graphics.TOP);
        } else if (selected >= 10 && selected <= 12) {
            g.drawString(GameScreen.table.labels[selected - 7], Screen.centerX, nameY + 2,
                    Graphics.HCENTER | Graphics.TOP);
        } else if (selected >= 20 && selected <= 22) {
            g.drawString(GameScreen.table.labels[selected - 14], Screen.centerX, nameY + 2,
                    Graphics.HCENTER | Graphics.TOP);
        }

        int tx = descX + 4;
        int ty = descY + lineGap;
        if (lines != null) {
            g.setColor(0xE2B964);
            g.setClip(tx, ty, descW - 2, TextUtil.lineHeight * pageRows);
            for (int i = 0; i < lines.size(); i++) {
                g.drawString((String) lines.elementAt(i), tx,
                        ty + i * TextUtil.lineHeight - pageNo * TextUtil.lineHeight * pageRows,
                        Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, 0, Screen.width, Screen.height);
        }
    }

    private int itemIdAt(int idx) {
        // Only columns 0..2 of rows 0..2 are read from catalog; every other cell, and any value
        // outside 0..29, gives -1.
        if (idx >= 0 && idx <= 2) {
            return catalog[0][idx];
        }
        if (idx >= 10 && idx <= 12) {
            return catalog[1][idx - 10];
        }
        if (idx >= 20 && idx <= 22) {
            return catalog[2][idx - 20];
        }
        return -1;
    }

    /**
     * Maps 0..2 to 0..2, 10..12 to 3..5 and 20..22 to 6..8. Callers reach it only after itemIdAt
     * has found a stocked cell.
     */
    private static int stockIndex(int idx) {
        if (idx >= 0 && idx <= 2) {
            return idx;
        }
        if (idx >= 10 && idx <= 12) {
            return idx - 7;
        }
        if (idx >= 20 && idx <= 22) {
            return idx - 14;
        }
        return -1;
    }

    private final void layout() {
        // The description panel leaves 24 px on each side; on 240 the grid box shares that x.
        int panelW = Screen.width - 48;
        descX = (Screen.width - panelW) >> 1;
        boxX  = descX;

        int barW = Screen.width - 96;
        // On 176 and 208 the grid shows 6 columns from x 32, making it 6*18+4 = 112 px wide.
        if (Screen.width == 176 || Screen.width == 208) {
            cols = 6;
            boxX  = (Screen.width - (Screen.width - 64)) >> 1;
        } else if (Screen.width == 240) {
            cols = 10;
        }

        if (Screen.height >= 204 && Screen.height <= 240) {
            rows = 2;
        } else if (Screen.height >= 294) {
            rows = 4;
        }

        // Puts the bottom border row the hud image's height plus 4 px above the screen bottom, so
        // model.hud must be loaded first.
        btnY  = Screen.height - model.hud.images[0].getHeight() - 4;
        itemAreaX = (Screen.width - barW) >> 1;
        itemAreaY = 20;

        borderY = itemAreaY + 20;
        // On 240x320: rows is 4, borderY 40, and nameY 40 + 72 + 10 = 122.
        nameY   = borderY + rows * 18 + 10;
        descY   = nameY + 8 + TextUtil.fontHeight;
        descW   = panelW;
        // descH fills the space down to 4 px above btnY, and lineGap centres two text lines in it.
        descH   = btnY - descY - 4;
        lineGap = (descH - TextUtil.lineHeight * 2) >> 1;
        pageRows  = 2;
        // Resets paging and priceLine; loadItem recomputes them for the selected item.
        pageCount = 1;
        pageNo    = 0;
        priceLine = "";
    }

    private final void loadImages() {
        // Slots: 0 border tiles, 1 the cell 22 icon, 2 the other cell icons, 3 the title strip, 4
        // the owned mark, 5 the gold icon.
        shopImgs = new Image[6];
        shopImgs[0] = TextUtil.loadImage("/ui/22.png");
        shopImgs[1] = TextUtil.loadImage("/pro/pro_he16.png");
        shopImgs[2] = TextUtil.loadImage("/pro/wea_he16.png");
        shopImgs[3] = TextUtil.loadImage("/ui/5.png");
        shopImgs[4] = TextUtil.loadImage("/ui/cha.png");
        shopImgs[5] = TextUtil.loadImage("/ui/21.png");
    }

    private final void loadItem(int idx) {
        // Drops the old text before System.gc() so its memory can be reclaimed before the new
        // Vector is built.
        lines     = null;
        priceLine = null;
        System.gc();
        lines = new Vector();

        int i = idx;
        // Same mapping as stockIndex, but any other idx is used unmapped, so callers pass only
        // stocked cells.
        if (i >= 10 && i <= 12) {
            i -= 7;
        } else if (i >= 20 && i <= 22) {
            i -= 14;
        }

        // panelTable row 1 is the price; panelDescriptions shares the same dense index.
        priceLine = "价格：" + GameScreen.table.panelTable[1][i] + "金" + "   " + GameScreen.table.panelDescriptions[i];
        TextUtil.wrapText(lines, priceLine, descW - 8, 0);
        int totalLines = lines.size();
        // Ceiling of totalLines/pageRows with at least one page: 5 lines in 2-line pages give 3
        // pages, and 4 lines give 2.
        pageCount = totalLines <= pageRows ? 1 : totalLines % pageRows == 0
                ? totalLines / pageRows : totalLines / pageRows + 1;
    }

    public final void release() {
        // Nothing is released when GameView.hashMismatch19() returns true.
        if (GameView.hashMismatch19()) {
            return;
        }
        // Drops images, text and the model reference. drawGold and layout read model, so the panel
        // must not be painted or laid out after this.
        if (shopImgs != null) {
            for (int i = 0; i < shopImgs.length; i++) {
                if (shopImgs[i] != null) {
                    shopImgs[i] = null;
                }
            }
            shopImgs = null;
        }
        priceLine = null;
        lines     = null;
        model     = null;
        System.gc();
    }
}
