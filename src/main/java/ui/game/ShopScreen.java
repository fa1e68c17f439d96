/*
 * Runs an in-game shop: a two-row grid of up to 20 item cells, a name box, a paged description
 * area and a purchase dialog, all drawn with MIDP Graphics. Loading runs loadImages, then layout,
 * then showItem, either one step per isLoaded call or all at once through enter. selectedIndex is
 * the shared state: handleKey and moveCursor change it, showItem rewraps its text, and paint reads
 * it together with GameScreen.table (ids in row 0, prices in row 1) and PlayerProgress for
 * ownership and gold. update pages the description on a frame timer that handleKey resets, and
 * dialogState decides whether keys browse the grid or answer the purchase dialog.
 */
package ui.game;

import abcd.Game;
import abcd.GameConfig;
import elements.PlayerProgress;
import tools.ImageClip;
import tools.KeyMapper;
import tools.Screen;
import tools.TextUtil;
import ui.BaseScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends BaseScreen {

    /**
     * Counts update ticks. It drives the description page rotation and the two-tick key guard in
     * handleKey, and each accepted key sets it back to 0.
     */
    public int frameCounter = 0;
    /**
     * Used only at width 176, where part of the row is hidden: scrollCells is how many 18 px cells
     * the row is shifted left, and cursorCol is the visible column of the cursor.
     */
    private int scrollCells = 0;
    private int cursorCol = 0;

    private int cursorOffset = 0;

    /**
     * Number of description pages, at least 1. updatePageCount sets it, and update wraps pageIndex
     * back to 0 once it passes pageCount - 1.
     */
    public int pageCount = 1;

    public int pageIndex = 0;

    public GameScreen gameState = null;

    /**
     * Six images set by loadImages: frame tiles, a HUD sheet shared with gameState, number digits,
     * strip icons, the icon strip for cells 0 to 4, and the owned mark.
     */
    public Image[] images = null;

    public Vector descLines = null;

    /**
     * Holds the whole string that showItem wraps (price label, price and description), not just
     * the price.
     */
    public String priceText = null;

    /**
     * Grid index from 0 to 19. Row is selectedIndex / 10 and column is selectedIndex % 10, so
     * index 13 is row 1, column 3.
     */
    public int selectedIndex = 0;

    private int buttonRowY = 0;

    private int barX = 0;

    private int barY = 0;

    private int descX = 0;

    private int gridX = 0;

    private int gridY = 0;

    private int nameY = 0;

    private int descY = 0;

    private int columns = 10;

    private int rows = 5;

    private int linesPerPage = 0;

    private int descW = 0;

    private int descH = 0;

    private int textOffsetY = 0;

    /**
     * 0 means browsing. 1 asks for confirmation, 2 is set when gold is below the price, 3 when the
     * slot is already filled, 4 after a purchase, and 5 when a stat item has reached 99. paint
     * draws a message for states 1 to 5.
     */
    private int dialogState = 0;
    /**
     * One entry per grid index. -1 marks a cell with no item, and slotId reads only indexes 0 to 5
     * and 10 to 14.
     */
    public final int[] slotIds = {34, 35, 36, 37, 38, 79, -1, -1, -1, -1, 83, 40, 41, 42, 43, -1, -1, -1, -1, -1};

    public ShopScreen(Game game, GameScreen gameState) {
        this.gameState = gameState;
    }

    /**
     * Does one loading step per call and returns true only once step reaches 7. Steps 0, 4, 5 and
     * 6 only advance the counter. layout must run before showItem because showItem wraps text to
     * descW - 8, and descW is 0 until layout sets it.
     */
    public final boolean isLoaded() {
        switch (step) {
            case 1:
                loadImages();
                break;
            case 2:
                layout();
                break;
            case 3:
                showItem(selectedIndex);
                break;
            case 7:
                return true;
            default:
                break;
        }
        step++;
        return false;
    }

    /**
     * Runs the same three steps as isLoaded in one call. The order matters for the same reason.
     */
    public final void enter() {
        loadImages();
        layout();
        showItem(selectedIndex);
    }

    public final void update() {
        // After the first five ticks, pageIndex moves on every 20 ticks. With pageCount 3 it goes
        // 0, 1, 2, 0 at ticks 20, 40 and 60. Because a key press resets frameCounter, the page
        // holds for 20 ticks after any input.
        if (frameCounter > 5 && frameCounter % 20 == 0) {
            pageIndex = ++ShopScreen.this.pageIndex > ShopScreen.this.pageCount - 1 ? 0 : ShopScreen.this.pageIndex;
        }
        if (++frameCounter > 100000) {
            frameCounter = 0;
        }
    }

    /**
     * Layers are drawn back to front. At width 176, drawBorders repaints the background outside
     * the grid rectangle, so it has to come after drawSlots and drawCursor to hide cells that have
     * scrolled out of view. The dialog box is drawn last, on top of everything else.
     */
    public final void paint(Graphics graphics) {
        if (GameView.hashMismatch7()) return;
        graphics.setColor(GameConfig.palette[6]);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        drawSlots(graphics);
        drawCursor(graphics);
        drawBorders(graphics);
        drawBorderTiles(graphics);
        drawGrid(graphics);
        drawOwnedMarks(graphics);
        drawNameBox(graphics);
        drawDescription(graphics);

        String str;
        // Any dialogState outside 1 to 5 returns here, so no message box is drawn.
        switch (dialogState) {
            case 1:
                str = "\u662f\u5426\u8d2d\u4e70";
                break;
            case 2:
                str = "\u91d1\u989d\u4e0d\u8db3";
                break;
            case 3:
                str = "\u5df2\u7ecf\u62e5\u6709\u8be5\u7269\u54c1";
                break;
            case 4:
                str = "\u8d2d\u4e70\u6210\u529f";
                break;
            case 5:
                str = "\u8d85\u8fc7\u8d2d\u4e70\u6b21\u6570";
                break;
            default:
                return;
        }
        TextUtil.drawMessageBox(graphics, str, Screen.centerX, Screen.centerY, 13874758, 16777134, 0, 16776960, 0, 0);
    }

    public final void handleKey(int keyMask) {
        // Keys arriving within two update ticks of the previous accepted key are dropped.
        int key = KeyMapper.mapKey(keyMask);
        if (frameCounter < 2)
            return;
        frameCounter = 0;

        if (this.dialogState == 0) {
            switch (key) {
                // -7 leaves browsing. It resets the selection and dialog and sets GameScreen.state
                // and GameScreen.frame to 0, then returns before the description refresh below.
                case -7:
                    frameCounter = 0;
                    GameScreen.frame = 0;
                    selectedIndex = 0;
                    dialogState = 0;
                    GameScreen.state = 0;
                    return;
                case -5:
                case -6:
                    if (slotId(selectedIndex) != -1)
                        dialogState = 1;
                    break;
                case -4:
                case -3:
                case -2:
                case -1:
                    moveCursor(key);
                    break;
            }
            // Any key except -5 and -7 (so -6 and unmapped keys too) rewraps the selected item's
            // description from page 0, but only when that cell has a slot id.
            if (slotId(selectedIndex) != -1) {
                if (key != -5 && key != -7) {
                    pageIndex = 0;
                    this.showItem(selectedIndex);
                }
            }
            return;
        }
        if (dialogState == 1) {
            if (key == -5 || key == -6) {

                // Indexes 11 to 14 map onto PlayerProgress.statBonus[0..3]. Once a bonus reaches
                // 99, confirming shows state 5 and purchase is not called.
                if (selectedIndex >= 11 && selectedIndex <= 14) {
                    if (PlayerProgress.statBonus[selectedIndex - 11] < 99) {
                        purchase();
                    } else {
                        dialogState = 5;
                    }
                } else {
                    purchase();
                }
            } else if (key == -7) {
                dialogState = 0;
            }
        } else if (((dialogState == 2) || (dialogState == 3) || (dialogState == 4) ||
                (dialogState == 5))) {
            if (key == -7 || key == -5) {
                dialogState = 0;
            }
        }
    }

    /**
     * Checks run in order: already owned (state 3), then gold below the price in table[1] (state
     * 2), then the grant. Ownership is checked on the slotIds id, but setSlot receives the
     * table[0] id. Indexes 5 and 10 are granted with quantity 5 and all others with 1. For
     * example, 300 gold and a price of 120 leaves 180 gold and state 4.
     */
    private void purchase() {
        if (PlayerProgress.isSlotFilled(slotId(selectedIndex))) {
            dialogState = 3;
        } else if (PlayerProgress.gold < GameScreen.table.table[1][selectedIndex]) {
            dialogState = 2;
        } else {
            if (PlayerProgress.isSlotFilled(slotId(selectedIndex)))
                return;
            if (selectedIndex == 5 || selectedIndex == 10) {
                PlayerProgress.setSlot(GameScreen.table.table[0][selectedIndex], 5);
            } else {
                PlayerProgress.setSlot(GameScreen.table.table[0][selectedIndex], 1);
            }

            PlayerProgress.gold -= GameScreen.table.table[1][selectedIndex];
            dialogState = 4;
        }
    }

    public final void onPointer(int x, int y) {
    }

    public final void onKeyReleased(int keyMask) {
    }

    /**
     * Left and right wrap within the current 10-wide row, and up and down wrap between the two
     * rows. For example, left from index 10 gives 20, then 19. Right from 19 gives
     * 9, then 10. Right from 9 gives -1, then 0.
     */
    private final void moveCursor(int key) {
        // Starting from layout's state, left and right moves keep cursorCol + scrollCells equal to
        // selectedIndex % 10. Up and down moves leave the column alone.
        int row;

        if (key == -3) {
            row = selectedIndex / 10;
            if (selectedIndex <= 10 * row) {
                selectedIndex = 10 * (row + 1);
            }
            selectedIndex--;

            // At width 176 only part of the row is visible. cursorCol (0 to 5) and scrollCells
            // (0 to 4) track the view. Moving left from 0/0 wraps to 5/4, and moving right mirrors
            // this.
            if (Screen.width == 176) {
                if (cursorCol == 0 && scrollCells == 0) {
                    cursorCol = 5;
                    scrollCells = 4;
                } else if (cursorCol == 0 && scrollCells > 0) {
                    scrollCells--;
                } else if (cursorCol > 0) {
                    cursorCol--;
                }
            }
            return;
        }

        if (key == -4) {
            row = selectedIndex / 10;
            if (selectedIndex >= 10 * (row + 1) - 1) {
                selectedIndex = 10 * row - 1;
            }
            selectedIndex++;

            if (Screen.width == 176) {
                if (cursorCol == 5 && scrollCells == 4) {
                    cursorCol = 0;
                    scrollCells = 0;
                } else if (cursorCol == 5 && scrollCells < 4) {
                    scrollCells++;
                } else if (cursorCol < 5) {
                    cursorCol++;
                }
            }
            return;
        }

        // Up and down move a whole row of 10 and wrap within 0 to 19. Up from 3 gives -7, then 13.
        // Down from 13 gives 23, then 3.
        if (key == -1) {
            selectedIndex -= 10;
            if (selectedIndex < 0) {
                selectedIndex += 20;
            } else return;
        } else if (key == -2) {
            selectedIndex += 10;
            if (selectedIndex >= 20) {
                selectedIndex -= 20;
            } else return;
        }
    }

    /**
     * Frame pieces from images[0] are placed along y 0 and buttonRowY and down x 0 and
     * Screen.width - 16. The four corner pieces come last so they sit over the ends of the edge
     * pieces.
     */
    private void drawBorderTiles(Graphics graphics) {
        ImageClip.drawCell(graphics, images[0], 0, 2, 48, 16, 16, 0);
        ImageClip.drawCell(graphics, images[0], 0, 3, 64, 16, 64, 0);
        ImageClip.drawCell(graphics, images[0], 0, 2, 48, 16, 128, 0);
        ImageClip.drawCell(graphics, images[0], 0, 3, 64, 16, 176, 0);
        ImageClip.drawCell(graphics, images[0], 0, 2, 48, 16, 16, buttonRowY);
        ImageClip.drawCell(graphics, images[0], 0, 3, 64, 16, 64, buttonRowY);
        ImageClip.drawCell(graphics, images[0], 0, 2, 48, 16, 128, buttonRowY);
        ImageClip.drawCell(graphics, images[0], 0, 3, 64, 16, 176, buttonRowY);
        ImageClip.drawCell(graphics, images[0], 2, 0, 16, 32, 0, 16);
        ImageClip.drawCell(graphics, images[0], 3, 0, 16, 48, 0, 48);
        ImageClip.drawCell(graphics, images[0], 2, 0, 16, 32, 0, 96);
        ImageClip.drawCell(graphics, images[0], 3, 0, 16, 48, 0, 128);
        ImageClip.drawCell(graphics, images[0], 2, 0, 16, 32, 0, 176);
        ImageClip.drawCell(graphics, images[0], 3, 0, 16, 48, 0, 208);
        int borderX = Screen.width - 16;
        ImageClip.drawCell(graphics, images[0], 2, 0, 16, 32, borderX, 16);
        ImageClip.drawCell(graphics, images[0], 3, 0, 16, 48, borderX, 48);
        ImageClip.drawCell(graphics, images[0], 2, 0, 16, 32, borderX, 96);
        ImageClip.drawCell(graphics, images[0], 3, 0, 16, 48, borderX, 128);
        ImageClip.drawCell(graphics, images[0], 2, 0, 16, 32, borderX, 176);
        ImageClip.drawCell(graphics, images[0], 3, 0, 16, 48, borderX, 208);
        ImageClip.drawCell(graphics, images[0], 0, 0, 16, 16, 0, 0);
        ImageClip.drawCell(graphics, images[0], 1, 0, 16, 16, borderX, 0);
        ImageClip.drawCell(graphics, images[0], 0, 1, 16, 16, 0, buttonRowY);
        ImageClip.drawCell(graphics, images[0], 1, 1, 16, 16, borderX, buttonRowY);
    }

    private final void drawBorders(Graphics graphics) {
        // With layout at width 176, gridX is 32 and columns is 6, so listW = 32 + 108 + 4 = 144.
        // gridY is 40 and rows is 2, so bottom = 40 + 38 + 2 = 80. Everything outside x 32 to 144
        // and y 40 to 80 is repainted.
        if (Screen.width == 176) {
            int bottom = this.gridY + this.rows * 19 + 2;
            int listW = this.gridX + this.columns * 18 + 4;
            graphics.setColor(GameConfig.palette[6]);
            graphics.fillRect(0, 0, Screen.width, this.gridY);
            graphics.fillRect(0, bottom, Screen.width, Screen.height - bottom);
            graphics.fillRect(0, 0, this.gridX, Screen.height);
            graphics.fillRect(listW, 0, Screen.width - listW, Screen.height);
        }
    }

    private void drawGrid(Graphics graphics) {
        if (GameView.hashMismatch7()) return;

        graphics.setColor(GameConfig.palette[9]);
        // The bar starts at barX 48 and is Screen.width - 96 wide, which leaves a 48 px margin on
        // each side. The two 13 px strip icons sit around Screen.centerX.
        graphics.fillRect(barX, barY, Screen.width - 96, 15);
        graphics.setColor(GameConfig.palette[7]);
        graphics.drawRect(barX, barY, Screen.width - 96, 15);
        graphics.setColor(GameConfig.palette[8]);
        graphics.drawRect(barX + 1, barY + 1, Screen.width - 96 - 2, 13);
        ImageClip.drawStripX(graphics, images[3], 0, 13, 13, Screen.centerX - 26, barY + 1);
        ImageClip.drawStripX(graphics, images[3], 1, 13, 13, Screen.centerX + 13, barY + 1);

        int gridW = columns * 18;
        graphics.setColor(GameConfig.palette[7]);
        graphics.drawRect(gridX, gridY, gridW + 4, rows * 19 + 2);
        graphics.setColor(GameConfig.palette[8]);
        graphics.drawRect(gridX + 1, gridY + 1, gridW + 2, rows * 19);

        // Below width 240, thin scroll tracks are drawn right of and below the grid. With rows 2,
        // segmentH is 40 / 4 = 10, so row 1 lights y offset 10. At width 176, segmentW is 112 / 10
        // = 11, so column 7 lights x offset 77.
        if (Screen.width < 240) {

            graphics.setColor(GameConfig.palette[9]);
            graphics.fillRect((gridX + gridW) + 7, gridY + 1, 1, rows * 19);
            int segmentH = (rows * 19 + 2) / 4;
            graphics.setColor(GameConfig.palette[7]);
            graphics.fillRect((gridX + gridW) + 7, gridY + segmentH * (selectedIndex / 10), 1, segmentH);
            graphics.setColor(GameConfig.palette[9]);
            graphics.fillRect(gridX + 1, (gridY + 5) + rows * 19, gridW, 1);
            int segmentW = (gridW + 4) / 10;
            graphics.setColor(GameConfig.palette[7]);
            graphics.fillRect(gridX + 1 + segmentW * (selectedIndex % 10), (gridY + 5) + rows * 19, segmentW, 1);
        }
    }

    private void drawNameBox(Graphics graphics) {
        int size = 0;
        int sizeX = 0;
        String str = null;
        if (GameView.hashMismatch11()) return;
        // The name box is sized to this fixed string, not to the item name that drawDescription
        // later centres inside it.
        str = "\u897f\u5355\u901a\u9053\u5973\u5b69";
        size = TextUtil.stringWidth(str);
        sizeX = Screen.centerX - (size >> 1);

        graphics.setColor(GameConfig.palette[9]);
        graphics.fillRect(sizeX - 1, nameY, size + 2, TextUtil.fontHeight + 2);
        graphics.setColor(GameConfig.palette[7]);
        graphics.drawRect(sizeX - 1, nameY, size + 2, TextUtil.fontHeight + 2);
        graphics.setColor(GameConfig.palette[8]);
        graphics.drawRect(sizeX, nameY + 1, size, TextUtil.fontHeight);

        graphics.setColor(GameConfig.palette[9]);
        graphics.fillRect(descX, descY, descW, descH);
        graphics.setColor(GameConfig.palette[7]);
        graphics.drawRect(descX, descY, descW, descH);
        graphics.setColor(GameConfig.palette[8]);
        graphics.drawRect(descX + 1, descY + 1, descW - 2, descH - 2);
    }

    private void drawCursor(Graphics graphics) {
        int startX = gridX + 2;
        int startY = gridY + 2;

        // MIDP setColor(int) uses only the low 24 RGB bits, so this is white.
        graphics.setColor(0xFFFFFFFF);

        // At width 176 the x position comes from the visible cursorCol, and at width 240 from
        // selectedIndex % columns. Other widths, 208 included, draw no rectangle.
        if (Screen.width == 176) {
            graphics.drawRect(startX + cursorCol * 18, startY + selectedIndex / 10 * 18, 18, 18);
        } else if (Screen.width == 208) {
            if (Screen.height == 208) {
            }
        } else if (Screen.width == 240) {
            graphics.drawRect(startX + selectedIndex % columns * 18, startY + selectedIndex / columns * 18, 18, 18);
        }
    }

    private final void drawOwnedMarks(Graphics graphics) {
        for (int i = 0; i < GameScreen.table.table[0].length; i++) {
            if (GameScreen.table.table[0][i] != -1) {

                // Stat items 11 to 14 are marked when the slot is filled or the bonus has reached
                // the 99 cap that handleKey enforces. Other items are marked only when filled.
                if (i >= 11 && i <= 14) {
                    if (PlayerProgress.statBonus[i - 11] >= 99 || PlayerProgress.isSlotFilled(GameScreen.table.table[0][i])) {
                        drawOwnedMark(graphics, i);
                    }
                } else if (PlayerProgress.isSlotFilled(GameScreen.table.table[0][i])) {

                    drawOwnedMark(graphics, i);
                }
            }
        }
    }

    private void drawOwnedMark(Graphics graphics, int index) {
        if (GameView.hashMismatch7()) return;
        // Anchor 20 is TOP | LEFT. At scrollCells 0, index 12 lands at x = 32 + 2 + 36 = 70 and y
        // = 40 + 2 + 18 = 60.
        graphics.drawImage(images[5], gridX + 2 + index % 10 * 18 - scrollCells * 18, gridY + 2 + index / 10 * 18, 20);
    }

    private void drawSlots(Graphics graphics) {
        graphics.setColor(GameConfig.palette[9]);
        graphics.fillRect(gridX, gridY, columns * 18 + 4, rows * 19 + 2);
        int startX = gridX + 2;
        int startY = gridY + 2;

        // Each clipped draw shows part of a larger image. Cells 0 to 4 show the 90 x 18 area of
        // images[4] starting at y 72. Cells 11 to 14 show the 72 x 18 area of images[1] starting
        // at (90, 54). All x positions shift left by scrollCells * 18, and the clip is reset after
        // each draw so later layers are not cut off.
        for (int i = 0; i < slotIds.length; i++) {
            if (i < 5) {
                graphics.setClip(startX - scrollCells * 18, startY, 90, 18);
                graphics.drawImage(images[4], startX - scrollCells * 18, startY + -72, 20);
                graphics.setClip(0, 0, Screen.width, Screen.height);

            } else if (i == 5) {

                // Cells 5 and 10 are single 18 px cells of images[1], each with a drawNumber
                // overlay at its lower right (x + 16, y + 17).
                ImageClip.drawCell(graphics, images[1], 9, 2, 18, 18, (startX + 90) - scrollCells * 18, startY);
                TextUtil.drawNumber(graphics, images[2], 6, 7, (startX + 90) + 16 - scrollCells * 18, (startY + 17), 5);

            } else if (i == 10) {

                ImageClip.drawCell(graphics, images[1], 3, 3, 18, 18, startX - scrollCells * 18, startY + 18);
                TextUtil.drawNumber(graphics, images[2], 6, 7, startX + 16 - scrollCells * 18, (startY + 18) + 17, 5);

            } else if (i > 10 && i <= 14) {

                graphics.setClip((startX + 18) - scrollCells * 18, startY + 18, 72, 18);
                graphics.drawImage(images[1], ((startX + 18) - 90) - scrollCells * 18, (startY + 18) - 54, 20);
                graphics.setClip(0, 0, Screen.width, Screen.height);
            }
        }
    }

    private void drawDescription(Graphics graphics) {
        if (GameScreen.table.table[0][selectedIndex] == -1) {
            return;
        }
        graphics.setColor(14858596);
        graphics.setFont(TextUtil.font);
        // Anchor 17 is TOP | HCENTER, which centres the name on Screen.centerX.
        graphics.drawString(GameScreen.table.names[selectedIndex], Screen.centerX, nameY + 2, 17);
        int textX = descX + 4;
        int textY = descY + textOffsetY;

        if (descLines != null) {
            graphics.setColor(14858596);
            graphics.setClip(textX, textY, descW - 2, TextUtil.lineHeight * linesPerPage);
            for (int lineIdx = 0; lineIdx < descLines.size(); lineIdx++) {
                graphics.drawString((String) descLines.elementAt(lineIdx), textX, textY + lineIdx * TextUtil.lineHeight - pageIndex * TextUtil.lineHeight * linesPerPage, 20);
            }
            graphics.setClip(0, 0, Screen.width, Screen.height);
        }
    }

    /**
     * Returns -1 for indexes 6 to 9, 15 and above, and negatives, so callers can pass any
     * selectedIndex without indexing outside slotIds.
     */
    private int slotId(int index) {

        if (index >= 0 && index <= 5) {
            return slotIds[index];
        }
        if (index >= 10 && index <= 14)
            return slotIds[index];
        return -1;
    }

    private void layout() {

        // The shift applies to the whole difference, so these do not depend on width: descX is 48
        // >> 1 = 24, gridX at width 176 is 64 >> 1 = 32, and barX is 96 >> 1 = 48.
        descX = Screen.width - (Screen.width - 48) >> 1;
        gridX = descX;

        // Widths other than 176, 208 and 240 keep the current columns value, which starts at 10.
        if (Screen.width == 176) {
            columns = 6;
            gridX = Screen.width - (Screen.width - 64) >> 1;
        } else if (Screen.width == 208) {
            columns = 9;
        } else if (Screen.width == 240) {
            columns = 10;
        }
        rows = 2;

        // Requires gameState with HUD images loaded, because the bottom frame row is placed above
        // the HUD's first image.
        buttonRowY = Screen.height - gameState.hud.images[0].getHeight() - 4;

        barX = Screen.width - (Screen.width - 96) >> 1;
        barY = 20;
        gridY = barY + 20;

        // nameY works out to 40 + 36 + 10 = 86. textOffsetY centres two text lines in descH, and
        // the shift again applies to the whole difference.
        nameY = gridY + rows * 18 + 10;
        descY = 8 + nameY + TextUtil.fontHeight;
        descW = Screen.width - 48;
        descH = buttonRowY - descY - 4;
        int textContentH = TextUtil.lineHeight * 2;
        textOffsetY = descH - textContentH >> 1;
        linesPerPage = 2;
        pageCount = 1;
        pageIndex = 0;
        priceText = "";

        // Selection and scroll state go back to the first cell, which is the state moveCursor's
        // column bookkeeping starts from.
        scrollCells = 0;
        cursorCol = 0;
        cursorOffset = 0;
        selectedIndex = 0;
    }

    private void loadImages() {

        // When GameView.hashMismatch7() is true, nothing is loaded and images keeps its previous
        // value.
        if (GameView.hashMismatch7()) return;
        images = new Image[6];
        images[0] = TextUtil.loadImage("/ui/22.png");
        // Borrowed from the HUD rather than loaded, so release only clears this reference to it.
        images[1] = gameState.hud.images[9];
        images[2] = TextUtil.loadImage("/ui/55.png");
        images[3] = TextUtil.loadImage("/ui/shang.png");
        images[4] = TextUtil.loadImage("/pro/wea_he16.png");
        images[5] = TextUtil.loadImage("/ui/cha.png");
    }

    private void showItem(int index) {
        // Old text is dropped and the garbage collector is requested before the new Vector and
        // string are built.
        descLines = null;
        priceText = null;
        System.gc();
        descLines = new Vector();

        priceText = "\u4ef7\u683c\uff1a"
                + GameScreen.table.table[1][index]
                + "\u91d1"
                + "   "
                + GameScreen.table.descriptions[index];

        // Width descW - 8 leaves 4 px on each side, matching the descX + 4 start used by
        // drawDescription.
        TextUtil.wrapText(this.descLines, this.priceText, this.descW - 8, 0);
        updatePageCount();
    }

    /**
     * Ceiling division with a minimum of 1. Five lines at two per page give 3 pages, and zero
     * lines give 1.
     */
    private void updatePageCount() {
        if (descLines.size() <= linesPerPage) {
            pageCount = 1;
        } else if (descLines.size() % linesPerPage == 0) {
            pageCount = descLines.size() / linesPerPage;
        } else {
            pageCount = descLines.size() / linesPerPage + 1;
        }
    }

    /**
     * After this, images, the description text and gameState are null. loadImages and layout both
     * dereference gameState, so neither can run again until gameState is set.
     */
    public final void release() {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null)
                    images[i] = null;
            }
            images = null;
        }

        priceText = null;
        descLines = null;
        gameState = null;

        System.gc();
    }
}
