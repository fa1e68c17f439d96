/*
 * Loads a padded tile map from a tagged resource stream and draws it from one tile sheet, either
 * as a full window or bit by bit as it scrolls. loadMapAndTiles reads the dimensions, the sheet,
 * up to three static layers, a pass layer and a trigger layer, then cuts the sheet into tile
 * offsets. Drawing needs those offsets, so it must run first; loadMap only re-reads layers using
 * dimensions already set. updateViewport centres the tile origin on the hero. scroll adds up pixel
 * steps and redraws the exposed column or row into a ring of cells whose origin is ringX and
 * ringY. The scroll fields are static, so every instance shares one view position.
 */
package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.TextUtil;
import ui.game.GameView;

public final class TileMap2 {
	public Image tileImage = null;

	/**
	 * Number of static layers held in layers[0..layerCount-1]; the drawing loops run from the
	 * highest index down.
	 */
	private int layerCount = 0;

	public short[][] collisionLayer = null;

	/**
	 * Static layers, up to three. groundLayer holds the PassMapB section and collisionLayer the
	 * TriggerMapB section, whose border cells are -1.
	 */
	public short[][][] layers = null;
	public short[][] groundLayer = null;

	public int tileWidth = 0;
	public int tileHeight = 0;

	/**
	 * Source x and y of each tile number within tileImage. Index 0 stays unused because tile 0 is
	 * never drawn.
	 */
	private int[] tileOffsetX = null;
	private int[] tileOffsetY = null;

	public int mapCols = 0;
	public int mapRows = 0;

	/**
	 * Static, so every instance shares them, and resetMap clears them.
	 */
	public static int scrollTileX = 0;
	public static int scrollTileY = 0;

	public int viewCols = 0;
	public int viewRows = 0;

	public static int scrollPixelX = 0;
	public static int scrollPixelY = 0;

	/**
	 * Size in pixels of a ring cell; loadMapAndTiles forces tiles to 24 px so that cells and tiles
	 * match.
	 */
	public static int cellSize = 24;

	/**
	 * Cell column and row of the ring's first slot; scroll advances or rewinds them modulo
	 * viewCols and viewRows.
	 */
	public int ringX = 0;
	public int ringY = 0;

	public String mapPath = null;

	public TileMap2(int tilesHorizontal, int tilesVertical) {
		viewCols = tilesHorizontal;
		viewRows = tilesVertical;
		// Only three slots, since readLayer appends each static layer here.
		layers = new short[3][][];
	}

	/**
	 * Example: scrollTileX 2, tileWidth 24 and scrollPixelX 5 give 3 * 24 + 5 = 77.
	 */
	public final int getOffsetX() {
		return (scrollTileX + 1) * tileWidth + scrollPixelX;
	}

	public final int getOffsetY() {
		return (scrollTileY + 1) * tileHeight + scrollPixelY;
	}

	/**
	 * Takes the hero's tile position and keeps it centred while the view stays inside the map.
	 * With viewCols 10 and mapCols 30, hero 3 gives 0, hero 12 gives 7 and hero 27 gives 20. When
	 * the map is narrower than the view, x stays as it was.
	 */
	public final void updateViewport(int heroX, int heroY) {
		int targetX, targetY;

		if (heroX < (viewCols >> 1) + 0) {
			targetX = 0;
		} else if (heroX + ((viewCols >> 1) + 0) < mapCols) {
			targetX = heroX - ((viewCols >> 1) + 0);
		} else if (mapCols - viewCols >= 0) {
			targetX = mapCols - viewCols;
		} else {
			targetX = scrollTileX;
		}

		scrollTileX = targetX;

		if (heroY < (viewRows >> 1) + 0) {
			targetY = 0;
		} else if (heroY + ((viewRows >> 1) + 0) < mapRows) {
			targetY = heroY - ((viewRows >> 1) + 0);
		} else if (mapRows - viewRows > 0) {
			targetY = mapRows - viewRows;
		} else {
			return;
		}

		scrollTileY = targetY;
	}

	/**
	 * Refuses the move and returns false only when bypassChecks is 0, at least one pixel offset is
	 * zero and the move would pass a map edge. Otherwise the deltas add up; once an offset reaches
	 * a full tile, the tile origin shifts by one and the offset drops to 0, dropping any excess.
	 * With 24 px tiles, 20 px plus 6 moves one tile and leaves 0, not 2.
	 */
	public final boolean scroll(int deltaX, int deltaY, int bypassChecks, Graphics g) {
		if (bypassChecks == 0 && (scrollPixelX == 0 || scrollPixelY == 0) && ((deltaX < 0 && scrollTileX == 0)
				|| (deltaX > 0 && scrollTileX + viewCols >= mapCols) || (deltaY < 0 && scrollTileY == 0)
				|| (deltaY > 0 && scrollTileY + viewRows >= mapRows))) {
			return false;
		}

		scrollPixelX += deltaX;
		scrollPixelY += deltaY;

		if (Math.abs(scrollPixelX) >= tileWidth) {
			scrollTileX += (scrollPixelX > 0 ? 1 : -1);

			// Moving right, the ring slot at ringX is the column just hidden on the left, so the
			// new right column is drawn there before ringX advances. Moving left steps ringX back
			// first, so that slot becomes the new left column.
			if (scrollPixelX > 0) {
				// Layers are drawn from the highest index down, and only that first pass clears
				// each cell to black, so lower layers paint over it.
				for (int li = layerCount - 1; li >= 0; li--) {
					drawRightColumn(g, layers[li], li);
				}

				if (++ringX > viewCols - 1) {
					ringX = 0;
				}
			} else {
				if (--ringX < 0) {
					ringX = viewCols - 1;
				}

				for (int li = layerCount - 1; li >= 0; li--) {
					drawLeftColumn(g, layers[li], li);
				}
			}

			scrollPixelX = 0;
		}

		if (Math.abs(scrollPixelY) >= tileHeight) {
			scrollTileY += (scrollPixelY > 0 ? 1 : -1);

			if (scrollPixelY > 0) {
				for (int li = layerCount - 1; li >= 0; li--) {
					drawBottomRow(g, layers[li], li);
				}

				if (++ringY > viewRows - 1) {
					ringY = 0;
				}
			} else {
				if (--ringY < 0) {
					ringY = viewRows - 1;
				}

				for (int li = layerCount - 1; li >= 0; li--) {
					drawTopRow(g, layers[li], li);
				}
			}

			scrollPixelY = 0;
		}

		return true;
	}

	/**
	 * Redraws the whole window for each static layer at the screen origin, ignoring pixel offsets;
	 * a tile of 0 leaves its cell untouched.
	 */
	public final void drawLayers(Graphics g) {
		int tileIdx = 0;

		for (int li = layerCount - 1; li >= 0; li--) {
			for (int ty = 0, py = 0; ty < viewRows && ty < mapRows; ++ty, py += tileHeight) {
				for (int tx = 0, px = 0; tx < viewCols && tx < mapCols; ++tx, px += tileWidth) {
					tileIdx = layers[li][ty + scrollTileY][tx + scrollTileX];
					if (tileIdx != 0) {
						g.setClip(px, py, tileWidth, tileHeight);
						g.drawImage(tileImage, px - tileOffsetX[tileIdx], py - tileOffsetY[tileIdx], Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	/**
	 * Shifts by the pixel offset and starts one tile up and left of the origin. The closing
	 * translate undoes the shift, which matters because translate adds up on the Graphics.
	 */
	public final void drawGround(Graphics g) {
		if (groundLayer == null)
			return;

		g.translate(-scrollPixelX, -scrollPixelY);
		int tileIdx = 0;

		for (int ty = 0, py = -tileHeight; ty < viewRows && ty < mapRows; ++ty, py += tileHeight) {
			for (int tx = 0, px = -tileWidth; tx < viewCols && tx < mapCols; ++tx, px += tileWidth) {
				tileIdx = groundLayer[ty + scrollTileY][tx + scrollTileX];
				if (tileIdx != 0) {
					g.setClip(px, py, tileWidth, tileHeight);
					g.drawImage(tileImage, px - tileOffsetX[tileIdx], py - tileOffsetY[tileIdx], Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		g.translate(scrollPixelX, scrollPixelY);
	}

	/**
	 * Writes the map's last visible row into ring row ringY, starting at ring column ringX and
	 * wrapping, so the cells line up with the ring origin. It runs after scrollTileY has already
	 * moved.
	 */
	private void drawBottomRow(Graphics g, short layer2d[][], int layerIndex) {
		int tx = ringX;
		int ty = ringY;
		int tileIdx = 0;

		for (int c = 0; c < viewCols && c < mapCols; ++c) {
			tileIdx = layer2d[scrollTileY + viewRows - 1][c + scrollTileX];

			if (layerIndex == layerCount - 1) {
				g.setColor(0);
				g.setClip(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
				g.fillRect(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
			}

			if (tileIdx != 0) {
				g.setClip(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
				g.drawImage(tileImage, tx * cellSize - tileOffsetX[tileIdx], ty * cellSize - tileOffsetY[tileIdx], Graphics.TOP | Graphics.LEFT);
			}

			tx = (tx + 1) % viewCols;
		}
	}

	/**
	 * Works like drawBottomRow but takes the map's top visible row; scroll has already stepped
	 * ringY back.
	 */
	private void drawTopRow(Graphics g, short layer2d[][], int layerIndex) {
		int tx = ringX;
		int ty = ringY;
		int tileIdx = 0;

		for (int c = 0; c < viewCols && c < mapCols; ++c) {
			tileIdx = layer2d[scrollTileY][c + scrollTileX];

			if (layerIndex == layerCount - 1) {
				g.setColor(0);
				g.setClip(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
				g.fillRect(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
			}

			if (tileIdx != 0) {
				g.setClip(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
				g.drawImage(tileImage, tx * cellSize - tileOffsetX[tileIdx], ty * cellSize - tileOffsetY[tileIdx], Graphics.TOP | Graphics.LEFT);
			}

			tx = (tx + 1) % viewCols;
		}
	}

	/**
	 * Writes the rightmost visible map column down ring column ringX, starting at ring row ringY
	 * and wrapping modulo viewRows.
	 */
	private void drawRightColumn(Graphics g, short layer2d[][], int layerIndex) {
		int tileIdx = 0;

		if (GameView.hashMismatch7()) {
			return;
		}

		int tx = ringX;
		int ty = ringY;

		for (int r = 0; r < viewRows && r < mapRows; ++r) {
			tileIdx = layer2d[scrollTileY + r][scrollTileX + viewCols - 1];

			if (layerIndex == layerCount - 1) {
				g.setColor(0);
				g.setClip(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
				g.fillRect(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
			}

			if (tileIdx != 0) {
				g.setClip(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
				g.drawImage(tileImage, tx * cellSize - tileOffsetX[tileIdx], ty * cellSize - tileOffsetY[tileIdx], Graphics.TOP | Graphics.LEFT);
			}

			ty = (ty + 1) % viewRows;
		}
	}

	/**
	 * Writes the leftmost visible column into the slot that scroll has just rewound ringX to.
	 */
	private void drawLeftColumn(Graphics g, short layer2d[][], int layerIndex) {
		int tx = ringX;
		int ty = ringY;
		int tileIdx = 0;

		for (int r = 0; r < viewRows && r < mapRows; ++r) {
			tileIdx = layer2d[r + scrollTileY][scrollTileX];

			if (layerIndex == layerCount - 1) {
				g.setColor(0);
				g.setClip(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
				g.fillRect(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
			}

			if (tileIdx != 0) {
				g.setClip(tx * cellSize, ty * cellSize, tileWidth, tileHeight);
				g.drawImage(tileImage, tx * cellSize - tileOffsetX[tileIdx], ty * cellSize - tileOffsetY[tileIdx], Graphics.TOP | Graphics.LEFT);
			}

			ty = (ty + 1) % viewRows;
		}
	}

	/**
	 * Also clears the static scroll state that other instances share; the layers array is kept,
	 * with its slots emptied.
	 */
	public final void resetMap() {
		ringX = 0;
		ringY = 0;
		tileWidth = 0;
		tileHeight = 0;
		mapCols = 0;
		mapRows = 0;
		tileImage = null;
		scrollTileX = 0;
		scrollTileY = 0;
		scrollPixelX = 0;
		scrollPixelY = 0;
		layerCount = 0;
		collisionLayer = null;
		groundLayer = null;
		layers[0] = null;
		layers[1] = null;
		layers[2] = null;
		tileOffsetX = null;
		tileOffsetY = null;
	}

	/**
	 * Reads the map sections again into fresh layers, keeping mapCols, mapRows and the tile sheet
	 * from an earlier loadMapAndTiles, because the ElementB header is discarded here. groundLayer
	 * and collisionLayer are replaced only when their sections appear.
	 */
	public final void loadMap(String filename) throws Exception {
		layers = new short[3][][];
		layerCount = 0;

		DataInputStream in = new DataInputStream(GameView.openResource(getClass(), filename));
		String line;

		if (!(line = in.readUTF()).startsWith("MapB")) {
			throw new IllegalStateException("Map file error");
		}

		// Sections are read until a tag that starts with MapE. A tag matching none of the cases
		// consumes no payload, so the next readUTF starts right after it.
		while (!(line = in.readUTF()).startsWith("MapE")) {
			if (line.startsWith("ElementB")) {
				// The element header is read and skipped; dimensions and tiles stay as they are.
				in.readByte();
				in.readByte();
				in.readByte();
				in.readByte();
				in.readUTF();
			} else if (line.startsWith("PassMapB")) {
				readLayer(in, 1);
			} else if (line.startsWith("StaticMapB")) {
				readLayer(in, 0);
			} else if (line.startsWith("TriggerMapB")) {
				readLayer(in, 2);
			}

			System.gc();
		}

		in.close();
		System.gc();
	}

	public final void loadMapAndTiles(String filename) throws Exception {
		DataInputStream in = new DataInputStream(GameView.openResource(getClass(), filename));
		String line;

		if (!(line = in.readUTF()).startsWith("MapB")) {
			throw new IllegalStateException("Map file error");
		}

		while (!(line = in.readUTF()).startsWith("MapE")) {
			if (line.startsWith("ElementB")) {
				// These size bytes are read only to move the stream on; the sheet is cut at 24 px
				// either way.
				tileWidth = in.readByte();
				tileHeight = in.readByte();

				tileWidth = 24;
				tileHeight = 24;

				// mapCols and mapRows size every layer that readLayer allocates, so ElementB has
				// to come before the layer sections.
				mapCols = in.readByte();
				mapRows = in.readByte();

				// one empty border cell on each side
				mapCols += 2;
				mapRows += 2;

				mapPath = "/game/" + in.readUTF();

				tileImage = TextUtil.loadImage(mapPath);
			} else if (line.startsWith("PassMapB")) {
				readLayer(in, 1);
			} else if (line.startsWith("StaticMapB")) {
				readLayer(in, 0);
			} else if (line.startsWith("TriggerMapB")) {
				readLayer(in, 2);
			}
		}

		in.close();

		// Numbers tiles from 1 in row-major order across the sheet. Example: a 72 by 48 sheet
		// gives 3 * 2 = 6 tiles, and tile 4 starts at x 0, y 24.
		int tileCount = (tileImage.getWidth() / tileWidth) * (tileImage.getHeight() / tileHeight);
		tileOffsetX = new int[tileCount + 1];
		tileOffsetY = new int[tileCount + 1];

		int tileIdx = 1;
		for (int y = 0; y < tileImage.getHeight(); y += tileHeight) {
			for (int x = 0; x < tileImage.getWidth(); x += tileWidth) {
				tileOffsetX[tileIdx] = x;
				tileOffsetY[tileIdx] = y;
				++tileIdx;
			}
		}
	}

	/**
	 * Allocates the padded grid and reads one short per interior cell, row by row; border cells
	 * are filled without reading. Example: a file size of 8 by 6 becomes 10 by 8 and reads 48
	 * shorts. Type 1 fills groundLayer, type 0 appends to layers, and type 2 fills collisionLayer
	 * with -1 borders.
	 */
	private final void readLayer(DataInputStream in, int layerType) throws Exception {
		short[][] tmp2d;

		if (layerType == 1) {
			groundLayer = new short[mapRows][mapCols];

			for (int r = 0; r < mapRows; ++r) {
				for (int c = 0; c < mapCols; ++c) {
					groundLayer[r][c] = (r == 0 || c == 0 || r == mapRows - 1 || c == mapCols - 1) ? 0 : in.readShort();
				}
			}
		} else if (layerType == 0) {
			tmp2d = new short[mapRows][mapCols];

			for (int r = 0; r < mapRows; ++r) {
				for (int c = 0; c < mapCols; ++c) {
					tmp2d[r][c] = (r == 0 || c == 0 || r == mapRows - 1 || c == mapCols - 1) ? 0 : in.readShort();
				}
			}

			// layers has three slots, so a file can hold at most three StaticMapB sections.
			layers[layerCount] = tmp2d;
			++layerCount;
		} else if (layerType == 2) {
			collisionLayer = new short[mapRows][mapCols];

			for (int r = 0; r < mapRows; ++r) {
				for (int c = 0; c < mapCols; ++c) {
					collisionLayer[r][c] = (r == 0 || c == 0 || r == mapRows - 1 || c == mapCols - 1) ? -1 : in.readShort();
				}
			}
		}
	}
}
