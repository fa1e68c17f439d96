/*
 * Game-wide settings are kept as public static fields that other classes read and change directly.
 * No method here resets them, so each value starts from the initializer shown and lasts for the
 * whole run.
 */
package abcd;

import tools.MidiPlayer;

public final class GameConfig {

	public static int mode = 1;
	public static int subMode = 0;
	public static int tick = 1;
	public static int tickSub = 0;
/** 游戏音频引擎 */
	public static MidiPlayer engine = null;
	public static boolean soundOn = false;
	public static boolean busy = false;
	public static int counter = 0;

	public static int offsetX = 0;
/** Cell counts of the inventory grid (4 x 10) and the bag grid (5 x 6) */
	public static int inventoryCells = 40;
	public static int bagCells = 30;
	public static boolean dirty = false;
/** 颜色表 */
	public static int[] palette = {12686955, 5723992, 2368570, 9496212,
		7843324, 16417673, 3417119, 9462620, 2497048, 920843, 
		10535643, 3974143, 1458586, 2780568, 5066628, 4413540,
		536831, 4176895, 16174165, 15178007};
	public static int limit = 158;
}
