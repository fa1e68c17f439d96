package ui;

import javax.microedition.lcdui.Graphics;

import abcd.Game;

/**
 * A screen that Game updates and paints every frame. isLoaded runs the staged loading, one step
 * per call, with step as its counter; release frees the screen's images and music.
 */
public abstract class BaseScreen {
	public Game game = null;
	public int step = 0;

	public abstract boolean isLoaded();

	public abstract void update();

	public abstract void paint(Graphics g);

	public abstract void handleKey(int key);

	public abstract void onKeyReleased(int key);

	public abstract void onPointer(int x, int y);

	public abstract void release();

	/**
	 * Loads everything at once, for the panels the in-game menu opens directly.
	 */
	public void enter() {
	}
}
