/*
 * Displays the bag grid, outlines on equipped slots, a stats panel and a paged description for the
 * selected item, and lets the player move a cursor and equip items. enter(), or isLoaded() called
 * once per step, loads images, then computes the layout, then wraps the selected item's text;
 * layout must come first because wrapping uses textWidth. handleKey moves selectedIndex or equips,
 * then afterKey rewraps the description, and update turns its pages every 20 ticks. On 176-wide
 * screens only part of the grid is visible, so slotScroll and cursorOffset track that window
 * alongside selectedIndex. Bag contents and equipped slots live in PlayerProgress.
 */
package ui.game;

import abcd.Game;
import abcd.GameConfig;
import elements.HudOverlay;
import elements.PlayerProgress;
import tools.ImageClip;
import tools.KeyMapper;
import tools.Screen;
import tools.TextUtil;
import ui.BaseScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inventory screen.
 * Shows equipment grid (6×5 or compact) and item description.
 */
public final class InventoryScreen extends BaseScreen {
    /**
     * Source of the shared HUD images used for layout height and the stat digits; cleared by
     * release.
     */
    public GameScreen gameData = null;

    /**
     * Counts update calls; reset to 0 on every accepted key, which both debounces input and
     * restarts the page-turn timer.
     */
    public int frameTick = 0;
    public Image[] images = null;
    /**
     * Wrapped lines of the current description, rebuilt by showItem.
     */
    public Vector textLines = null;
    public String currentText = null;
    /**
     * Number of linesPerPage-sized pages in textLines; at least 1.
     */
    public int pageCount = 1;
    public int pageIndex = 0;
    private int slotScrollX = 0; // horizontal slot scroll offset
    private int slotScrollY = 0; // vertical slot scroll offset
    private int cursorOffsetX = 0; // cursor position in visible area (X)
    private int cursorOffsetY = 0; // cursor position in visible area (Y)
    /**
     * Bag index of the cursor, row-major with 6 per row, so row is index / 6 and column index % 6.
     */
    public int selectedIndex = 0;
    private int bottomY = 0;
    private int barX = 0;
    private int barY = 0;
    private int gridX = 0;
    private int gridY = 0;
    private int textY = 0;
    private int descY = 0;
    /**
     * Set by layout to 4 on 176- or 208-wide screens, else 6.
     */
    private int gridCols = 6;
    private int gridRows = 5; // 2 for compact layout
    private int linesPerPage = 0;
    private int textWidth = 0;
    private int descHeight = 0;
    private int textPadY = 0;

    public InventoryScreen(Game game, GameScreen gameData) {
        this.gameData = gameData;
    }

    public final void enter() {
        loadImages();
        layout();
        // Only wraps a description when the slot under the cursor holds an item.
        if (PlayerProgress.getItem(selectedIndex, 6) != -1)
            showItem(selectedIndex);
    }

    /**
     * Performs enter's three stages one per call; returns true once step reaches 7, and other
     * step values only advance the counter.
     */
    public final boolean isLoaded() {
        switch (this.step) {
            case 1:
                this.loadImages();
                break;
            case 2:
                this.layout();
                break;
            case 3:
                if (PlayerProgress.getItem(this.selectedIndex, 6) != -1)
                    this.showItem(this.selectedIndex);
                break;
            case 7:
                return true;
            default:
                break;
        }
        step++;
        return false;
    }

    public final void update() {
        if (GameView.hashMismatch7())
            return;
        // Advance description scroll when enough frames passed
        if (this.frameTick > 5 && this.frameTick % 20 == 0) {
            // Wraps to page 0 after the last page, so a single-page text stays on page 0.
            this.pageIndex = this.pageIndex + 1 > this.pageCount - 1 ? 0 : this.pageIndex + 1;
        }
        // Keeps the counter bounded; after the reset the page timer simply restarts.
        if (++this.frameTick > 100000)
            this.frameTick = 0;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(GameConfig.palette[6]);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        this.paintCells(graphics);
        this.paintCursor(graphics);
        this.paintFrame(graphics);
        this.paintBorderTiles(graphics);
        this.paintPanel(graphics);
        this.paintTitle(graphics);
        this.paintDescription(graphics);
    }

    public final void handleKey(int key) {
        int mapped = KeyMapper.mapKey(key);
        // Drops keys arriving within two update calls of the previous accepted key.
        if (this.frameTick < 2) {
            return;
        }
        this.frameTick = 0;

        switch (mapped) {
            case -5:
                this.confirmSelection();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
                this.moveCursor(mapped);
                break;
            default:
                break;
        }

        // Runs for every accepted key, including FIRE and unmapped ones, so BACK is handled here.
        this.afterKey(mapped);
    }

    public final void onPointer(int x, int y) {
    }

    public final void onKeyReleased(int key) {
    }

    /** Handle FIRE key — equip the selected item into its equipment slot. */
    private void confirmSelection() {
        if (PlayerProgress.getItem(this.selectedIndex, 6) != -1) {
            // Equipped slot number is the bag row, e.g. index 14 is row 2, so it fills
            // equipSlots[2].
            int row = this.selectedIndex / 6;
            PlayerProgress.equipSlots[row] = this.selectedIndex;
            // Stats are recomputed only when rows 0 to 2 change.
            if (row <= 2) {
                PlayerProgress.recalcStats();
            }
        }
    }

    /** Refresh the description after a key, reset the screen on BACK. */
    private void afterKey(int key) {
        // FIRE leaves the page where it is; any other key restarts the description at page 0 when
        // the new cell holds an item.
        if (key != -5) {
            if (PlayerProgress.getItem(this.selectedIndex, 6) != -1) {
                this.pageIndex = 0;
                this.showItem(this.selectedIndex);
            }
        }
        // BACK clears cursor and scroll so the next visit starts at slot 0, then hands control
        // back through GameScreen.state.
        if (key == -7) { // BACK
            this.frameTick = 0;
            GameScreen.frame = 0;
            this.selectedIndex = 0;
            this.slotScrollX = 0;
            this.slotScrollY = 0;
            this.cursorOffsetX = 0;
            this.cursorOffsetY = 0;
            GameScreen.state = 0;
        }
    }

    private final void moveCursor(int direction) {
        int rowIdx;
        // Left: from column 0 jumps past the row's end so the decrement lands on column 5 of the
        // same row, e.g. 12 becomes 18 then 17.
        if (direction == -3) {
            rowIdx = this.selectedIndex / 6;
            if (this.selectedIndex <= 6 * rowIdx) {
                this.selectedIndex = 6 * (rowIdx + 1);
            }

            --this.selectedIndex;
            // With 4 visible columns the window spans cursorOffsetX 0..3 plus slotScrollX 0..2,
            // which covers 6 columns; wrapping to column 5 sets 3 + 2 = 5.
            if (Screen.width == 176) {
                if (this.cursorOffsetX == 0 && this.slotScrollX == 0) {
                    this.cursorOffsetX = 3;
                    this.slotScrollX = 2;
                } else if (this.cursorOffsetX == 0 && this.slotScrollX > 0) {
                    --this.slotScrollX;
                } else if (this.cursorOffsetX > 0) {
                    --this.cursorOffsetX;
                }
            }
        } else if (direction == -4) {
            rowIdx = this.selectedIndex / 6;
            // Right: from column 5 steps back to just before the row start, e.g. 17 becomes 11
            // then 12, wrapping to column 0 of the same row.
            if (this.selectedIndex >= 6 * (rowIdx + 1) - 1) {
                this.selectedIndex = 6 * rowIdx - 1;
            }

            ++this.selectedIndex;
            if (Screen.width == 176) {
                // Wrapping from column 5 to 0 resets both offset and scroll to 0, mirroring the
                // left case.
                if (this.cursorOffsetX == 3 && this.slotScrollX == 2) {
                    this.cursorOffsetX = 0;
                    this.slotScrollX = 0;
                } else if (this.cursorOffsetX == 3 && this.slotScrollX < 2) {
                    ++this.slotScrollX;
                } else if (this.cursorOffsetX < 3) {
                    ++this.cursorOffsetX;
                }
            }
        } else if (direction == -1) {
            // Up from row 0 jumps 24 down to row 4, e.g. 3 becomes 27.
            this.selectedIndex = this.selectedIndex - 6 >= 0 ? this.selectedIndex - 6 : this.selectedIndex + 24;
            if (Screen.width == 176) {
                // Vertically the window spans cursorOffsetY 0..1 plus slotScrollY 0..3, covering 5
                // rows; wrapping up to row 4 sets 1 + 3 = 4.
                if (this.cursorOffsetY == 0 && this.slotScrollY == 0) {
                    this.cursorOffsetY = 1;
                    this.slotScrollY = 3;
                } else if (this.cursorOffsetY == 0 && this.slotScrollY > 0) {
                    --this.slotScrollY;
                } else if (this.cursorOffsetY > 0) {
                    --this.cursorOffsetY;
                }
            }
        } else if (direction == -2) {
            // Down wraps back to row 0 once the next row would reach GameConfig.bagCells, e.g.
            // 26 becomes 2.
            this.selectedIndex = this.selectedIndex + 6 < GameConfig.bagCells ? this.selectedIndex + 6 : this.selectedIndex - 24;
            if (Screen.width == 176) {
                // Wrapping from row 4 to row 0 resets both vertical offset and scroll, mirroring
                // the up case.
                if (this.cursorOffsetY == 1 && this.slotScrollY == 3) {
                    this.cursorOffsetY = 0;
                    this.slotScrollY = 0;
                } else if (this.cursorOffsetY == 1 && this.slotScrollY < 3) {
                    ++this.slotScrollY;
                } else if (this.cursorOffsetY < 1) {
                    ++this.cursorOffsetY;
                }
            }
        }

    }


    /**
     * Border decorations — corners, top/bottom pieces, edges.
     */
    private void paintBorderTiles(Graphics graphics) {
        // Top row of edge pieces at y 0; the same four calls repeat at bottomY for the bottom row,
        // at fixed x positions whatever the width.
        ImageClip.drawCell(graphics, this.images[0], 0, 2, 48, 16, 16, 0);
        ImageClip.drawCell(graphics, this.images[0], 0, 3, 64, 16, 64, 0);
        ImageClip.drawCell(graphics, this.images[0], 0, 2, 48, 16, 128, 0);
        ImageClip.drawCell(graphics, this.images[0], 0, 3, 64, 16, 176, 0);
        ImageClip.drawCell(graphics, this.images[0], 0, 2, 48, 16, 16, this.bottomY);
        ImageClip.drawCell(graphics, this.images[0], 0, 3, 64, 16, 64, this.bottomY);
        ImageClip.drawCell(graphics, this.images[0], 0, 2, 48, 16, 128, this.bottomY);
        ImageClip.drawCell(graphics, this.images[0], 0, 3, 64, 16, 176, this.bottomY);
        // Left edge column at x 0; the six calls after it repeat these pieces at Screen.width - 16
        // for the right edge.
        ImageClip.drawCell(graphics, this.images[0], 2, 0, 16, 32, 0, 16);
        ImageClip.drawCell(graphics, this.images[0], 3, 0, 16, 48, 0, 48);
        ImageClip.drawCell(graphics, this.images[0], 2, 0, 16, 32, 0, 96);
        ImageClip.drawCell(graphics, this.images[0], 3, 0, 16, 48, 0, 128);
        ImageClip.drawCell(graphics, this.images[0], 2, 0, 16, 32, 0, 176);
        ImageClip.drawCell(graphics, this.images[0], 3, 0, 16, 48, 0, 208);
        ImageClip.drawCell(graphics, this.images[0], 2, 0, 16, 32, Screen.width - 16, 16);
        ImageClip.drawCell(graphics, this.images[0], 3, 0, 16, 48, Screen.width - 16, 48);
        ImageClip.drawCell(graphics, this.images[0], 2, 0, 16, 32, Screen.width - 16, 96);
        ImageClip.drawCell(graphics, this.images[0], 3, 0, 16, 48, Screen.width - 16, 128);
        ImageClip.drawCell(graphics, this.images[0], 2, 0, 16, 32, Screen.width - 16, 176);
        ImageClip.drawCell(graphics, this.images[0], 3, 0, 16, 48, Screen.width - 16, 208);
        // Four corner pieces go last so they cover the ends of the edge runs.
        ImageClip.drawCell(graphics, this.images[0], 0, 0, 16, 16, 0, 0);
        ImageClip.drawCell(graphics, this.images[0], 1, 0, 16, 16, Screen.width - 16, 0);
        ImageClip.drawCell(graphics, this.images[0], 0, 1, 16, 16, 0, this.bottomY);
        ImageClip.drawCell(graphics, this.images[0], 1, 1, 16, 16, Screen.width - 16, this.bottomY);
    }

    private void paintPanel(Graphics graphics) {
        if (GameView.hashMismatch7())
            return;
        graphics.setColor(GameConfig.palette[9]);
        graphics.fillRect(this.barX, this.barY, Screen.width - 96, 15);
        graphics.setColor(GameConfig.palette[7]);
        graphics.drawRect(this.barX, this.barY, Screen.width - 96, 15);
        graphics.setColor(GameConfig.palette[8]);
        graphics.drawRect(this.barX + 1, this.barY + 1, Screen.width - 96 - 2, 13);
        // Shows a 52×13 window centred on the bar, taken from images[3] at offset 26, 13.
        graphics.setClip(Screen.centerX - 26, this.barY + 1, 52, 13);
        graphics.drawImage(this.images[3], Screen.centerX - 26 - 26, this.barY + 1 - 13, 20);
        graphics.setClip(0, 0, Screen.width, Screen.height);
        int cellsWidth;
        // Compact layout: two visible rows, so scroll markers show where the cursor sits in the
        // full grid.
        if (this.gridRows == 2) {
            cellsWidth = this.gridCols * 18;
            graphics.setColor(GameConfig.palette[7]);
            graphics.drawRect(this.gridX, this.gridY, cellsWidth + 4, this.gridRows * 19 + 2);
            graphics.setColor(GameConfig.palette[8]);
            graphics.drawRect(this.gridX + 1, this.gridY + 1, cellsWidth + 2, this.gridRows * 19);
            graphics.setColor(GameConfig.palette[9]);
            graphics.fillRect(this.gridX + cellsWidth + 7, this.gridY + 1, 1, this.gridRows * 19);
            // Marker height splits the track into 5 row bands, e.g. 2 rows give (38 + 2) / 5 = 8
            // pixels, and row 3 starts at y offset 24.
            int rowMark = (this.gridRows * 19 + 2) / 5;
            graphics.setColor(GameConfig.palette[7]);
            graphics.fillRect(this.gridX + cellsWidth + 7, this.gridY + rowMark * (this.selectedIndex / 6), 1, rowMark);
            graphics.setColor(GameConfig.palette[9]);
            graphics.fillRect(this.gridX + 1, this.gridY + 5 + this.gridRows * 19, cellsWidth, 1);
            // Column band width for 6 columns, e.g. 4 columns give cellsWidth 72 and (72 + 4) / 6
            // = 12 pixels per column.
            int colMark = (cellsWidth + 4) / 6;
            graphics.setColor(GameConfig.palette[7]);
            graphics.fillRect(this.gridX + 1 + colMark * (this.selectedIndex % 6), this.gridY + 5 + this.gridRows * 19, colMark, 1);
            // Stats panel fills the rest of the width, e.g. 176 - 72 - 56 = 48 pixels.
            int panelWidth = Screen.width - cellsWidth - 56;
            int panelX = this.gridX + cellsWidth;
            graphics.setColor(GameConfig.palette[9]);
            graphics.fillRect(panelX + 10, this.gridY, panelWidth, this.gridRows * 19 + 1);
            graphics.setColor(GameConfig.palette[7]);
            graphics.drawRect(panelX + 10, this.gridY, panelWidth, this.gridRows * 19 + 1);
            graphics.setColor(GameConfig.palette[8]);
            graphics.drawRect(panelX + 11, this.gridY + 1, panelWidth - 2, this.gridRows * 19 - 1);
            graphics.drawImage(this.images[4], panelX + 12, this.gridY + 2, 20);
            // Attack, defense, level and gold are drawn 9 pixels apart with the HUD digit strip.
            TextUtil.drawNumber(graphics, this.gameData.hud.images[2], 6, 7, panelX + 54, this.gridY + 11, PlayerProgress.attack);
            TextUtil.drawNumber(graphics, this.gameData.hud.images[2], 6, 7, panelX + 54, this.gridY + 20, PlayerProgress.defense);
            TextUtil.drawNumber(graphics, this.gameData.hud.images[2], 6, 7, panelX + 54, this.gridY + 29, PlayerProgress.level);
            TextUtil.drawNumber(graphics, this.gameData.hud.images[2], 6, 7, panelX + 54, this.gridY + 38, PlayerProgress.gold);
        } else {
            cellsWidth = this.gridCols * 18;
            graphics.setColor(GameConfig.palette[7]);
            graphics.drawRect(this.gridX, this.gridY, cellsWidth + 4, this.gridRows * 19 - 1);
            graphics.setColor(GameConfig.palette[8]);
            graphics.drawRect(this.gridX + 1, this.gridY + 1, cellsWidth + 2, this.gridRows * 19 - 3);
            // cellsWidth is reused here as the stats panel width.
            cellsWidth = Screen.width - cellsWidth - 56;
            int panelX = this.gridX + (this.gridCols * 18);
            graphics.setColor(GameConfig.palette[9]);
            graphics.fillRect(panelX + 8, this.gridY, cellsWidth, this.gridRows * 19 - 1);
            graphics.setColor(GameConfig.palette[7]);
            graphics.drawRect(panelX + 8, this.gridY, cellsWidth, this.gridRows * 19 - 1);
            graphics.setColor(GameConfig.palette[8]);
            graphics.drawRect(panelX + 9, this.gridY + 1, cellsWidth - 2, this.gridRows * 19 - 3);

            int i;
            // Three separator images placed 23 pixels apart, matching the 23-pixel spacing of the
            // stat numbers below.
            for (i = 0; i < 3; ++i) {
                graphics.drawImage(this.images[2], panelX + 35, this.gridY + 16 + i * 23, 20);
            }

            graphics.drawImage(this.images[4], panelX + 10, this.gridY, 20);
            TextUtil.drawNumber(graphics, this.gameData.hud.images[2], 6, 7, panelX + 75, this.gridY + 17, PlayerProgress.attack);
            TextUtil.drawNumber(graphics, this.gameData.hud.images[2], 6, 7, panelX + 75, this.gridY + 40, PlayerProgress.defense);
            TextUtil.drawNumber(graphics, this.gameData.hud.images[2], 6, 7, panelX + 75, this.gridY + 63, PlayerProgress.level);
            TextUtil.drawNumber(graphics, this.gameData.hud.images[2], 6, 7, panelX + 75, this.gridY + 86, PlayerProgress.gold);
        }
    }

    private void paintTitle(Graphics graphics) {
        // Title box width comes from this fixed string, not from the item name that
        // paintDescription draws inside it.
        int titleWidth = TextUtil.stringWidth("\u897f\u5355\u901a\u9053\u5973\u5b69");
        int titleX = Screen.centerX - (titleWidth >> 1);
        graphics.setColor(GameConfig.palette[9]);
        graphics.fillRect(titleX - 1, this.textY, titleWidth + 2, TextUtil.fontHeight + 2);
        graphics.setColor(GameConfig.palette[7]);
        graphics.drawRect(titleX - 1, this.textY, titleWidth + 2, TextUtil.fontHeight + 2);
        graphics.setColor(GameConfig.palette[8]);
        graphics.drawRect(titleX, this.textY + 1, titleWidth, TextUtil.fontHeight);
        graphics.setColor(GameConfig.palette[9]);
        // Background and double border of the description box, which paintDescription fills with
        // text.
        graphics.fillRect(this.gridX, this.descY, this.textWidth, this.descHeight);
        graphics.setColor(GameConfig.palette[7]);
        graphics.drawRect(this.gridX, this.descY, this.textWidth, this.descHeight);
        graphics.setColor(GameConfig.palette[8]);
        graphics.drawRect(this.gridX + 1, this.descY + 1, this.textWidth - 2, this.descHeight - 2);
    }

    // --- cursor ---
    private void paintCursor(Graphics graphics) {
        int gx = this.gridX + 2, gy = this.gridY + 2;
        for (int slot = 0; slot < 5; slot++) {
            // Equipped bag indices get an alternating-colour outline; -1 means the slot is empty.
            if (PlayerProgress.equipSlots[slot] != -1) {
                HudOverlay.setAlternatingColor(graphics, GameConfig.palette[16], GameConfig.palette[17]);
                if (Screen.width == 176) {
                    // On 176-wide screens positions are shifted back by the scroll window,
                    // matching paintCells.
                    graphics.drawRect(gx + 1 + PlayerProgress.equipSlots[slot] % 6 * 18 - this.slotScrollX * 18,
                            gy + 1 + PlayerProgress.equipSlots[slot] / 6 * 18 - this.slotScrollY * 18, 16, 16);
                } else if (Screen.width == 240) {
                    graphics.drawRect(gx + 1 + PlayerProgress.equipSlots[slot] % 6 * 18,
                            gy + 1 + PlayerProgress.equipSlots[slot] / 6 * 18, 16, 16);
                }
            }
        }
        graphics.setColor(16777215);
        if (Screen.width == 176) {
            // On 176 the white cursor is drawn from the window offsets, not from selectedIndex.
            graphics.drawRect(gx + this.cursorOffsetX * 18, gy + this.cursorOffsetY * 18, 18, 18);
        } else if (Screen.width == 208) {
            // No cursor rectangle is drawn at width 208.
            if (Screen.height == 208) {
                return;
            }
        } else if (Screen.width == 240) {
            // At 240 there is no scrolling, so the cursor is drawn directly from selectedIndex.
            graphics.drawRect(gx + this.selectedIndex % this.gridCols * 18,
                    gy + this.selectedIndex / this.gridCols * 18, 18, 18);
        }
    }

    private void paintCells(Graphics graphics) {
        graphics.setColor(GameConfig.palette[9]);
        graphics.fillRect(this.gridX, this.gridY, this.gridCols * 18 + 4, this.gridRows * 19 + 2);
        for (int idx = 0; idx < GameConfig.bagCells; idx++) {
            int row = idx / 6;
            int col = idx % 6;
            // Only occupied bag cells are drawn; empty ones keep the fill colour.
            if (PlayerProgress.bagGrid[row][col] != -1) {
                // Clipping to one 18×18 cell while drawing the whole sheet anchored at the grid
                // origin shows the sheet tile at the same column and row as the bag cell.
                graphics.setClip(this.gridX + 2 + col * 18 - this.slotScrollX * 18,
                        this.gridY + 2 + row * 18 - this.slotScrollY * 18, 18, 18);
                // Anchor 20 is TOP | LEFT.
                graphics.drawImage(this.images[1], this.gridX + 2 - this.slotScrollX * 18,
                        this.gridY + 2 - this.slotScrollY * 18, 20);
                graphics.setClip(0, 0, Screen.width, Screen.height);
            }
        }
    }

    private final void paintFrame(Graphics graphics) {
        int rightEdge;
        int bottomEdge;
        // Scrolled cells can extend past the grid box, so on 176-wide screens the four areas
        // around the box are repainted with the background; paint calls this after cells and
        // cursor and before the border and panels.
        if (Screen.width == 176) {
            bottomEdge = this.gridY + this.gridRows * 19 + 2;
            rightEdge = this.gridX + this.gridCols * 18 + 4;
            graphics.setColor(GameConfig.palette[6]);
            graphics.fillRect(0, 0, Screen.width, this.gridY);
            graphics.fillRect(0, bottomEdge, Screen.width, Screen.height - bottomEdge);
            graphics.fillRect(0, 0, this.gridX, Screen.height);
            graphics.fillRect(rightEdge, 0, Screen.width - rightEdge, Screen.height);
        }
    }

    private void paintDescription(Graphics graphics) {
        int textX;
        int textStartY;
        if (PlayerProgress.getItem(this.selectedIndex, 6) != -1) {
            graphics.setColor(0xE2B964);
            graphics.setFont(TextUtil.font);
            // Name is centred in the title box; anchor 17 is TOP | HCENTER.
            graphics.drawString(GameScreen.table.equipNames[this.selectedIndex], Screen.centerX + 1, this.textY + 2, 17);
            textX = this.gridX + 4;
            textStartY = this.descY + this.textPadY;
            if (this.textLines != null) {
                graphics.setColor(0xE2B964);
                // Clip shows linesPerPage lines; each page shifts text up by lineHeight ×
                // linesPerPage, e.g. page 1 of 2-line pages starts at the third line.
                graphics.setClip(textX, textStartY, this.textWidth - 2, TextUtil.lineHeight * this.linesPerPage);
                for (int li = 0; li < this.textLines.size(); li++) {
                    graphics.drawString((String) this.textLines.elementAt(li), textX,
                            textStartY + li * TextUtil.lineHeight - this.pageIndex * TextUtil.lineHeight * this.linesPerPage, 20);
                }
                graphics.setClip(0, 0, Screen.width, Screen.height);
            }
        }
    }

    private void layout() {
        this.gridCols = Screen.width != 176 && Screen.width != 208 ? 6 : 4;
        // Heights outside both ranges keep the previous gridRows, initially 5.
        if (Screen.height >= 204 && Screen.height <= 240) {
            this.gridRows = 2;
        } else if (Screen.height >= 294) {
            this.gridRows = 5;
        }
        // Bottom border row sits just above the HUD image height plus 4 pixels.
        this.bottomY = Screen.height - this.gameData.hud.images[0].getHeight() - 4;
        // Shift binds looser than subtraction, so this is (width - (width - 96)) >> 1 = 48 at any
        // width; gridX below likewise evaluates to 24.
        this.barX = Screen.width - (Screen.width - 96) >> 1;
        this.barY = 20;
        this.gridX = Screen.width - (Screen.width - 48) >> 1;
        this.gridY = this.barY + 20;
        // Description title line sits 10 pixels below the grid rows.
        this.textY = this.gridY + this.gridRows * 18 + 10;
        this.descY = this.textY + 8 + TextUtil.fontHeight;
        this.textWidth = Screen.width - 48;
        this.descHeight = this.bottomY - this.descY - 4;
        // Centres two text lines vertically, e.g. descHeight 60 and lineHeight 16 give (60 - 32)
        // >> 1 = 14.
        this.textPadY = this.descHeight - TextUtil.lineHeight * 2 >> 1;
        this.linesPerPage = 2;
        // Resets paging and scroll, so every layout pass starts at the top-left of the grid.
        this.pageCount = 1;
        this.pageIndex = 0;
        this.currentText = "";
        this.slotScrollX = 0;
        this.slotScrollY = 0;
        this.cursorOffsetX = 0;
        this.cursorOffsetY = 0;
    }

    private void loadImages() {
        this.images = new Image[5];
        // Index order matters: 0 border tiles, 1 item sheet, 2 panel separators, 3 bar image, 4
        // stats panel image.
        this.images[0] = TextUtil.loadImage("/ui/22.png");
        this.images[1] = TextUtil.loadImage("/pro/wea_he16.png");
        this.images[2] = TextUtil.loadImage("/ui/20.png");
        this.images[3] = TextUtil.loadImage("/ui/5.png");
        this.images[4] = TextUtil.loadImage("/ui/21.png");
    }

    private void showItem(int index) {
        // Drops the previous text before requesting garbage collection, so its memory can be
        // reclaimed before the new list is built.
        this.textLines = null;
        this.currentText = null;
        System.gc();
        this.textLines = new Vector();
        this.currentText = GameScreen.table.equipDescriptions[index];
        // Wraps 8 pixels narrower than the box, leaving margin inside the border.
        TextUtil.wrapText(this.textLines, this.currentText, this.textWidth - 8, 0);
        this.updatePageCount();
    }

    private void updatePageCount() {
        // Ceiling division of lines by linesPerPage, e.g. 5 lines give 3 pages, 4 give 2, and 0 or
        // 1 give 1.
        this.pageCount = this.textLines.size() <= this.linesPerPage ? 1 : (this.textLines.size() % this.linesPerPage == 0 ? this.textLines.size() / this.linesPerPage : this.textLines.size() / this.linesPerPage + 1);
    }

    /**
     * After this, images and gameData are null, so the screen needs loadImages and a new
     * GameScreen reference before it is painted again.
     */
    public final void release() {
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                if (this.images[i] != null) {
                    this.images[i] = null;
                }
            }

            this.images = null;
        }

        this.currentText = null;
        this.textLines = null;
        this.gameData = null;
        System.gc();
    }
}
