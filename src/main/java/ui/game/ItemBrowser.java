/*
 * Shows an inventory grid of ten-column rows and lets the player move a cursor over it, use or
 * mark the item in the chosen cell, and read that item's name and wrapped description. Setup runs
 * either at once through enter() or in stages through isLoaded(), both doing loadImages, then
 * layout, then showEntry, since layout needs the hud images and showEntry needs textWidth.
 * handleKey moves or activates, then afterKey refreshes the description. update cycles description
 * pages on a frame timer and paint draws from the shared fields. On 176-wide screens only a
 * scrolled window of the grid is visible.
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

public final class ItemBrowser extends BaseScreen {
	/**
	 * Counts update() ticks; it drives description paging and, being reset on each accepted key,
	 * also serves as a key debounce.
	 */
	public int frameCount = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	private int cursorCol = 0;
	private int cursorRow = 0;
	public int pageTotal = 1;
	public int pageIndex = 0;
	public GameScreen owner = null;
	public Image[] images = null;
	public Vector lines = null;
	public String text = null;
	public int selected = 0;
	private int bottomY = 0;
	private int barX = 0;
	private int barY = 0;
	private int textX = 0;
	private int gridX = 0;
	private int gridY = 0;
	private int titleY = 0;
	private int textY = 0;
	private int columns = 10;
	private int rows = 5;
	private int linesPerPage = 0;
	private int textWidth = 0;
	private int textHeight = 0;
	private int textPadTop = 0;

	/**
	 * The Game argument is not kept; only the GameScreen is stored, and its hud images are needed
	 * by loadImages and layout.
	 */
	public ItemBrowser(Game parent, GameScreen data) {
		this.owner = data;
	}

	@Override
	public final void enter() {
		loadImages();
		layout();
		if (PlayerProgress.getItem(selected, 10) != -1) {
			showEntry(selected);
		}
	}

	@Override
	public final boolean isLoaded() {
		// Each call does one stage and advances step; steps 4 to 6 do nothing, so loading finishes
		// on the call that sees step 7.
		switch (super.step) {
		case 1:
			loadImages();
			break;
		case 2:
			layout();
			break;
		case 3:
			if (PlayerProgress.getItem(selected, 10) != -1) {
				showEntry(selected);
			}
			break;
		case 7:
			return true;
		}
		++super.step;
		return false;
	}

	@Override
	public final void update() {
		// After five frames the description advances one page every 20 frames, wrapping from the
		// last page back to 0.
		if (frameCount > 5 && frameCount % 20 == 0) {
			pageIndex = ++pageIndex > pageTotal - 1 ? 0 : pageIndex;
		}
		if (++frameCount > 100000) {
			frameCount = 0;
		}
	}

	@Override
	public final void paint(Graphics g) {
		// Order matters: the board is drawn first so drawFrame can paint background over cells
		// scrolled outside the 176-wide window before the borders and boxes go on top.
		g.setColor(GameConfig.palette[6]);
		g.fillRect(0, 0, Screen.width, Screen.height);
		drawBoard(g);
		drawCursor(g);
		drawFrame(g);
		drawBorderTiles(g);
		drawGrid(g);
		drawTitle(g);
		drawText(g);
	}

	@Override
	public final void handleKey(int keyCode) {
		int action = KeyMapper.mapKey(keyCode);
		// Keys arriving within two frames of the last accepted key are dropped; an accepted key
		// restarts the count and the page timer.
		if (frameCount < 2) {
			return;
		}
		frameCount = 0;
		switch (action) {
		case -1:
		case -2:
		case -3:
		case -4:
			moveCursor(action);
			break;
		case -5:
			activateItem();
			break;
		}
		afterKey(action);
	}

	@Override
	public final void onPointer(int pointerX, int pointerY) {
	}

	@Override
	public final void onKeyReleased(int keyCode) {
	}

	// On 176-wide screens the grid is shown through a 6x2 window: cursorCol/cursorRow
	// locate the cursor inside it, scrollX/scrollY shift the window over the grid.
	private final void moveCursor(int code) {
		// Left wraps within the row: at column 0 selected is bumped to the next row's start before
		// the decrement, e.g. 20 becomes 30 then 29.
		if (code == -3) {
			int rowBase = selected / 10;
			if (selected <= 10 * rowBase) {
				selected = 10 * (rowBase + 1);
			}
			selected--;
			if (Screen.width == 176) {
				// The window shows six columns of ten, so scrollX stays within 0..4 and cursorCol
				// within 0..5; wrapping from the left edge jumps to the far right.
				if (cursorCol == 0 && scrollX == 0) {
					cursorCol = 5;
					scrollX = 4;
				} else if (cursorCol == 0 && scrollX > 0) {
					scrollX--;
				} else if (cursorCol > 0) {
					cursorCol--;
				}
			}
		} else if (code == -4) {
			int rowBase = selected / 10;
			// Right wraps within the row: at column 9 selected drops to the row's start minus one
			// before the increment, e.g. 29 becomes 19 then 20.
			if (selected >= 10 * (rowBase + 1) - 1) {
				selected = 10 * rowBase - 1;
			}
			selected++;
			if (Screen.width == 176) {
				if (cursorCol == 5 && scrollX == 4) {
					cursorCol = 0;
					scrollX = 0;
				} else if (cursorCol == 5 && scrollX < 4) {
					scrollX++;
				} else if (cursorCol < 5) {
					cursorCol++;
				}
			}
		} else if (code == -1) {
			// Up wraps by adding 30, e.g. 3 becomes 33, which treats the grid as four rows of ten.
			this.selected = selected - 10 < 0 ? selected + 30 : selected - 10;
			if (Screen.width == 176) {
				// Two visible rows over four gives scrollY in 0..2 and cursorRow in 0..1.
				if (cursorRow == 0 && scrollY == 0) {
					cursorRow = 1;
					scrollY = 2;
				} else if (cursorRow == 0 && scrollY > 0) {
					scrollY--;
				} else if (cursorRow > 0) {
					cursorRow--;
				}
			}
		} else if (code == -2) {
			// Down wraps by subtracting 30 once the next row would reach inventoryCells.
			this.selected = selected + 10 < GameConfig.inventoryCells ? selected + 10 : selected - 30;
			if (Screen.width == 176) {
				if (cursorRow == 1 && scrollY == 2) {
					cursorRow = 0;
					scrollY = 0;
				} else if (cursorRow == 1 && scrollY < 2) {
					scrollY++;
				} else if (cursorRow < 1) {
					cursorRow++;
				}
			}
		}
	}

	private void activateItem() {
		int itemId;
		if ((itemId = PlayerProgress.getItem(selected, 10)) != -1) {
			// These three only take effect when removeItem reports success; the four stat items
			// below apply their gain first and ignore removeItem's result.
			if (itemId == 79) {
				if (PlayerProgress.removeItem(79, 1)) {
					PlayerProgress.hp = PlayerProgress.maxHp;
				}
			} else if (itemId == 83) {
				if (PlayerProgress.removeItem(83, 1)) {
					PlayerProgress.mp = PlayerProgress.maxMp;
				}
			} else if (itemId == 80) {
				if (PlayerProgress.removeItem(80, 1)) {
					GameConfig.mode = 0;
					GameConfig.subMode = 0;
					owner.startMission(0);
				}
			} else if (itemId == 40) {
				PlayerProgress.attack += 5;
				PlayerProgress.statBonus[0]++;
				PlayerProgress.removeItem(40, 1);
			} else if (itemId == 41) {
				PlayerProgress.defense += 5;
				PlayerProgress.statBonus[1]++;
				PlayerProgress.removeItem(41, 1);
			} else if (itemId == 42) {
				PlayerProgress.maxHp += 10;
				PlayerProgress.statBonus[2]++;
				PlayerProgress.removeItem(42, 1);
			} else if (itemId == 43) {
				PlayerProgress.maxMp += 10;
				PlayerProgress.statBonus[3]++;
				PlayerProgress.removeItem(43, 1);
			} else {
				// Any other item records the cell index, not the item id, in equipSlots[5];
				// drawCursor outlines that cell.
				PlayerProgress.equipSlots[5] = selected;
			}
		}
	}

	private void afterKey(int code) {
		// The description is rebuilt after any key but the activate key, and paging restarts at
		// the first page.
		if (code != -5 && PlayerProgress.getItem(selected, 10) != -1) {
			pageIndex = 0;
			showEntry(selected);
		}
		// This key clears the cursor, the window and the selection and sets GameScreen.state to 0.
		if (code == -7) {
			frameCount = 0;
			GameScreen.frame = 0;
			selected = 0;
			scrollY = 0;
			scrollX = 0;
			cursorRow = 0;
			cursorCol = 0;
			GameScreen.state = 0;
		}
	}

	private void drawBorderTiles(Graphics g) {
		// Arguments after the image are the cell column and row in the sheet, the cell size, and
		// the target position; top and bottom edges alternate 48- and 64-wide pieces.
		ImageClip.drawCell(g, images[0], 0, 2, 48, 16, 16, 0);
		ImageClip.drawCell(g, images[0], 0, 3, 64, 16, 64, 0);
		ImageClip.drawCell(g, images[0], 0, 2, 48, 16, 128, 0);
		ImageClip.drawCell(g, images[0], 0, 3, 64, 16, 176, 0);
		ImageClip.drawCell(g, images[0], 0, 2, 48, 16, 16, bottomY);
		ImageClip.drawCell(g, images[0], 0, 3, 64, 16, 64, bottomY);
		ImageClip.drawCell(g, images[0], 0, 2, 48, 16, 128, bottomY);
		ImageClip.drawCell(g, images[0], 0, 3, 64, 16, 176, bottomY);
		ImageClip.drawCell(g, images[0], 2, 0, 16, 32, 0, 16);
		ImageClip.drawCell(g, images[0], 3, 0, 16, 48, 0, 48);
		ImageClip.drawCell(g, images[0], 2, 0, 16, 32, 0, 96);
		ImageClip.drawCell(g, images[0], 3, 0, 16, 48, 0, 128);
		ImageClip.drawCell(g, images[0], 2, 0, 16, 32, 0, 176);
		ImageClip.drawCell(g, images[0], 3, 0, 16, 48, 0, 208);
		// Right edge pieces repeat the left edge pattern at a 16-pixel inset from the screen
		// width.
		int rightX = Screen.width - 16;
		ImageClip.drawCell(g, images[0], 2, 0, 16, 32, rightX, 16);
		ImageClip.drawCell(g, images[0], 3, 0, 16, 48, rightX, 48);
		ImageClip.drawCell(g, images[0], 2, 0, 16, 32, rightX, 96);
		ImageClip.drawCell(g, images[0], 3, 0, 16, 48, rightX, 128);
		ImageClip.drawCell(g, images[0], 2, 0, 16, 32, rightX, 176);
		ImageClip.drawCell(g, images[0], 3, 0, 16, 48, rightX, 208);
		ImageClip.drawCell(g, images[0], 0, 0, 16, 16, 0, 0);
		ImageClip.drawCell(g, images[0], 1, 0, 16, 16, rightX, 0);
		ImageClip.drawCell(g, images[0], 0, 1, 16, 16, 0, bottomY);
		ImageClip.drawCell(g, images[0], 1, 1, 16, 16, rightX, bottomY);
	}

	private final void drawFrame(Graphics g) {
		if (Screen.width == 176) {
			// Bounds of the grid box, matching the rectangle drawBoard filled.
			int bottom = gridY + rows * 19 + 2;
			int right = gridX + columns * 18 + 4;
			g.setColor(GameConfig.palette[6]);
			g.fillRect(0, 0, Screen.width, gridY);
			g.fillRect(0, bottom, Screen.width, Screen.height - bottom);
			g.fillRect(0, 0, gridX, Screen.height);
			g.fillRect(right, 0, Screen.width - right, Screen.height);
		}
	}

	private void drawGrid(Graphics g) {
		g.setColor(GameConfig.palette[9]);
		g.fillRect(barX, barY, Screen.width - 96, 15);
		g.setColor(GameConfig.palette[7]);
		g.drawRect(barX, barY, Screen.width - 96, 15);
		g.setColor(GameConfig.palette[8]);
		g.drawRect(barX + 1, barY + 1, Screen.width - 96 - 2, 13);
		// Clips the header image to a 52-pixel strip centred on the screen, offset so a 52-wide
		// slice starting 39 pixels into the image shows.
		g.setClip(Screen.centerX - 26, barY + 1, 52, 13);
		g.drawImage(images[3], Screen.centerX - 26 - 39, barY + 1, 20);
		g.setClip(0, 0, Screen.width, Screen.height);
		int gridW = columns * 18;
		// With two visible rows, scroll indicators are drawn: the vertical one splits the box
		// height into four, e.g. (2*19+2)/4 = 10 pixels per row, and the horizontal one steps by
		// (gridW+4)/10, e.g. 11 pixels with six columns.
		if (rows == 2) {
			g.setColor(GameConfig.palette[7]);
			g.drawRect(gridX, gridY, gridW + 4, rows * 19 + 2);
			g.setColor(GameConfig.palette[8]);
			g.drawRect(gridX + 1, gridY + 1, gridW + 2, rows * 19);
			g.setColor(GameConfig.palette[9]);
			g.fillRect(gridX + gridW + 7, gridY + 1, 1, rows * 19);
			int cellH = (rows * 19 + 2) / 4;
			g.setColor(GameConfig.palette[7]);
			g.fillRect(gridX + gridW + 7, gridY + cellH * (selected / 10), 1, cellH);
			g.setColor(GameConfig.palette[9]);
			g.fillRect(gridX + 1, gridY + 5 + rows * 19, gridW, 1);
			int stepW = (gridW + 4) / 10;
			g.setColor(GameConfig.palette[7]);
			g.fillRect(gridX + 1 + stepW * (selected % 10), gridY + 5 + rows * 19, stepW, 1);
		} else {
			g.setColor(GameConfig.palette[7]);
			g.drawRect(textX, gridY, gridW + 4, rows * 19);
			g.setColor(GameConfig.palette[8]);
			g.drawRect(textX + 1, gridY + 1, gridW + 2, rows * 19 - 2);
		}
	}

	private void drawTitle(Graphics g) {
		int titleW = TextUtil.stringWidth("\u897f\u5355\u901a\u9053\u5973\u5b69");
		// Centres a box around the measured width of the title string; the item name is later
		// drawn centred over it by drawText.
		int titleX = Screen.centerX - (titleW >> 1);
		g.setColor(GameConfig.palette[9]);
		g.fillRect(titleX - 1, titleY, titleW + 2, TextUtil.fontHeight + 2);
		g.setColor(GameConfig.palette[7]);
		g.drawRect(titleX - 1, titleY, titleW + 2, TextUtil.fontHeight + 2);
		g.setColor(GameConfig.palette[8]);
		g.drawRect(titleX, titleY + 1, titleW, TextUtil.fontHeight);
		g.setColor(GameConfig.palette[9]);
		g.fillRect(textX, textY, textWidth, textHeight);
		g.setColor(GameConfig.palette[7]);
		g.drawRect(textX, textY, textWidth, textHeight);
		g.setColor(GameConfig.palette[8]);
		g.drawRect(textX + 1, textY + 1, textWidth - 2, textHeight - 2);
	}

	private void drawCursor(Graphics g) {
		int innerX = gridX + 2;
		int innerY = gridY + 2;
		// -1 means no marked cell; the marked cell's outline is shifted by the scroll window on
		// 176-wide screens.
		if (PlayerProgress.equipSlots[5] != -1) {
			HudOverlay.setAlternatingColor(g, GameConfig.palette[16], GameConfig.palette[17]);
			if (Screen.width == 176) {
				g.drawRect(innerX + 1 + PlayerProgress.equipSlots[5] % 10 * 18 - scrollX * 18,
						innerY + 1 + PlayerProgress.equipSlots[5] / 10 * 18 - scrollY * 18, 16, 16);
			} else if (Screen.width == 240) {
				g.drawRect(innerX + 1 + PlayerProgress.equipSlots[5] % 10 * 18,
						innerY + 1 + PlayerProgress.equipSlots[5] / 10 * 18, 16, 16);
			}
		}
		g.setColor(-1);
		if (Screen.width == 176) {
			// On 176 the cursor is placed by its window position, while on 240 it is placed
			// directly from selected.
			g.drawRect(innerX + cursorCol * 18, innerY + cursorRow * 18, 18, 18);
		} else if (Screen.width == 208) {
			if (Screen.height == 208) {
			} else {
			}
		} else if (Screen.width == 240) {
			g.drawRect(innerX + selected % columns * 18, innerY + selected / columns * 18, 18, 18);
		}
	}

	private void drawBoard(Graphics g) {
		g.setColor(GameConfig.palette[9]);
		g.fillRect(gridX, gridY, columns * 18 + 4, rows * 19 + 2);
		int innerX = gridX + 2;
		int innerY = gridY + 2;
		for (int index = 0; index < GameConfig.inventoryCells; index++) {
			int rowIdx = index / 10;
			int colIdx = index % 10;
			// Empty cells are skipped; each filled cell shows its own 18x18 slice of images[1],
			// which is drawn once at the grid origin under a clip so the sheet lines up with the
			// grid.
			if (PlayerProgress.inventoryGrid[rowIdx][colIdx] != -1) {
				g.setClip(innerX + colIdx * 18 - scrollX * 18, innerY + rowIdx * 18 - scrollY * 18, 18, 18);
				g.drawImage(this.images[1], innerX - scrollX * 18, innerY - scrollY * 18, 20);
				g.setClip(0, 0, Screen.width, Screen.height);
				// Cells 29 and 33 overlay a number drawn near their lower right corner.
				if (index == 29) {
					TextUtil.drawNumber(g, images[2], 6, 7,
							innerX + colIdx * 18 + 16 - scrollX * 18, innerY + rowIdx * 18 + 17 - scrollY * 18,
							PlayerProgress.skillGaugeA);
				} else if (index == 33) {
					TextUtil.drawNumber(g, images[2], 6, 7,
							innerX + colIdx * 18 + 16 - scrollX * 18, innerY + rowIdx * 18 + 17 - scrollY * 18,
							PlayerProgress.skillGaugeB);
				}
			}
		}
	}

	private void drawText(Graphics g) {
		if (PlayerProgress.getItem(selected, 10) != -1) {
			g.setColor(14858596);
			g.setFont(TextUtil.font);
			g.drawString(GameScreen.table.itemNames[selected], Screen.centerX, titleY + 2, 17);
			int lx = textX + 4;
			int ly = textY + textPadTop;
			if (lines != null) {
				g.setColor(14858596);
				// The clip limits drawing to linesPerPage lines, and every line is shifted up by a
				// page's height per pageIndex, so only the current page shows.
				g.setClip(lx, ly, textWidth - 2, TextUtil.lineHeight * linesPerPage);
				for (int index = 0; index < lines.size(); index++) {
					g.drawString((String) lines.elementAt(index),
							lx, ly + index * TextUtil.lineHeight - pageIndex * (TextUtil.lineHeight * linesPerPage), 20);
				}
				g.setClip(0, 0, Screen.width, Screen.height);
			}
		}
	}

	private void layout() {
		// Shift binds after subtraction, so this yields (48)>>1 = 24 on every width; on 176 gridX
		// likewise becomes 32 and barX below becomes 48.
		textX = Screen.width - (Screen.width - 48) >> 1;
		gridX = textX;
		if (Screen.width == 176) {
			columns = 6;
			gridX = Screen.width - (Screen.width - 64) >> 1;
		} else if (Screen.width == 208) {
			columns = 9;
		} else if (Screen.width == 240) {
			columns = 10;
		}
		// Heights between 204 and 240 show two rows and heights from 294 show four; other heights
		// keep the current value, 5 on first use.
		if (Screen.height >= 204 && Screen.height <= 240) {
			rows = 2;
		} else if (Screen.height >= 294) {
			rows = 4;
		}
		// The bottom border sits above the hud's first image with a 4-pixel gap, and the text box
		// fills the space down to it.
		bottomY = Screen.height - owner.hud.images[0].getHeight() - 4;
		barX = Screen.width - (Screen.width - 96) >> 1;
		barY = 20;
		gridY = barY + 20;
		titleY = gridY + rows * 18 + 10;
		textY = titleY + 8 + TextUtil.fontHeight;
		textWidth = Screen.width - 48;
		textHeight = bottomY - textY - 4;
		// Centres two text lines vertically in the box, e.g. a 50-high box with 16-pixel lines
		// gives (50-32)>>1 = 9.
		textPadTop = textHeight - TextUtil.lineHeight * 2 >> 1;
		linesPerPage = 2;
		pageTotal = 1;
		pageIndex = 0;
		text = "";
		// Resets the 176 window so cursor and view start at the top left.
		cursorCol = cursorRow = scrollX = scrollY = 0;
	}

	private void loadImages() {
		images = new Image[4];
		images[0] = TextUtil.loadImage("/ui/22.png");
		// Borrowed from the hud rather than loaded, so release only drops this reference.
		images[1] = owner.hud.images[9];
		images[2] = TextUtil.loadImage("/ui/55.png");
		images[3] = TextUtil.loadImage("/ui/5.png");
	}

	private void showEntry(int index) {
		// Old lines and text are dropped and a collection requested before the new Vector is
		// built.
		lines = null;
		text = null;
		System.gc();
		lines = new Vector();
		text = GameScreen.table.itemDescriptions[index];
		// Wraps to the box width less 8, matching the 4-pixel inset drawText uses on the left.
		TextUtil.wrapText(lines, text, textWidth - 8, 0);
		updatePageCount();
	}

	private void updatePageCount() {
		// Ceiling division, e.g. 5 lines at 2 per page gives 3 pages, and 0 to 2 lines gives 1.
		pageTotal = lines.size() <= linesPerPage ? 1
				: (lines.size() % linesPerPage == 0 ? lines.size() / linesPerPage : lines.size() / linesPerPage + 1);
	}

	@Override
	public final void release() {
		if (images != null) {
			for (int index = 0; index < images.length; index++) {
				if (images[index] != null) {
					images[index] = null;
				}
			}
			images = null;
		}
		text = null;
		lines = null;
		// Dropping owner ends use of this screen; enter or isLoaded would fail afterwards since
		// both read owner.hud.
		owner = null;
		System.gc();
	}
}
