package tools;

/**
 * Screen size, set once by GameMIDlet.loadConfig from the config file.
 */
public final class Screen {

    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;

    /**
     * True when (px, py) lies in the rectangle whose corners are (left, top) and (right, bottom),
     * edges included. The last four arguments are corners, not a size.
     */
    public static boolean isInside(int px, int py, int left, int top, int right, int bottom) {
        return px >= left && px <= right && py >= top && py <= bottom;
    }
}
