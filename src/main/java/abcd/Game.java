package abcd;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import tools.Screen;
import tools.TextUtil;
import ui.BaseScreen;
import ui.LoadingScreen;
import ui.game.GameScreen;
import ui.game.GameView;
import ui.game.IntroScene;
import ui.intro.IntroScreen;
import ui.menu.MenuScreen;

/**
 * The game canvas and its frame loop. Every screen switch goes through the loading screen, which
 * releases the screen left and hands over to the next one once it has loaded.
 */
public class Game extends Canvas implements Runnable {
	public static BaseScreen currentScreen = null;
	public static BaseScreen nextScreen = null;
	public static BaseScreen previousScreen = null;
	/** Frames since the mission started. */
	public static int elapsed = 0;
	public boolean loading = false;
	public int loadStep = 0;
	public boolean[] dataLoaded = null;
	private MIDlet midlet = null;
	private String path = null;
	private int id = 0;
	private LoadingScreen loadingScreen = null;
	private boolean running = true;
	private boolean hidden = false;
	private String message = null;
	private long messageEnd = 0L;
	private boolean messageModal = false;

	public Game(MIDlet midlet, String path, int id) {
		this.midlet = midlet;
		this.path = path;
		this.id = id;
		this.setFullScreenMode(true);
		this.loadingScreen = new LoadingScreen(this);
		this.dataLoaded = new boolean[1];
		this.loadStep = 0;
		this.loading = true;
		this.switchScreen(3);
		new Thread(this).start();
	}

	/**
	 * 2 is the opening story, 3 the main menu, 4 play and 8 the ending. A request while another
	 * switch is pending is dropped.
	 */
	public void switchScreen(int screenId) {
		if (nextScreen != null) {
			return;
		}
		BaseScreen screen;
		switch (screenId) {
			case 2: screen = new IntroScene(this); break;
			case 3: screen = new MenuScreen(this); break;
			case 4: screen = new GameScreen(this); break;
			case 8: screen = new IntroScreen(this); break;
			default: return;
		}
		previousScreen = currentScreen;
		nextScreen = screen;
		this.loadingScreen.isLoaded();
		currentScreen = this.loadingScreen;
	}

	/**
	 * Safe to call from paint: it only ends the loop and never waits for it.
	 */
	public void quit() {
		this.running = false;
		if (GameConfig.engine != null) {
			GameConfig.engine.stop();
			GameConfig.engine.close();
			GameConfig.engine = null;
		}
		this.midlet.notifyDestroyed();
	}

	/**
	 * Shows text over the current screen for secs seconds, and not before the load has finished.
	 * A modal message swallows keys while it shows.
	 */
	public void showMessage(String text, int secs, boolean modal) {
		this.message = text;
		this.messageEnd = GameView.timeMillis() + secs * 1000L;
		this.messageModal = modal;
	}

	/**
	 * One step of the background load per frame; the last step marks the data loaded.
	 */
	private void loadNext() {
		if (++this.loadStep > 7) {
			this.dataLoaded[0] = true;
			this.loading = false;
		}
	}

	public void run() {
		while (this.running) {
			long start = System.currentTimeMillis();
			if (GameView.currentDisplayable() == this && !this.hidden) {
				currentScreen.update();
				if (this.loading) {
					this.loadNext();
				}
				elapsed++;
				this.repaint();
				this.serviceRepaints();
			}
			long spent = System.currentTimeMillis() - start;
			try {
				Thread.sleep(spent < 64 ? 64 - spent : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (currentScreen == null) {
			g.setColor(0);
			g.fillRect(0, 0, Screen.width, Screen.height);
		} else {
			currentScreen.paint(g);
		}
		if (this.message != null) {
			if (!this.loading && GameView.timeMillis() > this.messageEnd) {
				this.message = null;
				return;
			}
			g.setClip(0, 0, Screen.width, Screen.height);
			TextUtil.drawMessageBox(g, this.message, Screen.centerX, Screen.centerY,
					0xD3B646, 0xFFFFAE, 0x000000, 0xFFFF00, 0, 0);
		}
	}

	protected void keyPressed(int keyCode) {
		if (this.message != null && this.messageModal) {
			return;
		}
		currentScreen.handleKey(keyCode);
	}

	protected void keyReleased(int keyCode) {
		currentScreen.onKeyReleased(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		currentScreen.onPointer(x, y);
	}

	protected void hideNotify() {
		this.hidden = true;
		if (GameConfig.engine != null) {
			GameConfig.engine.stop();
		}
	}

	protected void showNotify() {
		this.hidden = false;
		if (GameConfig.engine != null && GameConfig.soundOn) {
			GameConfig.engine.play();
		}
	}
}
