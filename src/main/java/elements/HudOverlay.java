/*
 * Draws and updates the in-game heads-up layer: a side panel with HP, MP, experience and gold
 * numbers, segmented HP, MP and target-HP bars at the bottom, a scrolling banner, timed hint
 * boxes, spark flashes and a dust effect around the hero. The constructor picks the bar geometry
 * from the screen width, resets the flags and loads the image table. The draw methods read that
 * table by fixed index. update runs once per frame: it hides hints, wraps the scene frame counter,
 * refills MP, spawns and ages sparks and scrolls the banner. Most values come from static
 * PlayerProgress fields, and drawBars also writes two of them while it fades the damage trails.
 */
package elements;

import abcd.Game;
import abcd.GameConfig;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.GameTexts;
import tools.ImageClip;
import tools.Screen;
import tools.TextUtil;
import ui.game.GameScene;
import ui.game.GameScreen;
import ui.game.GameView;

public final class HudOverlay {
    /**
     * Owning screen state. It supplies the scene's hero and frame counter and the clock fields
     * startTime, lastTime, timer and counter. release sets it to null, so update, tickRecovery and
     * spawnDust must not run after release.
     */
    public GameScreen gameState = null;
    /**
     * Fixed slots, by use below: 0 is the bottom background, 1 holds the side-panel frame cells, 2
     * the digits, 4 the bar background tiles, 5 the separator between current and max values, 7
     * the bar caps, 8 the bar fill and 9 the alert cells.
     */
    public Image[] images = null;
    /**
     * Shifts of the bar row: left of screen centre, and down from the top of the background image.
     * Only applyScreenLayout sets them, so screen widths other than 176, 208 and 240 keep 0.
     */
    private int barOffsetX = 0;
    private int barOffsetY = 0;
    /**
     * Bar length in 4-pixel segments, so a full bar is barUnit * 4 pixels: 80 at the default 20,
     * or 44 at width 176. drawBars lays barUnit + 1 background tiles under it.
     */
    public int barUnit = 20;
    public boolean visible = true;
    /**
     * While any of the three alert flags is set, update spawns and ages sparks. updateSparks
     * clears only the first flag that is set, in the order left, right, bottom.
     */
    public boolean alertLeft = false;
    public boolean alertRight = false;
    /**
     * Lets spawnSpark fill slots. It drops to false when the last slot of sparks is filled, so
     * each burst fills the array once.
     */
    public boolean spawnPending = false;
    public boolean alertBottom = false;
    /**
     * Counts the frames in drawAlerts that pass the frame % 3 test. The alert cell is drawn only
     * while it is 3 or less.
     */
    public int flashCount = 0;
    /**
     * Counts updateDust calls since the dust effect was last reset.
     */
    public int effectTicks = 0;
    /**
     * Spark slots, where null marks a free slot. Every spark method does nothing while the array
     * itself is null.
     */
    public Item[] sparks = null;
    /**
     * Dust slots, allocated with 30 entries by reset. A null entry is free for spawnDust.
     */
    public Item[] dust = null;
    public boolean bannerShown = false;
    /**
     * bannerWidth is measured from this text once, in the constructor, so the point where
     * scrolling ends follows the text set at construction.
     */
    public String bannerText = "<新任务>，请查看<系统菜单>里的<任务日志>";
    /**
     * Left edge of the banner text. It starts at Screen.width and moves 3 pixels left per update.
     */
    public int bannerX;
    private int bannerWidth;
    public boolean messageShown = false;
    /**
     * Index into GameTexts.hintMessages, set by showMessage.
     */
    private int messageType = 0;
    /**
     * Counts updates while a hint is shown.
     */
    private int messageTimer = 0;

    /**
     * The banner fields are set before layout and images are loaded. applyScreenLayout also calls
     * reset, which allocates the dust slots.
     */
    public HudOverlay(Game game, GameScreen gameState) {
        bannerX = Screen.width;
        bannerWidth = TextUtil.stringWidth(bannerText);
        this.gameState = gameState;
        applyScreenLayout();
        loadImages();
    }

    /**
     * When GameScreen.state is 2 or 3, the panel, banner and hint are skipped. drawBars still runs
     * on every call, so images[0] must be loaded.
     */
    public final void draw(Graphics graphics) {
        if (GameScreen.state != 2 && GameScreen.state != 3) {
            if (visible) {
                drawSidePanel(graphics);
            }

            // A black strip one text line tall is drawn behind the banner, and the text is drawn
            // at y 2 from the current scroll position.
            if (bannerShown) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Screen.width, TextUtil.lineHeight);
                TextUtil.drawString(graphics, bannerText, bannerX, 2);
            }

            // The hint box is drawn only while GameScene.state is 0, but update still counts it
            // down in other scene states.
            if (messageShown && GameScene.state == 0) {
                graphics.setFont(TextUtil.font);
                // Types 1 and 5 differ from the others only in the last drawMessageBox argument.
                if (messageType != 1 && messageType != 5) {
                    TextUtil.drawMessageBox(graphics, GameTexts.hintMessages[messageType],
                            Screen.centerX, Screen.centerY, 10322788, 13808002, 0, 16776960, 4, 0);
                } else {
                    TextUtil.drawMessageBox(graphics, GameTexts.hintMessages[messageType],
                            Screen.centerX, Screen.centerY, 10322788, 13808002, 0, 16776960, 4, 1);
                }
            }
        }

        drawBars(graphics);
    }

    /**
     * Draws a 4-pixel strip on the bottom edge: a dark track with a 1-pixel inner line, then a
     * progress bar of the same shape on top. At level 1, progress is exp out of 50. Above level 1,
     * it is exp since the threshold expTable[level - 2], out of the span up to nextLevelExp. For
     * example, with width 240, expTable[1] = 100, nextLevelExp = 200 and exp = 150 at level 3,
     * ratioOf(240, 50, 100) gives 120 pixels. Below level 1, only the track is drawn.
     */
    public final void drawExpBar(Graphics graphics) {
        graphics.setColor(2699325);
        graphics.fillRect(0, Screen.height - 4, Screen.width, 4);
        graphics.setColor(6710886);
        graphics.fillRect(1, Screen.height - 3, Screen.width - 2, 1);
        if (PlayerProgress.level == 1) {
            graphics.setColor(14981934);
            graphics.fillRect(0, Screen.height - 4,
                    ratioOf(Screen.width, PlayerProgress.exp, 50), 4);
            graphics.setColor(16776960);
            graphics.fillRect(1, Screen.height - 3,
                    ratioOf(Screen.width, PlayerProgress.exp, 50) - 2, 1);
        } else if (PlayerProgress.level > 1) {
            graphics.setColor(14981934);
            graphics.fillRect(0, Screen.height - 4,
                    ratioOf(Screen.width, PlayerProgress.exp - PlayerProgress.expTable[PlayerProgress.level - 2], PlayerProgress.nextLevelExp - PlayerProgress.expTable[PlayerProgress.level - 2]), 4);
            graphics.setColor(16776960);
            graphics.fillRect(1, Screen.height - 3,
                    ratioOf(Screen.width, PlayerProgress.exp - PlayerProgress.expTable[PlayerProgress.level - 2], PlayerProgress.nextLevelExp - PlayerProgress.expTable[PlayerProgress.level - 2]) - 2, 1);
        }
    }

    /**
     * The 1000000 factors on both sides cancel, so the result is value * total / max, truncated:
     * (240, 25, 50) gives 120. A max of 0 makes the long division throw ArithmeticException.
     */
    private static int ratioOf(int total, int value, int max) {
        return (int) (value * total * 1000000L / (max * 1000000L));
    }

    public final void update() {
        // A hint stays up for 16 updates. messageTimer is zeroed only here, so if a new hint is
        // shown while another is up, it ends when the earlier count runs out.
        if (messageShown && ++messageTimer > 15) {
            messageTimer = 0;
            messageShown = false;
        }

        // Keeps the scene frame counter below 100000 by restarting it at 3.
        if (++gameState.playScene.frame >= 100000) {
            gameState.playScene.frame = 3;
        }

        // MP refills only while startTime is above 0.
        if (gameState.startTime > 0L) {
            tickClock();
        }

        if (alertLeft || alertRight || alertBottom) {
            // Adds at most one spark per update, at a random offset of 1 to 32 pixels right of the
            // hero's x.
            spawnSpark(gameState.playScene.hero.x + TextUtil.random(1, 32), gameState.playScene.hero.y);
            updateSparks();
        }

        // Scrolls until the text is fully off the left edge. With width 240 and a 120-pixel text,
        // that takes 120 updates, from x 240 down to -120.
        if (bannerShown) {
            bannerX -= 3;
            if (bannerX <= -bannerWidth) {
                bannerX = Screen.width;
                bannerShown = false;
            }
        }
    }

    /**
     * Adds 1 MP once at least 1000 ms have passed since startTime, then restarts the count from
     * now. It adds 1 MP per call at most, even after a long gap. At full MP, startTime is left
     * unchanged, so the first update after MP drops can refill at once.
     */
    private void tickClock() {
        if (PlayerProgress.mp < PlayerProgress.maxMp) {
            gameState.timer = GameView.timeMillis();
            gameState.counter = gameState.timer - gameState.startTime;
            if ((int) gameState.counter / 1000 >= 1) {
                PlayerProgress.restoreMp(1);
                gameState.startTime = GameView.timeMillis();
            }
        }
    }

    /**
     * Drops the image table, the screen state and both particle arrays. clearSparks and clearDust
     * each call System.gc().
     */
    public final void release() {
        if (images != null) {
            for (int i = 0; i < images.length; ++i) {
                images[i] = null;
            }

            images = null;
        }

        gameState = null;
        clearSparks();
        sparks = null;
        clearDust();
        dust = null;
    }

    /**
     * The left alert takes priority over the right one. The flash in the alert's color is drawn on
     * every call. The 18x18 cell from images[9], at (x + 7, y - 18), is drawn only on frames
     * divisible by 3, and only until flashCount passes 3.
     */
    public final void drawAlerts(Graphics graphics, int x, int y, int frame) {
        if (alertLeft) {
            drawFlash(graphics, 10026899);
            if (frame % 3 != 0) {
                return;
            }

            ++flashCount;
            if (flashCount > 3) {
                return;
            }

            ImageClip.drawCell(graphics, images[9], 9, 2, 18, 18, x + 7, y - 18);
        } else if (alertRight) {
            drawFlash(graphics, 16563406);
            if (frame % 3 != 0) {
                return;
            }

            ++flashCount;
            if (flashCount > 3) {
                return;
            }

            ImageClip.drawCell(graphics, images[9], 3, 3, 18, 18, x + 7, y - 18);
        }
    }

    /**
     * The first color shows on one frame in four, the second on the other three.
     */
    public final void drawBottomAlert(Graphics graphics, int frame) {
        if (alertBottom) {
            if (frame % 4 == 0) {
                drawFlash(graphics, 16563406);
            } else {
                drawFlash(graphics, 10026899);
            }
        }
    }

    /**
     * The frame is drawn 76 pixels from the right edge, at y 15, or at y 8 on screens under 300
     * tall. It is made of a top cap, two rows of two 13-pixel strips and a bottom cap.
     */
    private void drawSidePanel(Graphics graphics) {
        int x = Screen.width - 76;
        int y = 15;
        if (Screen.height < 300) {
            y = 8;
        }

        ImageClip.drawCell(graphics, images[1], 3, 1, 26, 13, x, y);
        ImageClip.drawStripX(graphics, images[1], 7, 13, 13, x, y + 13);
        ImageClip.drawStripX(graphics, images[1], 8, 13, 13, x + 13, y + 13);
        ImageClip.drawStripX(graphics, images[1], 9, 13, 13, x, y + 26);
        ImageClip.drawStripX(graphics, images[1], 10, 13, 13, x + 13, y + 26);
        ImageClip.drawCell(graphics, images[1], 4, 1, 26, 13, x, y + 39);
        // The numbers are right-aligned near x = Screen.width - 4, in rows 13 pixels apart
        // starting 10 below the frame top: current/max HP, current/max MP, experience and gold.
        // Anchor 40 is RIGHT | BOTTOM in the lcdui Graphics constants.
        x = Screen.width - 4;
        y += 10;
        TextUtil.drawNumber(graphics, images[2], 6, 7, x - 30, y, PlayerProgress.hp);
        graphics.drawImage(images[5], x - 18, y, 40);
        TextUtil.drawNumber(graphics, images[2], 6, 7, x, y, PlayerProgress.maxHp);
        // MP reads 0 unless PlayerProgress.getItem(7, 10) returns something other than -1. The MP bar
        // uses the same test.
        if (PlayerProgress.getItem(7, 10) != -1) {
            TextUtil.drawNumber(graphics, images[2], 6, 7, x - 30, y + 13, PlayerProgress.mp);
        } else {
            TextUtil.drawNumber(graphics, images[2], 6, 7, x - 30, y + 13, 0);
        }

        graphics.drawImage(images[5], x - 18, y + 13, 40);
        TextUtil.drawNumber(graphics, images[2], 6, 7, x, y + 13, PlayerProgress.maxMp);
        TextUtil.drawNumber(graphics, images[2], 6, 7, x, y + 26, PlayerProgress.exp);
        TextUtil.drawNumber(graphics, images[2], 6, 7, x, y + 39, PlayerProgress.gold);
    }

    /**
     * The background is anchored TOP | LEFT (20) at the bottom-left of the screen. The bars start
     * 20 pixels right of centerX - barOffsetX, with 20-pixel caps to their left. Each bar is 4
     * pixels tall, at y + 2 for HP, y + 7 for MP and y + 20 for the target.
     */
    private void drawBars(Graphics graphics) {
        int x = Screen.centerX - barOffsetX;
        int y = Screen.height - images[0].getHeight();
        if (GameView.screenState != 3 && GameView.screenState != 4) {
            graphics.drawImage(images[0], 0, y, 20);
        } else {
            graphics.drawImage(images[0], 0, y, 20);
        }

        x += 20;
        // The bars sit barOffsetY below the top of the background image.
        y += barOffsetY;
        ImageClip.drawStrip(graphics, images[7], 0, 20, 13, x - 20, y);
        ImageClip.drawStrip(graphics, images[7], 1, 20, 13, x - 20, y + 18);
        TextUtil.drawTiles(graphics, images[4], 0, x, y, 4, 13, barUnit + 1);
        TextUtil.drawTiles(graphics, images[4], 1, x, y + 18, 4, 13, barUnit + 1);
        int barWidth;
        // The HP bar is skipped while GameScene.state is 5.
        if (GameScene.state != 5) {
            barWidth = toBarPixels(PlayerProgress.hp, PlayerProgress.maxHp);
            int segments;
            // Each bar is cut from images[8] in 4x4 cells. The first, middle and last segments use
            // source columns 0, 4 and 8. The HP, MP and target bars use source rows 0, 4 and 8.
            // For example, at unit 20, HP 37 of 50 gives 59 pixels and 15 segments: fourteen full
            // ones, then the last clipped to 59 % 4 = 3 pixels. At full HP, 80 / 4 = 20 segments
            // are all full. HP 25 of 50 gives a last clip width of 0.
            if (PlayerProgress.hp == PlayerProgress.maxHp) {
                segments = barWidth / 4;
            } else {
                segments = barWidth / 4 + 1;
            }

            for (int i = 0; i < segments; ++i) {
                if (i == 0) {
                    graphics.setClip(x + 2, y + 2, 4, 4);
                    graphics.drawImage(images[8], x + 2, y + 2, 0);
                } else if (i < segments - 1) {
                    graphics.setClip(x + 2 + (i << 2), y + 2, 4, 4);
                    graphics.drawImage(images[8], x + 2 + (i << 2) - 4, y + 2, 0);
                } else {
                    if (PlayerProgress.hp == PlayerProgress.maxHp) {
                        graphics.setClip(x + 2 + (i << 2), y + 2, 4, 4);
                    } else {
                        graphics.setClip(x + 2 + (i << 2), y + 2, barWidth % 4, 4);
                    }

                    graphics.drawImage(images[8], x + 2 + (i << 2) - 8, y + 2, 0);
                }
            }

            // Restores the full-screen clip so later drawing is not confined to the last segment.
            graphics.setClip(0, 0, Screen.width, Screen.height);
            // The trail is drawn only while HP is below max, above 0, and some damage remains to
            // show.
            if (PlayerProgress.hp != PlayerProgress.maxHp && PlayerProgress.damageTaken > 0 && PlayerProgress.hp != 0) {
                graphics.setColor(3777629);
                // The trail loses half its width each frame, rounding so pixels remain: 9 becomes
                // 5, 3, 2, 1 and then stays 1, since 1 >> 1 is 0. damageTaken is used directly as a
                // pixel width.
                PlayerProgress.damageTaken -= PlayerProgress.damageTaken >> 1;
                graphics.fillRect(x + 2 + barWidth, y + 2, PlayerProgress.damageTaken, 4);
            }
        }

        // The MP bar appears only when the side panel also shows real MP, and only while MP is
        // above 0.
        if (PlayerProgress.getItem(7, 10) != -1 && PlayerProgress.mp > 0) {
            barWidth = toBarPixelsAlt(PlayerProgress.mp, PlayerProgress.maxMp);
            int segments;
            if (PlayerProgress.mp == PlayerProgress.maxMp) {
                segments = barWidth / 4;
            } else {
                segments = barWidth / 4 + 1;
            }

            for (int i = 0; i < segments; ++i) {
                if (i == 0) {
                    graphics.setClip(x + 2, y + 7, 4, 4);
                    graphics.drawImage(images[8], x + 2, y + 7 - 4, 0);
                } else if (i < segments - 1) {
                    graphics.setClip(x + 2 + (i << 2), y + 7, 4, 4);
                    graphics.drawImage(images[8], x + 2 + (i << 2) - 4, y + 7 - 4, 0);
                } else {
                    if (PlayerProgress.mp == PlayerProgress.maxMp) {
                        graphics.setClip(x + 2 + (i << 2), y + 7, 4, 4);
                    } else {
                        graphics.setClip(x + 2 + (i << 2), y + 7, barWidth % 4, 4);
                    }

                    graphics.drawImage(images[8], x + 2 + (i << 2) - 8, y + 7 - 4, 0);
                }
            }

            graphics.setClip(0, 0, Screen.width, Screen.height);
        }

        // The target bar is shown only while the target has HP left.
        if (PlayerProgress.targetHp > 0) {
            barWidth = toBarPixels(PlayerProgress.targetHp, PlayerProgress.targetMaxHp);
            int segments;
            if (PlayerProgress.targetHp == PlayerProgress.targetMaxHp) {
                segments = barWidth / 4;
            } else {
                segments = barWidth / 4 + 1;
            }

            for (int i = 0; i < segments; ++i) {
                if (i == 0) {
                    graphics.setClip(x + 2, y + 20, 4, 4);
                    graphics.drawImage(images[8], x + 2, y + 20 - 8, 0);
                } else if (i < segments - 1) {
                    graphics.setClip(x + 2 + (i << 2), y + 20, 4, 4);
                    graphics.drawImage(images[8], x + 2 + (i << 2) - 4, y + 20 - 8, 0);
                } else {
                    if (PlayerProgress.targetHp == PlayerProgress.targetMaxHp) {
                        graphics.setClip(x + 2 + (i << 2), y + 20, 4, 4);
                    } else {
                        graphics.setClip(x + 2 + (i << 2), y + 20, barWidth % 4, 4);
                    }

                    graphics.drawImage(images[8], x + 2 + (i << 2) - 8, y + 20 - 8, 0);
                }
            }

            graphics.setClip(0, 0, Screen.width, Screen.height);
            // Unlike the HP trail, damageDealt is scaled to bar pixels and is halved after it is
            // drawn, not before.
            if (PlayerProgress.damageDealt > 0) {
                graphics.setColor(13124933);
                // For example, a hit of 10 on a 100-HP target at unit 20 draws 8 pixels, and the
                // hit then shrinks to 5 for the next frame.
                graphics.fillRect(x + 2 + barWidth, y + 20,
                        toBarPixels(PlayerProgress.damageDealt, PlayerProgress.targetMaxHp), 4);
                PlayerProgress.damageDealt -= PlayerProgress.damageDealt >> 1;
            }
        }
    }

    /**
     * Computes barUnit * 4 * value / max in long arithmetic, truncated: at unit 11, 30 of 60 gives
     * 22 pixels. A max of 0 throws ArithmeticException.
     */
    private int toBarPixels(int value, int max) {
        return (int) (barUnit * 4 * 1000000L * value / (max * 1000000L));
    }

    /**
     * Same formula as toBarPixels. It is used for the MP bar.
     */
    private int toBarPixelsAlt(int value, int max) {
        return (int) (barUnit * 4 * 1000000L * value / (max * 1000000L));
    }

    /**
     * The first color shows on one frame in eight of GameScreen.frame.
     */
    public static void setAlternatingColor(Graphics graphics, int firstColor, int secondColor) {
        if (GameScreen.frame % 8 == 0) {
            graphics.setColor(firstColor);
        } else {
            graphics.setColor(secondColor);
        }
    }

    /**
     * Once at least 1000 ms have passed since lastTime and HP is below max, it heals 1 HP in modes
     * 0 to 9, 11, 16 and 17, plus 2 more when equipSlots[4] is 24. In other modes, only those 2
     * are healed. At full HP, lastTime is set to 0, which stops recovery until it is set above 0
     * again.
     */
    public final void tickRecovery() {
        if (gameState.lastTime > 0L) {
            gameState.timer = GameView.timeMillis();
            gameState.counter = gameState.timer - gameState.lastTime;
            if ((int) gameState.counter / 1000 >= 1) {
                if (PlayerProgress.hp < PlayerProgress.maxHp) {
                    gameState.lastTime = GameView.timeMillis();
                    if (GameConfig.mode == 11 || GameConfig.mode >= 0 && GameConfig.mode <= 9 || GameConfig.mode == 16 || GameConfig.mode == 17) {
                        PlayerProgress.healHp(1);
                        if (PlayerProgress.equipSlots[4] == 24) {
                            PlayerProgress.healHp(2);
                        }

                        return;
                    }

                    if (PlayerProgress.equipSlots[4] == 24) {
                        PlayerProgress.healHp(2);
                        return;
                    }
                } else {
                    gameState.lastTime = 0L;
                }
            }
        }
    }

    /**
     * Fills the first free slot, one per call, while spawnPending is set. kind is 0 or 1, size is
     * kind + 2 and speed is 1 to 5. The last slot always gets speed 5 and ends the burst. Sparks
     * are not freed here or in updateSparks, so no slot frees up again before clearSparks.
     */
    private void spawnSpark(int x, int y) {
        if (sparks != null && spawnPending) {
            for (int i = 0; i < sparks.length; ++i) {
                if (sparks[i] == null) {
                    int kind;
                    int size = (kind = TextUtil.random(0, 1)) + 2;
                    int speed = TextUtil.random(1, 5);
                    if (i == sparks.length - 1) {
                        speed = 5;
                        spawnPending = false;
                    }

                    sparks[i] = new Item(speed, size, x, y, 12, 60, 15, kind);
                    return;
                }
            }
        }
    }

    /**
     * Only sparks in state 1 are drawn, all in the one given color.
     */
    private void drawFlash(Graphics graphics, int color) {
        if (sparks != null) {
            for (int i = 0; i < sparks.length; ++i) {
                if (sparks[i] != null && sparks[i].state == 1) {
                    sparks[i].drawColored(graphics, color);
                }
            }
        }

    }

    /**
     * Every live spark is updated. The current alert ends when the spark in the last slot reaches
     * state 0, whatever the state of the others.
     */
    private void updateSparks() {
        if (sparks != null) {
            for (int i = 0; i < sparks.length; ++i) {
                if (sparks[i] != null) {
                    sparks[i].updateSpark();
                    if (i == sparks.length - 1 && sparks[sparks.length - 1].state == 0) {
                        if (alertLeft) {
                            alertLeft = false;
                        } else if (alertRight) {
                            alertRight = false;
                        } else if (alertBottom) {
                            alertBottom = false;
                        }
                    }
                }
            }
        }

    }

    /**
     * Empties the slots but keeps the array, so a later burst can refill it.
     */
    public final void clearSparks() {
        if (sparks != null) {
            for (int i = 0; i < sparks.length; ++i) {
                if (sparks[i] != null) {
                    sparks[i] = null;
                }
            }
        }

        System.gc();
    }

    /**
     * Does nothing when GameView.hashMismatch11() returns true. It scans from slot 0 and stops
     * after filling a free slot whose index is a positive multiple of 5. With all slots free, that
     * gives 6 particles (0 to 5). If slots 0 to 5 are still alive, it gives 5 (6 to 10).
     */
    public final void spawnDust() {
        if (!GameView.hashMismatch11()) {
            if (dust != null) {
                for (int i = 0; i < dust.length; ++i) {
                    if (dust[i] == null) {
                        int offset = TextUtil.random(1, 32);
                        // Particles start at a random offset of 1 to 32 pixels along the hero, 3
                        // pixels below the hero's bottom edge.
                        int x = gameState.playScene.hero.x - 2 + offset;
                        int y = gameState.playScene.hero.y + gameState.playScene.hero.height + 3;
                        int size = TextUtil.random(3, 5);
                        int spread = size + 5;
                        int type;
                        // Offsets 12 to 20 give type 3, 8 pixels lower. Offsets 6 to 11 and 21 to
                        // 26 give type 2, 4 pixels lower. Offsets 1 to 5 and 27 to 32 give type 1.
                        // For example, offset 15 gives type 3, 8 gives type 2 and 30 gives type 1.
                        if (offset >= 6 && offset <= 26) {
                            if ((offset < 6 || offset >= 12) && (offset <= 20 || offset > 26)) {
                                type = 3;
                                y += 8;
                            } else {
                                type = 2;
                                y += 4;
                            }
                        } else {
                            type = 1;
                        }

                        dust[i] = new Item(size, spread, x, y, 5, 100, type);
                        // at most a few particles are spawned per call
                        if (i > 0 && i % 5 == 0) {
                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * While the effect is active, it resets the clip and fills a 32x20 ellipse 32 pixels below y.
     * The first color shows on one frame in three.
     */
    public static void drawShadow(Graphics graphics, int x, int y, int frame) {
        if (PlayerProgress.effectActive) {
            graphics.setClip(0, 0, Screen.width, Screen.height);
            if (frame % 3 == 0) {
                graphics.setColor(16755200);
            } else {
                graphics.setColor(16772608);
            }

            graphics.fillArc(x, y + 32, 32, 20, 0, 360);
        }
    }

    /**
     * Only dust in state 1 is drawn, and only while the effect is active.
     */
    public final void drawDust(Graphics graphics) {
        if (PlayerProgress.effectActive) {
            graphics.setClip(0, 0, Screen.width, Screen.height);
            if (dust != null) {
                for (int i = 0; i < dust.length; ++i) {
                    if (dust[i] != null && dust[i].state == 1) {
                        dust[i].draw(graphics);
                    }
                }
            }
        }

    }

    /**
     * Finished particles are freed here, which is what lets spawnDust reuse their slots.
     */
    public final void updateDust() {
        if (dust != null) {
            for (int i = 0; i < dust.length; ++i) {
                if (dust[i] != null) {
                    dust[i].updateDust();
                    if (dust[i].state == 0) {
                        dust[i] = null;
                    }
                }
            }
        }

        // The effect ends 31 updates after effectTicks was last zeroed, however much dust was
        // spawned meanwhile, and all dust is dropped then.
        if (++effectTicks > 30) {
            effectTicks = 0;
            clearDust();
            PlayerProgress.effectActive = false;
        }

    }

    /**
     * Empties the slots but keeps the array for the next effect.
     */
    private void clearDust() {
        if (dust != null) {
            for (int i = 0; i < dust.length; ++i) {
                if (dust[i] != null) {
                    dust[i] = null;
                }
            }
        }

        System.gc();
    }

    /**
     * Screen widths other than 176, 208 and 240 keep offsets of 0 and a unit of 20. reset runs for
     * every width.
     */
    private void applyScreenLayout() {
        if (Screen.width == 176) {
            barOffsetX = 32;
            barOffsetY = 23;
            barUnit = 11;
        } else if (Screen.width == 208) {
            barOffsetX = 42;
            barOffsetY = 23;
            barUnit = 16;
        } else if (Screen.width == 240) {
            barOffsetX = 52;
            barOffsetY = 30;
            barUnit = 20;
        }

        reset();
    }

    /**
     * Maps request codes to hint indexes: 0 to 1, 1 and 3 to 2, 4 to 4, 5 to 3 and 6 to 5. Code 2
     * and unknown codes keep the current messageType but still show the hint, which after
     * clearMessage is hint 0.
     */
    public final void showMessage(int message) {
        switch (message) {
            case 0:
                messageType = 1;
                break;
            case 1:
                messageType = 2;
                break;
            case 2:
            default:
                break;
            case 3:
                messageType = 2;
                break;
            case 4:
                messageType = 4;
                break;
            case 5:
                messageType = 3;
                break;
            case 6:
                messageType = 5;
        }

        messageShown = true;
    }

    /**
     * Replaces the dust array with 30 fresh slots, dropping any particles. Sparks, the banner and
     * the effect flag are left as they are.
     */
    private void reset() {
        visible = true;
        spawnPending = false;
        alertLeft = false;
        alertRight = false;
        alertBottom = false;
        clearMessage();
        dust = new Item[30];
    }

    /**
     * Ends the dust effect, the banner and any hint. The alerts, sparks and bar layout are left as
     * they are.
     */
    public final void resetAll() {
        PlayerProgress.effectActive = false;
        effectTicks = 0;
        clearDust();
        bannerShown = false;
        bannerX = Screen.width;
        clearMessage();
    }

    /**
     * messageTimer is left as it is, so the next hint resumes its count.
     */
    public final void clearMessage() {
        messageShown = false;
        messageType = 0;
    }

    /**
     * Loads only when GameView.hashMismatch7() returns false. Otherwise images stays null, and
     * drawBars, which every draw call reaches, reads images[0].
     */
    private void loadImages() {
        if (!GameView.hashMismatch7()) {
            images = new Image[10];
            images[0] = TextUtil.loadImage("/ui/1.png");
            images[1] = TextUtil.loadImage("/ui/5.png");
            images[2] = TextUtil.loadImage("/ui/55.png");
            images[3] = TextUtil.loadImage("/ui/2.png");
            images[4] = TextUtil.loadImage("/ui/333.png");
            images[5] = TextUtil.loadImage("/ui/4.png");
            images[7] = TextUtil.loadImage("/ui/head_2.png");
            images[8] = TextUtil.loadImage("/ui/444.png");
            images[9] = TextUtil.loadImage("/pro/pro_he16.png");
        }
    }
}
