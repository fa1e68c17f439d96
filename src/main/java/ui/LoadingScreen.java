/*
 * Shows a black loading screen with a progress bar and a random wrapped tip, and drives the switch
 * from the previous screen to Game.nextScreen. isLoaded prepares a run. update then counts
 * progress to 7 and releases the previous screen. It holds at 7 until nextScreen.isLoaded()
 * returns true, and swaps that screen into Game.currentScreen once progress reaches 10.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import abcd.Game;
import abcd.GameConfig;
import tools.GameTexts;
import tools.Screen;
import tools.TextUtil;

public final class LoadingScreen extends BaseScreen {

    /**
     * Set once progress first hits 7 and the previous screen is released; isLoaded clears it.
     */
    private boolean loaded         = false;
    private int     tipIdx         = 0;
    private Vector  tips           = null;
    boolean readyToSwitch  = false;
    private int     progress       = 0;

    public LoadingScreen(Game host) {
        game = host;
    }

    public final void release() {
        tips = null;
    }

    public final boolean isLoaded() {
        progress = 0;
        tipIdx   = TextUtil.random(0, GameTexts.tipMessages.length - 1);
        tips     = null;
        tips     = new Vector();
        TextUtil.wrapText(tips, GameTexts.tipMessages[tipIdx], Screen.width, 0);
        loaded   = false;
        return true;
    }

    public final void handleKey(int key)      {}
    public final void onKeyReleased(int key) {}
    public final void onPointer(int x, int y) {}

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.height);

        if (GameConfig.offsetX == 0) {
            g.drawImage(GameTexts.loadWordImage, 2, Screen.height - 107, 20);

            for (int i = 0; i < 5; i++) {
                // The empty track comes from the image band 10 px below its top; the fill pass
                // below uses the top band.
                g.setClip(0, Screen.height - 95, Screen.width, 10);
                g.drawImage(GameTexts.loadImage, i * 68, Screen.height - 95 - 10, 20);
            }

            for (int i = 0; i < 5; i++) {
                // The filled width grows by Screen.width/10 per step: on a 240-wide screen,
                // progress 7 shows 168 px.
                g.setClip(0, Screen.height - 95, (Screen.width / 10) * progress, 10);
                g.drawImage(GameTexts.loadImage, i * 68, Screen.height - 95, 20);
            }

            g.setClip(0, 0, 240, 320);

            if (tips != null) {
                g.setColor(0xFFFFFF);
                g.setFont(TextUtil.font);
                for (int i = 0; i < tips.size(); i++) {
                    g.drawString((String) tips.elementAt(i), 5,
                            Screen.height - 83 + i * TextUtil.lineHeight, 20);
                }
            }
        } else {
            g.setColor(0xFFFFFF);
            g.setFont(TextUtil.font);
            g.drawString("哦，好像醒来了", Screen.centerX,
                    Screen.centerY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void update() {
        progress++;

        if (progress == 7 && !loaded) {
            loaded = true;
            if (Game.previousScreen != null) {
                Game.previousScreen.release();
                Game.previousScreen = null;
            }
            return;
        }

        if (loaded && !readyToSwitch && Game.nextScreen != null
                && Game.nextScreen.isLoaded()) {
            readyToSwitch = true;
            return;
        }

        // Undoes this call's increment, so progress stays at 7 while nextScreen still reports that
        // it is not loaded.
        if (loaded && !readyToSwitch) {
            progress--;
            return;
        }

        // Readiness is flagged at progress 8, so two more updates reach 10 and the swap happens.
        if (loaded && readyToSwitch && progress >= 10) {
            readyToSwitch    = false;
            Game.currentScreen = Game.nextScreen;
            Game.nextScreen    = null;
            if (GameConfig.offsetX == 1) {
                GameConfig.offsetX = 0;
            }
        }
    }
}
