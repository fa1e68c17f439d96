package elements;

import javax.microedition.lcdui.Image;

/**
 * An animated image cut into equal frames, with a position, a frame sequence and one collision
 * box. Frames are numbered row by row from 0. Subclasses draw themselves.
 */
public abstract class Sprite extends ListNode {
    /**
     * Monster walk cycles per direction (0 up, 1 down, 2 left, 3 right). Monster sheets hold four
     * frames per direction row; the fourth, 3 + 4 * direction, is the hurt pose and is left out.
     */
    public static final int[][] walkFrames = {
        {0, 1, 2, 1},
        {4, 5, 6, 5},
        {8, 9, 10, 9},
        {12, 13, 14, 13}
    };

    /** NPC patrol cycles per direction, laid out like walkFrames. */
    public static final int[][] patrolFrames = {
        {0, 1, 2, 1},
        {4, 5, 6, 5},
        {8, 9, 10, 9},
        {12, 13, 14, 13}
    };

    public int x = 0;
    public int y = 0;

    /** Frame size. */
    public int width = 0;
    public int height = 0;

    public Image image = null;

    /** True once the image has been cut into frames. */
    public boolean loaded = false;

    /** Height by which the frame is lifted above its base line. */
    public int offsetY = 0;

    /** Size of the clip a frame is drawn through. */
    public int clipW = 0;
    public int clipH = 0;

    /** Top-left corner of each frame in the image, indexed by frame number. */
    public int[] frameOffsetX = null;
    public int[] frameOffsetY = null;

    public int frameCount = 0;

    /** Frame numbers played in turn; never null after the constructor. */
    public int[] frameSeq = null;

    /** Position in frameSeq. */
    public int frameIndex = 0;

    /** Patrol centre, set by setPosition. */
    public int homeX = 0;
    public int homeY = 0;

    /** Aim point (world pixels). */
    public int targetX = 0;
    public int targetY = 0;

    /** -1 until the sprite is first hit. */
    public int alertLevel = -1;

    /** Collision box, relative to x/y. */
    private int boxX = 0;
    private int boxY = 0;
    private int boxWidth = 0;
    private int boxHeight = 0;

    /** img may be null; the sprite then has no frames and is never drawn. */
    public Sprite(Image img, int frameW, int frameH) {
        image = img;
        width = clipW = frameW;
        height = clipH = offsetY = frameH;
        boxWidth = frameW;
        boxHeight = frameH;

        if (img != null && frameW > 0 && frameH > 0) {
            int cols = img.getWidth() / frameW;
            frameCount = cols * (img.getHeight() / frameH);
            frameOffsetX = new int[frameCount];
            frameOffsetY = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frameOffsetX[i] = (i % cols) * frameW;
                frameOffsetY[i] = (i / cols) * frameH;
            }
        }
        loaded = frameCount > 0;
        setSequence(null);
    }

    /** Places the sprite and makes the spot its patrol centre. */
    public final void setPosition(int x, int y) {
        this.x = homeX = x;
        this.y = homeY = y;
    }

    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** null selects every frame in order. The cycle restarts at its first entry. */
    public final void setSequence(int[] seq) {
        if (seq == null) {
            seq = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                seq[i] = i;
            }
        }
        frameSeq = seq;
        frameIndex = 0;
    }

    /** Selects position i of the sequence; values outside it are ignored. */
    public final void setFrame(int i) {
        if (i >= 0 && i < frameSeq.length) {
            frameIndex = i;
        }
    }

    public final void nextFrame() {
        if (frameSeq.length > 0) {
            frameIndex = (frameIndex + 1) % frameSeq.length;
        }
    }

    /** The frame number shown now (not the position in the sequence). */
    public final int getFrameIndex() {
        return frameSeq[frameIndex];
    }

    public final void setCollisionBox(int bx, int by, int bw, int bh) {
        boxX = bx;
        boxY = by;
        boxWidth = bw;
        boxHeight = bh;
    }

    /**
     * Returns the first cell value other than free under the collision box, row by row, or 0.
     * offX/offY turn x/y into layer pixels; cells outside the layer count as -1.
     */
    public final int collides(short[][] layer, int cellW, int cellH, int free, int offX, int offY) {
        int left = x + offX + boxX;
        int top = y + offY + boxY;
        int lastCol = (left + boxWidth - 1) / cellW;
        int lastRow = (top + boxHeight - 1) / cellH;

        for (int r = top / cellH; r <= lastRow; r++) {
            for (int c = left / cellW; c <= lastCol; c++) {
                int v = (r < 0 || r >= layer.length || c < 0 || c >= layer[r].length) ? -1 : layer[r][c];
                if (v != free) {
                    return v;
                }
            }
        }
        return 0;
    }

    /**
     * Box overlap with o in layer pixels. This sprite is in world pixels shifted one cell right,
     * as in its own collides call; ox/oy shift o the same way.
     */
    public final boolean touches(Sprite o, int ox, int oy) {
        int left = x + TileMap2.cellSize + boxX;
        int top = y + boxY;
        int oLeft = o.x + ox + o.boxX;
        int oTop = o.y + oy + o.boxY;
        return left < oLeft + o.boxWidth && oLeft < left + boxWidth
                && top < oTop + o.boxHeight && oTop < top + boxHeight;
    }

    /** Box overlap with o; both are in world pixels. */
    public final boolean intersects(Sprite o) {
        int left = x + boxX;
        int top = y + boxY;
        int oLeft = o.x + o.boxX;
        int oTop = o.y + o.boxY;
        return left < oLeft + o.boxWidth && oLeft < left + boxWidth
                && top < oTop + o.boxHeight && oTop < top + boxHeight;
    }

    /** Drops this sprite's references; a shared image stays with its other users. */
    public final void release() {
        image = null;
        frameOffsetX = null;
        frameOffsetY = null;
        frameSeq = null;
        loaded = false;
    }
}
