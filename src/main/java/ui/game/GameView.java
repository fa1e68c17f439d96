/*
 * Runs two unrelated jobs on one full-screen Canvas. In the game, the owner calls paintScreen,
 * update and onKey, and the static screenState picks which sub-screen draws and takes keys: a
 * six-tab bar, save and load slot lists, a settings menu, a paged help reader, a quest panel, and
 * shop, inventory and item panels; saves are written through RecordStorage. At start-up, the
 * public constructor unpacks the bundled byte table with RC4 keyed from a SHA-1 digest, checks a
 * trailing SHA-1 digest, and takes twenty check values and a splash image from the result. run
 * then paints a fixed number of splash frames, increments splashDone, and calls back into the
 * MIDlet. Until that happens, timeMillis, openResource and currentDisplayable return 0 or null.
 */
package ui.game;

import abcd.Game;
import abcd.GameConfig;
import abcd.GameMIDlet;

import abcd.rms.RecordStorage;

import elements.HelpPanel;
import elements.PlayerProgress;
import elements.QuestPanel;
import elements.SlotData;
import elements.TileMap;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import tools.GameTexts;
import tools.ImageClip;
import tools.KeyMapper;
import tools.Screen;
import tools.TextUtil;

/**
 * run holds only the splash loop, which startSplash starts on its own thread; the menu methods run
 * on whatever thread calls them.
 */
public final class GameView extends Canvas implements Runnable {

    /**
     * Values used here: 0 tab bar, 3 inventory, 4 item browser, 5 shop screen, 6 save slots, 7
     * load slots, 8 settings, 10 help, 11 save confirm, 12 no saves left, 13 purchase done, 14
     * save running or finished, 15 quests, 20 shop panel. The field is static, so every instance
     * reads and writes the same value.
     */
    public static int screenState; // current UI screen state
    public Game controller; // the main controller reference
    public GameScreen game; // the GameScreen reference
    /**
     * Created the first time the quests entry is chosen in settings and kept afterwards, so the
     * quest screen reopens with its earlier state. State 15 is only entered after this is set, and
     * the footer code in paintScreen reads it without a check.
     */
    public QuestPanel questPanel;
    /**
     * Five images from loadIcons. Index 0 is the tab bar background, 1 is the tab label strip, 2
     * is the tile source for tileMap, and 4 and 3 are passed to the help panel in that order.
     */
    public Image[] icons; // UI icon table (images)
    /**
     * Rebuilt by buildTileMap each time tab 1, 2 or 5 opens. The paint paths for states 6, 7, 11
     * and 14 skip the frame and slot text while it is null.
     */
    public TileMap tileMap; // UI tile map (menus)
    public Vector helpLines; // UI list (help text)
    /**
     * Ranges over 0 to 5 and wraps at both ends. openTab maps it to a screen, and paintTabLabels
     * highlights it.
     */
    public int tabIndex; // UI tab index (bottom menu)
    /**
     * Only the help key handler reads it. When it is true, backing out of help returns to play
     * instead of settings; init and that handler both set it back to false.
     */
    public boolean openedFromGame;
    /**
     * Two slots by six values: hour, minute, second, year, month 1 to 12, and day. A -1 in column
     * 0 marks an empty slot, and the slot painters and loadSlot test only that column.
     */
    public int[][] slotTimes; // per-slot timestamps
    /**
     * Scratch objects that writeSave replaces on every save and releaseResources drops.
     */
    public Calendar calendar; // scratch calendar
    public Date date; // scratch date
    public ShopPanel shopPanel;
    public InventoryScreen inventoryScreen;
    /**
     * Opened by tab 4 into screenState 4. The settings menu itself is drawn by paintSettings, not
     * by this object.
     */
    public ItemBrowser itemBrowser; // settings panel
    public ShopScreen shopScreen;
    /**
     * Filled from PlayerProgress when a save is confirmed, at the index of the chosen slot, so the
     * slot list shows the new level while the write is still pending.
     */
    public int[] slotLevels; // levels per slot
    public int[] slotHp; // hp per slot
    /**
     * 0 or 1 in the save and load lists, where it also picks the storage slot. In settings it
     * indexes GameTexts.menuItems.
     */
    public int cursor; // selected slot or menu entry
    /**
     * Pixel width of a four-character string, measured once in init. paintSettings uses it to
     * center the label and to right-align the value.
     */
    private int labelWidth;
    public HelpPanel helpPanel; // help panel renderer
    /**
     * Index into GameTexts.helpTitles. Chapters 0 to 2 build a wrapped text list, chapter 3 uses
     * two pages with no list, and leaving help resets it to 0.
     */
    private int helpChapter;
    /**
     * List geometry set by layoutList and handed to the help panel. listHeight is only used to
     * derive linesPerPage.
     */
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int linesPerPage;
    /**
     * Starts at 1. buildList sets it from the wrapped line count, and chapter 3 sets it to 2
     * directly.
     */
    private int pageCount;
    /**
     * Current help page, kept between 0 and pageCount - 1 by the wrap in handleHelpKey.
     */
    private int page;
    /**
     * Set when a save is confirmed and cleared by saveIfPending after the write. While it is true,
     * state 14 ignores keys and shows the updating message.
     */
    public boolean saving; // saving flag
    /**
     * Grids of 13 rows by 11 columns for tileMap. In each rectangle the cells 1, 2, 3 run along
     * the top, 4, 5, 6 down the middle rows, and 7, 8, 9 along the bottom; all other cells are 0.
     * settingsLayout holds one rectangle 7 wide and 5 tall, slotLayout one 9 wide and 7 tall, and
     * shopLayout two 9-wide rectangles, 6 and 3 rows tall, stacked.
     */
    public int[][] settingsLayout;
    public int[][] slotLayout;
    public int[][] shopLayout;

    /**
     * Twenty entries. loadSplash fills each with the decimal text of a 4-byte big-endian value,
     * paint then rewrites each through decodeString, and the hashMismatch methods hash them.
     */
    private static String[] checkStrings;
    /**
     * loadSplash replaces this with the unpacked bytes and then sets it to null, so its contents
     * exist only while the splash view is being built.
     */
    private static byte[] data; // packed splash resource
    /**
     * Counts how many checkStrings entries paint has already converted, from 0 up to 20.
     */
    private int decodedCount = 0;
    /**
     * Milliseconds per splash frame. It is also the fixed step run adds to elapsed for each shown
     * frame.
     */
    private int frameDelay;
    /**
     * Splash length in the same units as elapsed. With a step of 64, the loop needs 2048 / 64 = 32
     * shown frames.
     */
    private long splashDuration;
    /**
     * Static, so the hash checks still read it after the splash. The splash constructor resets it
     * to 0, and run only adds to it.
     */
    private static long elapsed;
    /**
     * Set by the splash constructor. currentDisplayable, finishSplash and the failure path of
     * loadSplash all need it.
     */
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * The first byte of a packed blob must equal this for unpack to accept it.
     */
    private byte formatVersion = 2;
    /**
     * RC4 permutation of 0 to 255, held as signed bytes, so values from 128 up read as negative
     * numbers.
     */
    private final byte[] rc4State = new byte[256];
    /**
     * RC4 stream counters, saved between rc4Crypt calls so that consecutive calls continue one
     * keystream.
     */
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining words A to E, set by sha1Reset, advanced by each sha1Block and written out by
     * sha1Final.
     */
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Bits in whole 64-byte blocks processed so far. Bytes still in buffer are added only in
     * sha1Final.
     */
    private long bitCount;
    /**
     * Number of pending bytes in buffer, always 0 to 63 between calls.
     */
    private int bufferLength;
    /**
     * Holds the partial block and is reused for padding. sha1Final sets it to null, which marks
     * the digest as finished.
     */
    private byte[] buffer;
    /**
     * The 80-word message schedule, allocated per reset and reused for every block.
     */
    private int[] words;
    /**
     * 0 until run finishes its loop, then incremented. The static gates and paint test it against
     * 1.
     */
    private static int splashDone;
    /**
     * hashMismatch7, 11 and 19 each compare the entry with their own index against a hash of the
     * matching checkStrings entry minus elapsed.
     */
    private static int expectedHash0 = 1034485178;
    private static long expectedHash1 = -1429289997;
    private static int expectedHash2 = 541156400;
    private static long expectedHash3 = 19546;
    private static int expectedHash4 = -896707386;
    private static long expectedHash5 = -1312988850;
    private static int expectedHash6 = 940297622;
    private static long expectedHash7 = 136733739;
    private static int expectedHash8 = 1665514368;
    private static long expectedHash9 = -1046724982;
    private static int expectedHash10 = -500986963;
    private static long expectedHash11 = 826587564;
    private static int expectedHash12 = -1706100793;
    private static long expectedHash13 = -118880052;
    private static int expectedHash14 = 826587564;
    private static long expectedHash15 = 1268664019;
    private static int expectedHash16 = -353283240;
    private static long expectedHash17 = 19526;
    private static int expectedHash18 = 466150582;
    private static long expectedHash19 = 153302100;

    static {
        // Twenty empty slots; loadSplash fills them from the unpacked data.
        checkStrings = new String[20];
        // Packed blob read by unpackData. Its first byte is 2, which matches formatVersion, and
        // unpack needs at least 36 bytes.
        data = new byte[]{
                2, -35, 88, 3, 126, -127, 99, -54, -32, 17, -31, -51, -78, -3, -44, 44,
                90, 113, -67, 42, 8, 97, 13, 112, 84, 119, -33, 63, 92, -25, -87, -49,
                19, 89, -102, -11, 38, -96, -120, 57, -34, 76, -93, -54, 85, -69, 39, 7,
                72, -18, -25, 125, 49, -33, 102, 10, 92, -57, -94, -27, 67, -82, 53, -75,
                -96, 113, -107, 3, -11, -108, 101, -85, 6, 81, -97, 69, -108, -50, -81, -109,
                -95, 58, -11, 99, -74, -107, 86, 75, 27, 72, 32, 61, -104, 79, -32, -19,
                19, -7, 47, -4, 89, 100, 102, -39, -24, 73, -101, -50, 58, 78, -9, -90,
                -33, -6, -73, -100, -68, 106, 87, -86, 15, 27, 44, 29, 58, 90, 37, -60,
                -85, 3, 19, 2, 94, 12, 50, 6, -85, 70, 35, -62, -47, 23, -98, -79,
                17, -17, 21, 64, 91, -33, -115, -81, 99, 6, 67, 79, 28, 69, -106, -101,
                -69, -46, -77, 99, 92, 2, -24, -48, 106, 9, -74, 98, -49, 92, 13, -59,
                -116, 93, -122, 68, 75, -15, 46, -84, 125, 111, 36, 110, -49, 38, -92, -54,
                -23, 105, 123, -12, 23, -52, -17, 24, -128, 83, -94, 112, 125, 49, -108, -38,
                1, 8, 116, -79, 71, 80, -125, 58, 6, 54, -67, -45, 29, -84, -74, -58,
                -92, 77, 118, 84, -41, 112, 120, -25, 69, 8, -43, -11, -45, -22, -7, 93,
                -2, -32, -77, 92, 76, 53, -116, -99, 66, 43, 104, 81, 125, 70, -63, -23,
                -20, 33, -52, -86, 91, -90, 16, 91, -25, -124, 83, -47, -7, -76, -79, 102,
                15, -27, -4, 23, 94, -114, -109, 92, 99, 124, -87, -2, -99, -60, -87, -2,
                124, 114, -5, -94, -78, -112, -85, 75, -6, -58, -105, 50, -86, -5, -58, 95,
                25, 25, -103, 70, 25, 104, 89, -14, 81, -75, 80, -118, 53, 10, 62, -50,
                120, -87, 48, -13, -39, 93, 27, 51, -27, -110, -31, -53, -39, 75, 38, 123,
                28, -56, -76, 70, 52, -59, 19, 20, -105, 117, -67, -3, -79, 95, 56, -26,
                83, 110, -122, 112, 4, -38, -15, -35, 118, -7, 117, 96, -104, -48, -27, 93,
                -103, -48, -20, -121, 34, -85, 121, -62, 46, -86, 2, -86, 88, 18, 82, -44,
                -80, -127, -124, -39, 8, 118, 0, 91, 114, -2, -122, 117, -103, 55, 0, 120,
                -84, -92, -93, -71, 76, 59, -55, -31, 52, -4, -20, -27, 124, -101, 7, 11,
                47, 85, 44, -13, 125, -30, -28, -79, 24, 53, -5, 108, 58, -4, -34, -93,
                65, 122, -67, -107, 124, 9, -127, 35, -69, -96, -115, -76, 47, -6, 27, -21,
                -89, -55, -70, -124, -82, -99, -25, -71, 120, 103, -2, 6, 55, -113, 127, -12,
                17, -31, -97, -66, 34, -14, 36, 40, -87, -84, -124, -26, 33, 108, 18, 62,
                -71, 122, 110, 85, 30, -103, 82, 12, 95, 99, 105, -64, -73, 69, 49, -19,
                -42, -101, -29, -101, 52, 47, -2, -106, 32, -101, -101, 88, 81, 46, 48, 9,
                -47, 115, 64, 48, 40, -33, 64, 91, 32, 53, 52, 77, -16, -58, -102, 126,
                79, 77, 55, -75, 23, 95, -109, -28, -70, 102, -113, -127, 40, 78, -99, 25,
                -121, 1, -120, -45, 17, -120, 31, 90, 118, 95, 27, 68, 34, 118, -28, 26,
                19, 47, 51, 41, -60, 8, -69, 17, -54, -65, -10, 44, -80, -92, 15, -70,
                76, 11, -64, -25, 63, -111, 64, 44, 34, -75, 83, -125, 72, -82, 106, 1,
                28, 58, 112, 105, -62, -83, -70, 113, -128, -117, -116, 30, 105, -23, 56, -35,
                1, -120, 10, 41, -66, 108, 39, 75, 103, -71, -27, 31, -123, -63, -79, -28,
                22, 90, -50, -43, 22, 88, -127, -62, -64, -102, -81, 60, 88, 100, -112, 124,
                -106, -57, 117, -55, -98, 5, -105, 94, 100, -66, 114, -128, -8, -77, -22, 71,
                2, -127, -58, 77, 48, 123, -95, -116, -15, 70, -46, 64, -52, 23, -82, -84,
                85, -110, -71, 52, -121, -36, 80, 21, -73, -3, -13, 45, 49, 123, -97, 98,
                -26, -119, -7, -97, -83, -98, 27, 55, -98, -15, -98, -84, -100, -10, -93, 61,
                51, 114, 22, -46, -14, 5, -117, 40, 15, 41, 82, 95, -126, 16, -123, -102,
                60, -97, 124, -64, 3, 111, 10, 41, 11, 25, 86, -103, 67, -65, -74, 77,
                75, 82, 60, 87, 117, -122, 89, -65, 32, 81, -95, -59, -15, 104, 34, 96,
                -101, 77, -119, -89, -4, -53, -11, -37, 0, -50, 112, -34, 4, -88, -125, 104,
                39, 50, 60, 100, -21, -34, -37, 51, 122, -16, 106, 36, -32, -41, -2, -27,
                75, 2, 99, -40, 22, -1, 106, 102, 63, 61, 122, -126, -122, -77, -55, -48,
                -90, -33, -48, 28, -20, 1, 40, -67, 97, 62, -71, -99, -15, 1, -118, 71,
                -24, 32, -89, -45, 121, 111, -41, -121, 75, -18, 117, 4, -110, -94, -29, 79,
                -91, 22, 103, 42, -26, 123, -84, 54, -11, 72, 5, -115, 40, -92, 101, -35,
                68, -105, 101, -54, -29, 110, -103, -122, -76, 102, -56, -46, -117, 88, -16, -60,
                -81, -49, -53, -90, -89, -103, 76, 46, 115, -124, -70, 61, -128, -38, -65, -83,
                -99, -97, 127, -96, 31, -47, -80, 107, -112, 38, 123, -127, -47, -89, 88, -84,
                -56, -40, -2, -90, 72, 64, -47, -78, 114, -110, 83, 87, -21, 107, 78, -53,
                -128, 26, -11, -98, 113, -25, -48, 56, -78, 37, -47, -67, -12, -68, 41, 81,
                -80, -78, 112, 126, -125, -106, -75, -57, -120, -64, -6, -45, -101, 106, -64, -38,
                65, 2, -108, 29, 100, -17, 82, 21, -77, -60, 73, 68, -60, -85, -10, 30,
                -92, 96, 33, 126, -114, 25, -78, -124, 3, 119, 106, 34, -5, -102, -55, -112,
                55, 60, -38, -4, -126, 115, -31, -21, -70, 62, 66, -19, 104, -35, -74, 56,
                -17, -20, -94, 74, -91, 58, -6, 110, 80, 78, 117, 22, -33, -34, -94, 101,
                -125, 8, -83, -121, -21, -97, 16, 78, -86, 22, 102, -92, 84, -98, 15, 83,
                79, -123, 117, 59, 86, 15, -88, -107, 39, -117, 112, -39, 76, -76, -102, -118,
                -115, 98, -120, 7, -14, 16, -112, 19, 121, 1, 29, 44, 22, -57, -58, -111,
                11, 39, -35, 52, 105, 8, 113, 94, 67, -121, -21, -78, -109, 69, 49, 31,
                -112, -60, 84, -22, 30, 91, -38, 5, 73, 55, -90, -121, -124, -102, -74, -33,
                -7, -54, 4, -114, 68, -83, -74, -30, -72, -122, 13, 90, 52, 106, 13, -69,
                53, 106, -90, 51, 121, -115, -117, 90, -123, 3, 103, 103, -104, -12, 49, 116,
                -94, -90, 12, -105, 70, -21, 124, -18, -81, 88, 124, -17, 67, 112, -95, 84,
                60, -53, -107, 52, 91, 88, 123, 103, 75, 98, 92, 64, -110, -78, 109, 126,
                110, -108, 75, 25, -91, 79, 24, 99, -111, 14, -15, 64, -95, 55, 12, -78,
                -14, 36, -66, 48, 111, -62, 52, -8, 24, 93, 54, -70, -42, 79, 100, -115,
                65, 61, -82, 55, 83, 28, 41, 68, 96, -4, -98, 81, -128, 6, -100, 55,
                -21, -102, 22, 99, -107, -88, 110, 119, -57, -45, -103, 93, -12, -58, -84, 97,
                -39, -36, -68, 119, 53, -123, -114, -53, 24, 107, 97, 48, 63, 42, -104, -49,
                -67, -43, 81, 62, -104, 11, 6, -62, -90, -17, -106, -81, 71, 59, -58, -55,
                -11, -59, -67, 86, -119, -48, -39, 55, -25, -18, -88, -88, -27, 26, 117, 36,
                -38, -46, 22, 37, 39, 13, 113, 127, 57, 22, 104, 4, -13, 7, -100, 34,
                -30, -97, 32, -83, 13, -48, 74, -127, -52, 68, -123, -99, -48, 18, 79, 119,
                52, -84, -61, -60, 106, 94, 6, 11, -57, 26, -2, -93, 59, -103, -118, 83,
                122, -101, 5, -5, -96, -92, 18, 69, 62, 88, -2, -113, 75, 7, 116, 113,
                32, -109, -29, -37, -68, -38, -97, -37, 12, 84, -23, 40, 14, -110, -49, -33,
                -84, 41, 82, -10, 32, -47, 55, -116, 43, 32, -5, 48, 76, -125, -24, -64,
                -94, -98, -64, -77, -110, 78, -109, -18, 88, 10, 81, 75, -93, 52, 9, -48,
                -82, -100, -47, -64, -32, -70, 79, -92, 14, 34, -15, -77, -85, -81, -10, -84,
                74, -104, -23, -88, 6, -97, -68, 3, -68, -73, 60, -105, 123, -127, -77, -71,
                -83, 94, 112, 15, 24, 117, -96, 71, 73, -31, 24, 63, 99, -32, -31, -29,
                109, 125, 108, 66, -113, 63, 9, -96, -72, 81, -120, -6, 116, 43, -102, 2,
                -15, 96, -122, -5, 103, -125, -17, 57, -68, -116, 43, 35, 63, -12, -75, 71,
                114, 106, -6, 89, -67, -44, 8, -33, -19, 47, 58, -119, 37, 111, 73, -78,
                -7, 106, -41, -15, 50, -97, -80, -92, 48, 76, 26, -122, -30, 15, -10, 44,
                74, 4, 25, 48, -117, -86, -110, 23, 71, 53, 10, -66, 66, -39, 70, -76,
                78, -84, -58, -96, 122, 77, -93, -122, -100, 74, -127, -106, -32, -82, -54, 70,
                -67, -124, -43, -124, 96, -42, -49, -38, -65, 14, -124, -36, -52, 112, 21, 105,
                85, -103, -3, 125, -6, -120, -9, 2, 105, -115, -72, 120, -51, 123, 73, -41,
                107, -13, 107, 44, -36, -112, -16, 42, 59, 99, 108, 95, -80, 37, 25, 26,
                -59, 71, 21, -80, -28, -39, 13, 77, -24, -125, -37, 107, -23, -43, 38, 66,
                6, -74, 78, 2, -108, 20, -41, 56, 17, 85, 83, -27, 8, -52, 75, 121,
                -75, 32, -41, 33, -75, 102, -16, 18, -68, 87, 66, 103, 10, 78, 36, -14,
                -100, -47, -115, -100, 22, -28, -87, 75, -96, 35, 79, -96, -90, -49, -9, 118,
                -56, 100, 117, -15, -18, -42, -64, 31, 77, 45, -123, 26, -38, -19, -7, 127,
                82, -61, 111, 34, 98, -90, -2, 122, 24, 38, -52, -73, 21, 10, 57, 122,
                30, -82, 28, 75, 50, -7, 34, 110, 94, -94, 10, -98, 92, 20, -45, -46,
                -35, -77, -60, -94, -115, 38, -99, -49, -38, -38, 2, 52, -105, -4, 15, -52,
                -104, -53, 118, -126, 110, 59, 40, -12, -7, -102, 69, 24, -48, 92, 108, 9,
                -79, -4, -56, 64, 97, 28, 44, 104, 55, 76, -76, 79, 35, -128, 48, 17,
                -114, 27, -27, 115, 89, 92, -104, 70, 76, -84, -10, -29, -20, -33, 0, 70,
                -20, -102, -85, -122, -69, 104, -25, -39, 77, -10, -83, -90, 118, 103, -67, 85,
                -16, -40, -37, -55, 108, 17, -87, -48, -69, 115, -9, 14, 83, -71, 95, -34,
                -73, -92, -57, -112, 117, -65, -27, 95, -71, 29, -81, 106, 70, 71, 97};
        // Both statics start at 0: the splash is not finished, and the menu opens on the tab bar.
        splashDone = 0;
        screenState = 0;
    }

    /**
     * Builds the in-game menu view. It resets every menu field explicitly, stores the two
     * collaborators, lets init measure text and load icons, and creates the help panel last. None
     * of the splash fields are prepared on this path.
     */
    GameView(Game controller, GameScreen game) {
        this.controller = null;
        this.game = null;
        questPanel = null;
        icons = null;
        tileMap = null;
        helpLines = null;
        tabIndex = 0;
        openedFromGame = false;
        // Both slots start empty, since -1 in column 0 means no save.
        slotTimes = new int[][]{{-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}};
        shopPanel = null;
        inventoryScreen = null;
        itemBrowser = null;
        shopScreen = null;
        // Level and hp shown per slot, indexed by cursor.
        slotLevels = new int[]{0, 0};
        slotHp = new int[]{0, 0};
        cursor = 0;
        labelWidth = 0;
        helpPanel = null;
        helpChapter = 0;
        listX = 0;
        listY = 0;
        listWidth = 0;
        listHeight = 0;
        linesPerPage = 0;
        pageCount = 1;
        page = 0;
        saving = false;
        settingsLayout = new int[][]{
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 1, 2, 2, 2, 2, 2, 3, 0, 0},
                {0, 0, 4, 5, 5, 5, 5, 5, 6, 0, 0},
                {0, 0, 4, 5, 5, 5, 5, 5, 6, 0, 0},
                {0, 0, 4, 5, 5, 5, 5, 5, 6, 0, 0},
                {0, 0, 7, 8, 8, 8, 8, 8, 9, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        slotLayout = new int[][]{
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 1, 2, 2, 2, 2, 2, 2, 2, 3, 0},
                {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0},
                {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0},
                {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0},
                {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0},
                {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0},
                {0, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        shopLayout = new int[][]{
                {0, 1, 2, 2, 2, 2, 2, 2, 2, 3, 0},
                {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0},
                {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0},
                {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0},
                {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0},
                {0, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0},
                {0, 1, 2, 2, 2, 2, 2, 2, 2, 3, 0},
                {0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0},
                {0, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        this.controller = controller;
        this.game = game;
        init();
        helpPanel = new HelpPanel();
    }

    private void init() {
        // Measures the four-character string for "quest hint"; paintSettings centers its label on
        // this width.
        labelWidth = TextUtil.stringWidth("任务提示");
        openedFromGame = false;
        // Icons must be loaded before any tab is painted, because paintTabs and buildTileMap read
        // them by index.
        loadIcons();
    }

    private void loadIcons() {
        icons = null;
        icons = new Image[5];
        // Indices matter: paintTabBackground reads 0, paintTabLabels reads 1, buildTileMap reads
        // 2, and the help page reads 3 and 4.
        icons[0] = TextUtil.loadImage("/ui/8.png");
        icons[1] = TextUtil.loadImage("/ui/9.png");
        icons[2] = TextUtil.loadImage("/ui/6.png");
        icons[3] = TextUtil.loadImage("/ui/21.png");
        icons[4] = TextUtil.loadImage("/ui/20.png");
    }

    /**
     * Drops the previous map and runs System.gc before building the next one, so two maps are not
     * held at the same time. Tiles are 16 by 16 cells cut from icons[2]. tabIndex picks the grid;
     * openTab calls this for tabs 1, 2 and 5. For tabs 3 and 4 the map is built but no layout is
     * set.
     */
    private void buildTileMap() {
        tileMap = null;
        System.gc();
        tileMap = new TileMap(icons[2], 16, 16);
        switch (tabIndex) {
            case 0:
                tileMap.setLayout(shopLayout, 176);
                return;
            case 1:
                tileMap.setLayout(slotLayout, 176);
                return;
            case 2:
                tileMap.setLayout(slotLayout, 176);
                return;
            case 3:
            case 4:
            default:
                return;
            case 5:
                tileMap.setLayout(settingsLayout, 176);
        }
    }

    /**
     * Draws the sub-screen for screenState, then the HUD on top of it except in help, then the
     * soft-key hints along the bottom. State 0 draws only the HUD and the tab bar. Every other
     * state gets the right-hand hint, and states 10 and 15 can also get a left-hand one.
     */
    public final void paintScreen(Graphics g) {
        g.setFont(TextUtil.font);

        switch (screenState) {
            case 3:
                if (inventoryScreen != null) {
                    inventoryScreen.paint(g);
                }
                break;
            case 4:
                if (itemBrowser != null) {
                    itemBrowser.paint(g);
                }
                break;
            case 5:
                if (shopScreen != null) {
                    shopScreen.paint(g);
                }
                break;
            case 6:
                if (tileMap != null) {
                    tileMap.paint(g);
                    paintSlots(g);
                }
                break;
            case 7:
                if (tileMap != null) {
                    tileMap.paint(g);
                    paintSlots(g);
                }
                break;
            case 8:
                paintSettings(g);
                break;
            // Help clears the screen to black, then passes the list geometry, the current page and
            // images from the HUD and icons to the help panel. It draws nothing more until
            // buildList has made helpLines.
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                if (helpLines != null) {
                    helpPanel.paint(g, helpChapter, helpLines, listX, listY, listWidth, linesPerPage, page, game.playScene.centerIcon, game.hud.images[0], game.hud.images[4], game.hud.images[7], game.hud.images[8], icons[4], icons[3], game.hud.images[2]);
                }
                break;
            case 11:
                if (tileMap != null) {
                    tileMap.paint(g);
                    paintSlots(g);
                }
                // In mode 15 the box shows the save-disabled text, and handleConfirmSaveKey sends
                // any key back to play without writing.
                if (GameConfig.mode == 15) {
                    TextUtil.drawMessageBox(g, GameTexts.saveDisabledMessage, Screen.centerX, Screen.centerY, 13874758, 16777134, 0, 14858596, 0, 0);
                } else {
                    TextUtil.drawMessageBox(g, "是否更新存档", Screen.centerX, Screen.centerY, 13874758, 16777134, 0, 14858596, 0, 0);
                }
                break;
            case 12:
                paintNoSaves(g);
                break;
            case 13:
                paintPurchased(g);
                break;
            // While saving is true the box reads "updating...". update performs the write and
            // clears the flag, so the next paint shows "save succeeded".
            case 14:
                if (tileMap != null) {
                    tileMap.paint(g);
                    paintSlots(g);
                    if (saving) {
                        TextUtil.drawMessageBox(g, "更新中...", Screen.centerX, Screen.centerY, 13874758, 16777134, 0, 14858596, 0, 0);
                    } else {
                        TextUtil.drawMessageBox(g, "存档成功", Screen.centerX, Screen.centerY, 13874758, 16777134, 0, 14858596, 0, 0);
                    }
                }
                break;
            case 15:
                if (questPanel != null) {
                    questPanel.paint(g);
                }
                break;
            default:
                break;
            case 20:
                if (shopPanel != null) {
                    shopPanel.paint(g);
                }
        }

        // The help page paints its own full black background, and the HUD is not drawn over it.
        if (screenState != 10) {
            game.hud.draw(g);
        }

        // The tab bar is drawn after the HUD, so it sits on top, and no corner hints are drawn.
        if (screenState == 0) {
            paintTabs(g);
            return;
        }

        // State 5 gets only the right-hand hint. States 15 and 10 may add a left-hand hint at x 0,
        // using frames of the same 29 by 15 strip.
        if (screenState != 5) {
            if (screenState == 15) {
                g.setColor(16777215);
                g.setFont(TextUtil.font);
                // Frame 6 is shown when the selected quest's state is above 0 and the panel has
                // more than one page. Frame 2 is shown when the panel is open and the selected
                // quest's state is 0.
                if (QuestPanel.questStates[questPanel.selectedIndex] > 0 && questPanel.pageCount > 1) {
                    ImageClip.drawStrip(g, game.playScene.centerIcon, 6, 29, 15, 0, Screen.height - 15);
                } else if (questPanel.panelOpen && QuestPanel.questStates[questPanel.selectedIndex] == 0) {
                    ImageClip.drawStrip(g, game.playScene.centerIcon, 2, 29, 15, 0, Screen.height - 15);
                }
            } else if (screenState == 10) {
                // Help shows the left-hand hint only when there is more than one page to flip
                // through.
                if (pageCount > 1) {
                    ImageClip.drawStrip(g, game.playScene.centerIcon, 6, 29, 15, 0, Screen.height - 15);
                }
            } else if (screenState == 8 && screenState == 0) {
                return;
            }
        }

        // Frame 4 sits flush with the bottom-right corner: 29 pixels in from the right edge and 15
        // up from the bottom.
        ImageClip.drawStrip(g, game.playScene.centerIcon, 4, 29, 15, Screen.width - 29, Screen.height - 15);
    }

    /**
     * The bar is 29 pixels tall and sits on the bottom edge. The background goes down first, then
     * the labels.
     */
    private void paintTabs(Graphics g) {
        int top = Screen.height - 29;

        this.paintTabBackground(g, top);
        this.paintTabLabels(g);
    }

    /**
     * Tabs start at so = centerX - 85 and are 28 pixels apart. For example, with centerX 120, so
     * is 35, tab 3 is clipped from x 120 and is 28 wide, and tab 5 runs from 175 to 206.
     */
    private void paintTabBackground(Graphics g, int hs) {
        int gx, gw, so = (Screen.centerX - 85);

        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                g.setClip(so - 3, hs, 31, 29);
                g.drawImage(icons[0], so - 3, hs, 20);
                continue;
            }

            // Tabs 3 and 4 are shifted one pixel right, tab 2 is 29 wide and tab 5 is 31 wide. The
            // clips therefore run from so - 3 to so + 171, with tab 5 overlapping tab 4 by one
            // pixel.
            if (i == 5) {
                gx = so + (i * 28);
                gw = 31;
            } else if (i > 2) {
                gx = so + 1 + (i * 28);
                gw = 28;
            } else if (i == 2) {
                gx = so + (i * 28);
                gw = 29;
            } else {
                gx = so + (i * 28);
                gw = 28;
            }

            // each tab shows its own slice of the shared background image
            g.setClip(gx, hs, gw, 29);
            // Because the image is drawn at gx - 3 and the clip starts at gx, every tab after the
            // first shows the image from its column 3 onward. Tab 0 is drawn at so - 3 and shows
            // the image from column 0. Anchor 20 is TOP|LEFT.
            g.drawImage(icons[0], gx - 3, hs, 20);
        }

        // Restores the full-screen clip, otherwise later drawing would be cut to the last tab.
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    /**
     * Label i is frame i of icons[1], 23 by 11 pixels, at x = centerX - 82 + 28i, with tabs 3 and
     * 4 one pixel further right to match the background. For example, centerX 120 and tab 3 give x
     * = 120 - 81 + 84 = 123. The selected tab first gets a filled 23 by 11 highlight at the same
     * spot.
     */
    private void paintTabLabels(Graphics g) {
        int top = Screen.height - 20;

        for (int i = 0; i < 6; i++) {
            if (i == tabIndex) {
                g.setColor(11731207);
                if (i < 3) {
                    g.fillRect(Screen.centerX - 82 + (i * 28), top, 23, 11);
                } else if (i == 5) {
                    g.fillRect(Screen.centerX - 82 + (i * 28), top, 23, 11);
                } else {
                    g.fillRect(Screen.centerX - 81 + (i * 28), top, 23, 11);
                }
            }

            if (i < 3) {
                ImageClip.drawStrip(g, icons[1], i, 23, 11, Screen.centerX - 82 + (i * 28), top);
            } else if (i == 5) {
                ImageClip.drawStrip(g, icons[1], i, 23, 11, Screen.centerX - 82 + (i * 28), top);
            } else {
                ImageClip.drawStrip(g, icons[1], i, 23, 11, Screen.centerX - 81 + (i * 28), top);
            }
        }
    }

    /**
     * Fills the whole screen with one packed RGB color; callers pass 0 for black.
     */
    private static void clearScreen(int color, Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    /**
     * Anchor 33 is BOTTOM|HCENTER and anchor 17 is TOP|HCENTER, so "no saves left" ends just above
     * the center line and "please buy more saves" starts just below it.
     */
    private void paintNoSaves(Graphics g) {
        clearScreen(0, g);
        g.setColor(14858596);
        g.drawString("已无存档次数", Screen.centerX, Screen.centerY, 33);
        g.drawString("请购买存档次数", Screen.centerX, Screen.centerY, 17);
    }

    /**
     * Shows "purchase succeeded" on black, ending just above the center. Any key then returns to
     * the save slots through onKey.
     */
    private void paintPurchased(Graphics g) {
        clearScreen(0, g);
        g.setColor(14858596);
        g.drawString("购买成功", Screen.centerX, Screen.centerY, 33);
    }

    /**
     * Plain integer division that truncates toward zero. It throws ArithmeticException when the
     * divisor is 0, so TextUtil.lineHeight must be positive.
     */
    private static int divide(int dividend, int divisor) {
        return dividend / divisor;
    }

    /**
     * Reserves two text lines plus 7 pixels at the top, a 10-pixel margin on each side, and one
     * more text line plus 14 pixels in total height. For example, lineHeight 16 and height 208
     * give listY 39 and listHeight 194 - 48 = 146, so linesPerPage is 146 / 16 = 9.
     */
    private void layoutList(int mode) {
        listX = 10;
        listY = TextUtil.lineHeight * 2 + 7;
        listWidth = Screen.width - 20;
        listHeight = (Screen.height - 14) - TextUtil.lineHeight * 3;
        // Only mode 0 recomputes linesPerPage; any other mode keeps the previous value.
        if (mode == 0) {
            linesPerPage = divide(listHeight, TextUtil.lineHeight);
        }
    }

    /**
     * Rewraps the story text for helpChapter into a fresh Vector and sets pageCount from the line
     * count. The old list is dropped and collected first, so the two lists are not both held.
     */
    public final void buildList() {
        helpLines = null;
        System.gc();
        helpLines = new Vector();

        layoutList(0);

        // Chapters 0 and 1 wrap the story text with the same index. Chapter 2 wraps every entry
        // from index 2 to the end into one list. Chapter 3 and above leave the list empty.
        if (helpChapter <= 1) {
            TextUtil.wrapText(helpLines, GameTexts.storyTexts[helpChapter], listWidth, 0);
        } else if (helpChapter == 2) {
            for (int i = 2; i < GameTexts.storyTexts.length; i++) {
                TextUtil.wrapText(helpLines, GameTexts.storyTexts[i], listWidth, 0);
            }
        }

        // With the example of 9 lines per page, 20 wrapped lines would span three pages if
        // countPages rounds up.
        pageCount = TextUtil.countPages(helpLines.size(), linesPerPage);
    }

    /**
     * Each slot row is 38 pixels tall: slot 0 starts at centerY - 67 and slot 1 at centerY - 29,
     * and the cursor's row gets a 134-pixel-wide highlight. Anchor 40 is BOTTOM|RIGHT, so the
     * caption ends at the frame's lower-right corner at centerX + 67, centerY + 34.
     */
    private void paintSlots(Graphics g) {
        g.setColor(1986327);
        g.fillRect(Screen.centerX - 67, Screen.centerY - 67 + cursor * 38, 134, 38);
        g.setColor(14858596);

        // In the load screen with both slots empty the caption is "no save records". Otherwise it
        // reads "load screen" in state 7 and "save screen" in every other state that calls this.
        if (screenState == 7 && slotTimes[0][0] == -1 && slotTimes[1][0] == -1) {
            g.drawString("无存档记录", Screen.centerX + 67, Screen.centerY + 34, 40);
        } else if (screenState == 7) {
            g.drawString("读取界面", Screen.centerX + 67, Screen.centerY + 34, 40);
        } else {
            g.drawString("储存界面", Screen.centerX + 67, Screen.centerY + 34, 40);
        }

        paintSlotInfo(g);
    }

    /**
     * Draws four nested boxes, 134, 130, 124 and 120 pixels wide and each inset from the last,
     * with the inner one black and one text line tall, all centered on the screen's middle. The
     * label is then centered on labelWidth, not on its own width.
     */
    private void paintSettings(Graphics g) {
        int labelX = Screen.centerX - (labelWidth >> 1);
        int boxY = Screen.centerY - (TextUtil.lineHeight >> 1);
        int boxX = Screen.centerX - 60;

        g.setColor(10322788);
        g.fillRect(boxX - 7, boxY - 7, 134, TextUtil.lineHeight + 14);
        g.setColor(13808002);
        g.fillRect(boxX - 5, boxY - 5, 130, TextUtil.lineHeight + 10);
        g.setColor(1986327);
        g.fillRect(boxX - 2, boxY - 2, 124, TextUtil.lineHeight + 4);
        g.setColor(0);
        g.fillRect(boxX, boxY, 120, TextUtil.lineHeight);
        g.setColor(14858596);

        // The value is anchored top-right at labelX + labelWidth, so it ends where a four-character
        // label would.
        g.drawString(GameTexts.menuItems[cursor], labelX, boxY, 20);

        // Only entry 1 (sound) and entry 3 (HUD) show a value: optionLabels[0] when the flag is on
        // and optionLabels[1] when it is off.
        if (cursor == 1) {
            g.drawString(GameConfig.soundOn ? GameTexts.optionLabels[0] :
                    GameTexts.optionLabels[1], labelX + labelWidth, boxY, 24);
        } else if (cursor == 3) {
            g.drawString(game.hud.visible ? GameTexts.optionLabels[0] :
                    GameTexts.optionLabels[1], labelX + labelWidth, boxY, 24);
        }

        // blinking arrows
        if ((GameScreen.frame % 5) != 0) {
            // The arrows are hidden whenever frame is a multiple of 5, so they vanish one frame in
            // five; resetCursor sets frame to 0, which starts on a hidden frame. Each arrow sits
            // 11 pixels inside its side of the 120-pixel box.
            g.setColor(14858596);
            TextUtil.drawArrow(g, (boxX + 11), (boxY + 7), 0);
            TextUtil.drawArrow(g, (boxX + 120 - 11), (boxY + 7), 1);
        }
    }

    /**
     * Draws the saved time and date of each non-empty slot with the digit images in hud.images[3],
     * 5 by 8 pixels each. Time runs from centerX - 60: hour, a frame-11 separator at +11, minute
     * at +17, a separator at +29, and second at +35. Date runs from centerX + 8: year, a frame-10
     * separator at +24, month at +29, a separator at +40, and day at +46.
     */
    private void paintSlotInfo(Graphics g) {
        int digits;

        if (slotTimes[0][0] != -1) {
            // The two-digit fields take their digit count from the sample 22, and the year further
            // down takes its count from 4444.
            digits = TextUtil.digitCount(22);

            TextUtil.drawNumber(g, game.hud.images[3],
                    Screen.centerX - 60, (Screen.centerY - 37),
                    5, 8, digits, slotTimes[0][0], 1);
            ImageClip.drawStripX(g, game.hud.images[3], 11, 5, 8,
                    Screen.centerX - 60 + 11, Screen.centerY - 37);
            TextUtil.drawNumber(g, game.hud.images[3],
                    Screen.centerX - 60 + 17, (Screen.centerY - 37),
                    5, 8, digits, slotTimes[0][1], 1);
            ImageClip.drawStripX(g, game.hud.images[3], 11, 5, 8,
                    Screen.centerX - 60 + 29, Screen.centerY - 37);
            TextUtil.drawNumber(g, game.hud.images[3],
                    Screen.centerX - 60 + 35, (Screen.centerY - 37),
                    5, 8, digits, slotTimes[0][2], 1);

            TextUtil.drawNumber(g, game.hud.images[3],
                    Screen.centerX + 8, (Screen.centerY - 37),
                    5, 8, TextUtil.digitCount(4444), slotTimes[0][3], 1);
            ImageClip.drawStripX(g, game.hud.images[3], 10, 5, 8,
                    Screen.centerX + 8 + 24, Screen.centerY - 37);
            TextUtil.drawNumber(g, game.hud.images[3],
                    Screen.centerX + 8 + 29, (Screen.centerY - 37),
                    5, 8, digits, slotTimes[0][4], 1);
            ImageClip.drawStripX(g, game.hud.images[3], 10, 5, 8,
                    Screen.centerX + 8 + 40, (Screen.centerY - 37));
            TextUtil.drawNumber(g, game.hud.images[3],
                    (Screen.centerX + 8 + 46), (Screen.centerY - 37),
                    5, 8, digits, slotTimes[0][5], 1);

            g.setColor(14858596);
            // Anchor 17 centers the "level" text horizontally at the top of slot 0's row.
            g.drawString("等级 " + slotLevels[0], Screen.centerX, Screen.centerY - 67, 17);
        }

        // Slot 1 uses the same column offsets, 37 pixels lower at centerY, and its level text sits
        // one row lower at centerY - 29.
        if (slotTimes[1][0] != -1) {
            digits = TextUtil.digitCount(22);

            TextUtil.drawNumber(g, game.hud.images[3],
                    (Screen.centerX - 60), Screen.centerY, 5, 8, digits, slotTimes[1][0], 1);
            ImageClip.drawStripX(g, game.hud.images[3],
                    11, 5, 8,
                    Screen.centerX - 60 + 11, Screen.centerY);
            TextUtil.drawNumber(g, game.hud.images[3],
                    (Screen.centerX - 60 + 17), Screen.centerY, 5, 8, digits, slotTimes[1][1], 1);
            ImageClip.drawStripX(g, game.hud.images[3], 11, 5, 8,
                    (Screen.centerX - 60 + 29), Screen.centerY);
            TextUtil.drawNumber(g, game.hud.images[3],
                    Screen.centerX - 60 + 35, Screen.centerY, 5, 8, digits, slotTimes[1][2], 1);

            TextUtil.drawNumber(g, game.hud.images[3],
                    Screen.centerX + 8, Screen.centerY, 5, 8, TextUtil.digitCount(4444), slotTimes[1][3], 1);
            ImageClip.drawStripX(g, game.hud.images[3], 10, 5, 8,
                    (Screen.centerX + 8 + 24), Screen.centerY);
            TextUtil.drawNumber(g, game.hud.images[3],
                    (Screen.centerX + 8 + 29), Screen.centerY, 5, 8, digits, slotTimes[1][4], 1);
            ImageClip.drawStripX(g, game.hud.images[3], 10, 5, 8,
                    (Screen.centerX + 8 + 40), Screen.centerY);
            TextUtil.drawNumber(g, game.hud.images[3],
                    (Screen.centerX + 8 + 46), Screen.centerY, 5, 8, digits, slotTimes[1][5], 1);

            g.setColor(14858596);
            g.drawString("等级 " + slotLevels[1], Screen.centerX, (Screen.centerY - 67) + 38, 17);
        }
    }

    /**
     * Per-frame work for the open sub-screen. States 3, 4 and 5 forward to the panel that openTab
     * created before entering them, state 14 runs a pending save, and help animates its arrows.
     * State 0, and state 15 while a quest panel exists, do nothing here.
     */
    public final void update() {
        if (screenState == 0) return;
        if (screenState == 15) {
            if (questPanel != null) {
                return;
            }
        } else {
            if (screenState == 4) {
                itemBrowser.update();
                return;
            }
            if (screenState == 3) {
                inventoryScreen.update();
                return;
            }
            if (screenState == 5) {
                shopScreen.update();
                return;
            }
            if (screenState == 20) {
                shopPanel.update();
                return;
            }
            if (screenState == 14) {
                // The write happens on the update after the confirm key, not in the key handler.
                // Until then paint shows "updating..." because saving is still true.
                saveIfPending();
                return;
            }
            if (screenState == 10) {
                helpPanel.updateArrows();
            }
        }
    }

    /**
     * Before any key is dispatched, reloads the map file for the current GameConfig.mode if its
     * collision layer is null, which openTab's tab-1 path arranges. A failed load is only printed,
     * and the key is still handled.
     */
    public final void onKey(int key) {
        if (game.playScene.map.collisionLayer == null) {
            try {
                game.playScene.map.loadMap("/script/map" + GameConfig.mode + ".bin");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        switch (screenState) {
            case 0:
                handleTabKey(key);
                return;
            case 3:
                inventoryScreen.handleKey(key);
                return;
            case 4:
                itemBrowser.handleKey(key);
                return;
            case 5:
                shopScreen.handleKey(key);
                return;
            case 6:
                handleSaveKey(key);
                return;
            case 7:
                handleLoadKey(key);
                return;
            case 8:
                handleSettingsKey(key);
                return;
            default:
                return;
            case 10:
                handleHelpKey(key);
                return;
            case 11:
                handleConfirmSaveKey(key);
                return;
            case 12:
                handleNoSavesKey(key);
                return;
            // Any key leaves the purchase screen for the save slots, with the cursor back on slot
            // 0.
            case 13:
                resetCursor();
                screenState = 6;
                return;
            case 14:
                // Keys are ignored until the write has finished. After that, any key returns to
                // the slot list and keeps the cursor on the slot just written.
                if (saving) {
                    return;
                }

                screenState = 6;
                return;
            case 15:
                if (questPanel != null) {
                    questPanel.handleKey(key);
                }
                break;
            case 20:
                shopPanel.handleKey(key);
                return;
        }
    }

    /**
     * Maps tabIndex to a screen. Tabs 0, 3 and 4 get a freshly created panel whose enter runs
     * before it is shown; tabs 1, 2 and 5 get a rebuilt tile map. screenState changes only at the
     * end, and the frame counter restarts at 0 first.
     */
    private void openTab() {
        GameScreen.frame = 0;
        int nextState;

        switch (tabIndex) {
            case 0:
                shopScreen = null;
                shopScreen = new ShopScreen(controller, game);
                shopScreen.enter();
                nextState = 5;
                break;
            case 1:
                // If the data is not loaded yet, the map layers are cleared, the controller starts
                // loading from step 0, and "please wait" is shown. The method returns without
                // changing screenState, so the tab bar stays up.
                if (controller.dataLoaded[0]) {
                    buildTileMap();
                    nextState = 6;
                } else {
                    game.playScene.map.collisionLayer = null;
                    game.playScene.map.layers = null;
                    game.playScene.map.groundLayer = null;
                    controller.loadStep = 0;
                    controller.loading = true;
                    controller.showMessage("...请稍等...", 2, false);
                    return;
                }
                break;
            case 2:
                buildTileMap();
                nextState = 7;
                break;
            case 3:
                inventoryScreen = null;
                inventoryScreen = new InventoryScreen(controller, game);
                inventoryScreen.enter();
                nextState = 3;
                break;
            case 4:
                itemBrowser = null;
                itemBrowser = new ItemBrowser(controller, game);
                itemBrowser.enter();
                nextState = 4;
                break;
            case 5:
                buildTileMap();
                nextState = 8;
                break;
            default:
                return;
        }

        screenState = nextState;
    }

    /**
     * Back resets the chapter and page and leaves help. Confirm keys flip pages, and the left and
     * right keys change chapters, wrapping over helpTitles.length.
     */
    private void handleHelpKey(int key) {
        switch (KeyMapper.mapKey(key)) {
            case -7:
                // Leaving help always restarts at chapter 0, page 0. When help was opened from the
                // game, this returns to play and frees the wrapped lines; otherwise it returns to
                // settings and keeps them.
                helpChapter = 0;
                page = 0;
                pageCount = 1;
                if (openedFromGame) {
                    GameScreen.state = 0;
                    resetCursor();
                    openedFromGame = false;
                    helpLines = null;
                    System.gc();
                    return;
                }
                screenState = 8;
                break;
            case -6:
            case -5:
                // Increments first and wraps past the last page. With pageCount 3 the page goes 0,
                // 1, 2, 0.
                page = (++page > pageCount - 1) ? 0 : page;
                return;
            case -4:
                // With four titles the chapter goes 0, 1, 2, 3, 0. Chapters 0 to 2 rebuild the
                // list, and buildList then sets pageCount. Chapter 3 gets 2 pages and keeps the
                // previous list. Any higher chapter keeps the previous pageCount.
                helpChapter = (++helpChapter > GameTexts.helpTitles.length - 1) ? 0 : helpChapter;
                page = 0;
                if (helpChapter <= 2) {
                    pageCount = 1;
                    buildList();
                    return;
                }
                if (helpChapter == 3) {
                    pageCount = 2;
                    return;
                }
                break;
            case -3:
                // Decrements first, so stepping back from chapter 0 lands on the last title.
                helpChapter = (--helpChapter < 0) ? GameTexts.helpTitles.length - 1 : helpChapter;
                page = 0;
                if (helpChapter <= 2) {
                    pageCount = 1;
                    buildList();
                    return;
                }
                if (helpChapter == 3) {
                    pageCount = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirm keys open the selected tab, and the two pairs of direction keys step tabIndex
     * forward or back. The back key returns to play by setting GameScreen.state to 0.
     */
    private void handleTabKey(int key) {
        switch (KeyMapper.mapKey(key)) {
            case -6:
            case -5:
                openTab();
                break;
            case -4:
            case -2:
                // Wraps within the six tabs: 5 goes to 0 here, and 0 goes to 5 below.
                tabIndex = (++tabIndex > 5) ? 0 : tabIndex;
                break;
            case -3:
            case -1:
                tabIndex = (--tabIndex < 0) ? 5 : tabIndex;
                break;
            case -7:
                GameScreen.state = 0;
        }
    }

    /**
     * Only -5 loads here, while the save list also accepts -6. The cursor toggles between slots 0
     * and 1.
     */
    private void handleLoadKey(int key) {
        switch (KeyMapper.mapKey(key)) {
            case -7:
                resetCursor();
                GameScreen.state = 0;
                break;
            case -5:
                loadSlot();
                break;
            case -4:
            case -2:
                cursor = (++cursor > 1) ? 0 : cursor;
                break;
            case -3:
            case -1:
                cursor = (--cursor < 0) ? 1 : cursor;
        }
    }

    /**
     * Puts the selection back on the first entry and restarts the frame counter used by the
     * blinking arrows.
     */
    private void resetCursor() {
        GameScreen.frame = 0;
        cursor = 0;
    }

    /**
     * Loads only when the selected slot holds a save, meaning column 0 is not -1; an empty slot
     * ignores the key. The slot number goes to GameConfig.counter and the busy flag is set before
     * the controller switches to screen 4.
     */
    private void loadSlot() {
        int slot;

        if (slotTimes[0][0] != -1 && cursor == 0) {
            slot = 0;
        } else if (slotTimes[1][0] != -1 && cursor == 1) {
            slot = 1;
        } else {
            return;
        }

        GameConfig.counter = slot;
        GameConfig.busy = true;
        controller.switchScreen(4);
    }

    private void handleNoSavesKey(int key) {
        int nextState;
        // Compares the raw key code; it is not passed through KeyMapper.mapKey.
        switch (key) {
            case -6:
                resetCursor();
                // -6 moves to the purchase-done screen, state 13. -7 returns to settings, state 8.
                // Other keys are ignored.
                nextState = 13;
                break;
            case -7:
                resetCursor();
                nextState = 8;
                break;
            default:
                return;
        }

        screenState = nextState;
    }

    private void handleConfirmSaveKey(int key) {
        // In mode 15 any key leaves for play without writing, which matches the disabled message
        // paintScreen shows in this state.
        if (GameConfig.mode == 15) {
            GameScreen.state = 0;
            return;
        }

        int nextState;
        // Compares the raw key code; it is not passed through KeyMapper.mapKey. The slot's level and
        // hp are copied now so the list shows them while the write is pending.
        switch (key) {
            case -6:
            case -5:
                // saving must be set together with the switch to state 14, because update only
                // writes while the flag is true.
                saving = true;
                slotLevels[cursor] = PlayerProgress.level;
                slotHp[cursor] = PlayerProgress.hp;
                nextState = 14;
                break;
            default:
                return;
            case -7:
                nextState = 6;
        }

        screenState = nextState;
    }

    /**
     * Writes at most once per confirm. If writeSave throws, saving stays true, so the next update
     * tries again and state 14 keeps ignoring keys until a write succeeds.
     */
    private void saveIfPending() {
        if (saving) {
            writeSave();
            saving = false;
        }
    }

    /**
     * Stamps the selected slot with the current time, then writes the game state to that slot's
     * store in this order: stats, bag rows, item table, flag and quest lists, and the inventory
     * grid, before closing it. Exceptions are not caught here and reach update.
     */
    private void writeSave() {
        calendar = null;
        date = null;
        System.gc();
        calendar = Calendar.getInstance();
        date = new Date();

        // Calendar.getInstance already holds the current time, so the fields read before setTime
        // and the date fields read after it both describe the present moment.
        slotTimes[cursor][0] = calendar.get(Calendar.HOUR_OF_DAY);
        slotTimes[cursor][1] = calendar.get(Calendar.MINUTE);
        slotTimes[cursor][2] = calendar.get(Calendar.SECOND);
        calendar.setTime(date);
        slotTimes[cursor][3] = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so adding 1 stores 1 to 12; for example, March gives 2 + 1
        // = 3.
        slotTimes[cursor][4] = calendar.get(Calendar.MONTH) + 1;
        slotTimes[cursor][5] = calendar.get(Calendar.DAY_OF_MONTH);

        RecordStorage storageData = new RecordStorage();
        // The store index is the cursor, so only stores 0 and 1 are used.
        storageData.openStore(cursor);

        // Eight ints: the game mode followed by savedState entries 0 to 6.
        storageData.saveStats(new int[]{
                GameConfig.mode, game.playScene.savedState[0], game.playScene.savedState[1], game.playScene.savedState[2],
                game.playScene.savedState[3], game.playScene.savedState[4], game.playScene.savedState[5], game.playScene.savedState[6]});
        storageData.saveRows(PlayerProgress.bagGrid);
        // Five rows of six values. Row 2 repeats the timestamp just taken, and the last value of
        // row 4 is a fixed 0.
        storageData.saveItems(new int[][]{
                {PlayerProgress.gold, PlayerProgress.exp, PlayerProgress.skillGaugeA, PlayerProgress.hp, PlayerProgress.bonusCounter,
                        PlayerProgress.baseDefense},
                {PlayerProgress.level, PlayerProgress.baseAttack, PlayerProgress.equipSlots[0], PlayerProgress.equipSlots[1],
                        PlayerProgress.equipSlots[2], PlayerProgress.equipSlots[3]},
                {slotTimes[cursor][0], slotTimes[cursor][1], slotTimes[cursor][2], slotTimes[cursor][3], slotTimes[cursor][4], slotTimes[cursor][5]},
                {PlayerProgress.statBonus[0], PlayerProgress.statBonus[1], PlayerProgress.statBonus[2], PlayerProgress.equipSlots[4],
                        PlayerProgress.equipSlots[5], PlayerProgress.equipSlots[6]},
                {PlayerProgress.skillGaugeB, PlayerProgress.mp, PlayerProgress.statBonus[3], PlayerProgress.maxHp, PlayerProgress.maxMp, 0}});

        // Every flag id from 1 to count must be in the table; a missing one fails on the null
        // entry.
        int[] missionFlags = new int[GameScreen.script.count];
        // Keys are the decimal strings from "1" to count, so flag i + 1 lands at index i. For
        // example, a count of 3 reads "1", "2" and "3" into indices 0, 1 and 2.
        for (int i = 0; i < missionFlags.length; i++) {
            missionFlags[i] = ((SlotData) GameScreen.script.slots.get(Integer.toString(i + 1))).value;
        }

        storageData.saveLists(missionFlags, QuestPanel.questStates);
        storageData.saveGrid(PlayerProgress.inventoryGrid);
        storageData.closeStore();
    }

    /**
     * Direction keys toggle between the two slots, back returns to play, and confirm asks for
     * confirmation in state 11. The cursor is kept, so it decides which slot gets written.
     */
    private void handleSaveKey(int key) {
        switch (KeyMapper.mapKey(key)) {
            case -4:
            case -2:
                cursor = (++cursor > 1) ? 0 : cursor;
                break;
            case -3:
            case -1:
                cursor = (--cursor < 0) ? 1 : cursor;
                break;
            case -7:
                resetCursor();
                GameScreen.state = 0;
                break;
            case -6:
            case -5:
                // The confirm screen comes next, and the write only happens after a second
                // confirm.
                screenState = 11;
        }
    }

    private void handleSettingsKey(int key) {
        // Back returns to play, confirm acts on the entry at the cursor, and direction keys move
        // through menuItems with wrap-around.
        switch (KeyMapper.mapKey(key)) {
            case -7:
                resetCursor();
                GameScreen.state = 0;
                break;
            case -6:
            case -5:
                // Entries: 0 quests, 1 sound, 2 help, 3 hints, 4 view map, 5 back to
                // play, 6 quit. The wrap uses menuItems.length.
                switch (cursor) {
                    case 0:
                        // Built and laid out only once; later visits reuse the same panel.
                        if (questPanel == null) {
                            questPanel = new QuestPanel(game);
                            questPanel.layout();
                        }
                        screenState = 15;
                        break;
                    case 1:
                        // The flag is flipped first, and the engine is then started or stopped to
                        // match the new value.
                        GameConfig.soundOn = !GameConfig.soundOn;
                        if (GameConfig.soundOn) {
                            GameConfig.engine.play();
                        } else {
                            GameConfig.engine.stop();
                        }
                        break;
                    case 2:
                        // Builds the list for the current helpChapter. openedFromGame is not set
                        // on this path, so backing out returns to settings.
                        buildList();
                        screenState = 10;
                        break;
                    case 3:
                        // paintSettings reads this flag to show the on or off value at entry 3.
                        game.hud.visible = !game.hud.visible;
                        break;
                    case 4:
                        game.playScene.openMenu();
                        // Falls through: the map is shown in play.
                    case 5:
                        resetCursor();
                        GameScreen.state = 0;
                        break;
                    case 6:
                        // Sets the dirty flag before the controller switches to screen 3.
                        GameConfig.dirty = true;
                        controller.switchScreen(3);
                        break;
                    default:
                        break;
                }
                break;
            case -4:
            case -2:
                // With seven entries the cursor goes from 6 to 0 here, and from 0 to 6 below.
                cursor = (++cursor > GameTexts.menuItems.length - 1) ? 0 : cursor;
                break;
            case -3:
            case -1:
                cursor = (--cursor < 0) ? GameTexts.menuItems.length - 1 : cursor;
                break;
            default:
                break;
        }
    }

    /**
     * Sub-panels get release before their references are dropped. icons stays null
     * afterwards, and the tab strip and help page read it.
     */
    public final void releaseResources() {
        // icons must be non-null on entry, as init leaves it. Each slot is cleared before the
        // array itself is dropped.
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                icons[i] = null;
            }
        }

        icons = null;

        // tileMap and the five panels each get release called before their reference is cleared;
        // helpLines, calendar and date are only dropped.
        if (tileMap != null) {
            tileMap.release();
            tileMap = null;
        }

        if (helpLines != null) {
            helpLines = null;
        }

        System.gc();
        calendar = null;
        date = null;

        if (inventoryScreen != null) {
            inventoryScreen.release();
            inventoryScreen = null;
        }

        if (itemBrowser != null) {
            itemBrowser.release();
            itemBrowser = null;
        }

        System.gc();

        if (shopScreen != null) {
            shopScreen.release();
            shopScreen = null;
        }

        if (shopPanel != null) {
            shopPanel.release();
            shopPanel = null;
        }

        if (questPanel != null) {
            questPanel.release();
            questPanel = null;
        }

        System.gc();
    }

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        // Standard RC4 key schedule over a signed byte table. Masking the sum with 0xff gives the
        // right index even though stored values and key bytes from 128 up are negative: a byte of
        // -1 adds the same as 255 modulo 256. The key must not be empty; unpack passes a 20-byte
        // digest. The stream counters restart at 0 afterwards.
        int j = 0;

        for (int i = 0; i < 256; i++) {
            // Starts from the identity permutation; entries 128 to 255 are stored as -128 to -1.
            rc4State[i] = ((byte) i);
        }

        for (int i = 0; i < 256; i++) {
            j = (j + rc4State[i] + key[i % key.length]) & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }

        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hashes the platform-default bytes of the text, last byte first: starting from 147, each step
     * multiplies by 147 and XORs in the signed byte, and int overflow simply wraps. For example,
     * "A" gives 147 * 147 = 21609, XOR 65 = 21544. An empty string returns 147, and any exception
     * is dropped so the partial hash is returned.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;

        try {
            for (int i = bytes.length; i > 0; ) {
                i--;
                hash *= 147;
                hash ^= bytes[i];
            }
        } catch (Exception e) {
        }

        return hash;
    }

    /**
     * Returns 0 until splashDone reaches 1, then returns the system clock.
     */
    public static long timeMillis() {
        return splashDone >= 1 ? (System.currentTimeMillis()) : 0L;
    }

    /**
     * Returns null until the splash is done. With an owner class, the lookup goes through that
     * class, so relative names resolve against its package. Without one, a leading slash is added
     * and String's class does the lookup from the root, so "img/a.png" becomes "/img/a.png".
     */
    public static InputStream openResource(Class owner, String path) {
        if (splashDone >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(path);
            }

            if (!path.startsWith("/"))
                path = "/" + path;
            return "".getClass().getResourceAsStream(path);
        }

        return null;
    }

    /**
     * Each character has 1 subtracted and is then XORed with its position. For example, "12"
     * becomes "00": '1' (49) gives 48 ^ 0 = 48, and '2' (50) gives 49 ^ 1 = 48. An empty string
     * returns empty.
     */
    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int index = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ((char) (index++ ^ (chars[i] - 1)));
        }
        return new String(chars);
    }

    // RC4 keystream applied to length bytes
    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        // Continues the keystream from the saved counters, so two calls over consecutive ranges
        // give the same output as one call over both. XOR with the keystream both encrypts and
        // decrypts. Input and output may be the same array only if the ranges do not overlap
        // wrongly.
        int i = rc4I;
        int j = rc4J;

        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;

            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;

            // The addition binds tighter than the mask, so the index is (S[i] + S[j]) & 255, which
            // stays correct for negative stored bytes.
            output[outOffset + n] = ((byte) (input[inOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 255]));
        }

        rc4I = i;
        rc4J = j;
    }

    // SHA-1 initial state
    private final void sha1Reset() {
        // Standard SHA-1 starting words. Every hash must begin here, because this also allocates
        // the buffer and schedule that sha1Final frees.
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = -1009589776;
        this.bitCount = 0L;
        this.bufferLength = 0;
        this.buffer = new byte[64];
        this.words = new int[80];
    }

    /**
     * Writes the value big-endian; for example, 0x01020304 becomes the bytes 1, 2, 3, 4.
     */
    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = ((byte) (value >>> 24));
        target[offset + 1] = ((byte) (value >>> 16));
        target[offset + 2] = ((byte) (value >>> 8));
        target[offset + 3] = ((byte) value);
    }

    // one 64-byte SHA-1 block
    private void sha1Block(byte[] block, int offset) {
        // Reads sixteen big-endian words from the block. The first byte needs no mask, because
        // shifting left by 24 pushes its sign-extension bits out of the int.
        int[] w = this.words;
        int i = 0;
        while (i < 16) {
            w[i] = (block[offset] << 24) | ((block[offset + 1] & 0xff) << 16) | ((block[offset + 2] & 0xff) << 8) | (block[offset + 3] & 0xff);
            i++;
            offset += 4;
        }
        int t = 16;
        while (t < 80) {
            // Each later schedule word is the XOR of four earlier words, rotated left by one bit.
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = ((x << 1) | (x >>> 31));
            t++;
        }
        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;
        int round = 0;
        while (round < 20) {
            // XOR with 0xffffffff is bitwise NOT, so this is the choose function of rounds 0 to 19
            // with its standard constant.
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | ((b ^ 0xffffffff) & d)) + e + w[round] + 1518500249;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = temp;
            round++;
        }
        round = 20;
        while (round < 40) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[round] + 1859775393;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = temp;
            round++;
        }
        round = 40;
        while (round < 60) {
            // Rounds 40 to 59 use the majority function, and rounds 20 to 39 and 60 to 79 use
            // plain XOR.
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[round] + -1894007588;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = temp;
            round++;
        }
        round = 60;
        while (round < 80) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[round] + -899497514;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = temp;
            round++;
        }
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        // Every processed block adds 512 bits, including the padding blocks that sha1Final runs,
        // but sha1Final reads the count before running them.
        this.bitCount += 512L;
    }

    /**
     * Pads per SHA-1. The input length in bits is taken first, then a 0x80 byte, zeros up to byte
     * 56, and the 64-bit big-endian length. For example, with 5 pending bytes the marker goes at
     * index 5 and the length is 40 bits plus bitCount. With 56 or more pending bytes the marker
     * leaves no room for the length, so one extra block is processed. It always writes 20 bytes.
     */
    private final void sha1Final(byte[] output, int offset) {
        if (this.buffer != null) {
            int length = this.bufferLength;
            long bits = this.bitCount + (length << 3);
            this.buffer[(length++)] = (-128);
            if (length > 56) {
                while (length < 64) {
                    this.buffer[(length++)] = 0;
                }
                sha1Block(this.buffer, 0);
                length = 0;
            }
            while (length < 56) {
                this.buffer[(length++)] = 0;
            }
            putInt(this.buffer, 56, (int) (bits >> 32));
            putInt(this.buffer, 60, (int) bits);
            sha1Block(this.buffer, 0);
            // Dropping the buffer marks the hash as finished: another call only writes out the
            // same digest, and sha1Update needs a fresh sha1Reset.
            this.buffer = null;
            this.words = null;
        }
        putInt(output, offset, this.h0);
        putInt(output, offset + 4, this.h1);
        putInt(output, offset + 8, this.h2);
        putInt(output, offset + 12, this.h3);
        putInt(output, offset + 16, this.h4);
    }

    /**
     * Returns a new 20-byte array holding the finished digest.
     */
    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Final(digest, 0);
        return digest;
    }

    /**
     * First tops up a partly filled buffer and hashes it once it reaches 64 bytes, then hashes
     * whole blocks straight from the input, and finally buffers the remainder. For example, with
     * 10 bytes pending and 100 new bytes, 54 fill the buffer, none of the other 46 make a whole
     * block, and 46 stay pending.
     */
    private final void sha1Update(byte[] input, int offset, int length) {
        if (this.bufferLength > 0) {
            int free = 64 - this.bufferLength;
            if (length >= free) {
                System.arraycopy(input, offset, this.buffer, this.bufferLength, free);
                sha1Block(this.buffer, 0);
                this.bufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        while (length >= 64) {
            sha1Block(input, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(input, offset, this.buffer, this.bufferLength, length);
        this.bufferLength += length;
    }

    /**
     * Returns null when nothing is current on the display and also while the splash is still
     * running.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : splashDone < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Run once at the end of the splash loop; it is the only place that raises splashDone.
     */
    private void markSplashDone() {
        splashDone += 1;
    }

    /**
     * Draws the text in black one pixel up, left, right and down, then in white on top, giving a
     * one-pixel outline. Anchor 20 is TOP|LEFT.
     */
    private static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setColor(0);

        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);

        g.setColor(16777215);
        g.drawString(text, x, y, 20);
    }

    /**
     * Casts the stored MIDlet to GameMIDlet and asks it to restart the game, then to resume its
     * scene. run drops any exception from here, including a failed cast.
     */
    public void finishSplash() throws Exception {
        ((GameMIDlet) midlet).restartGame();
        ((GameMIDlet) midlet).resumeScene();
    }

    private void tick() {
    }

    /**
     * Sets the frame timing, resets the static elapsed, and stores the MIDlet before loadSplash,
     * which needs it if unpacking fails. The canvas then goes full screen and becomes current; the
     * loop itself starts only with startSplash.
     */
    public GameView(MIDlet midlet, int width, int height) {
        frameDelay = 64;
        splashDuration = 2048L;
        elapsed = 0L;
        GameView.midlet = midlet;
        loadSplash();
        this.setFullScreenMode(true);
        Display.getDisplay(GameView.midlet).setCurrent(this);
    }

    /**
     * elapsed grows by a fixed frameDelay per shown frame, whatever the real time taken. With 2048
     * / 64 the splash lasts exactly 32 painted frames, and elapsed ends at 2048. While the canvas
     * is not shown the loop waits without advancing.
     */
    public void run() {
        while (elapsed < splashDuration) {
            if (this.isShown()) {
                // Times tick, repaint and serviceRepaints together, so the sleep below covers only
                // what is left of the frame.
                long start = System.currentTimeMillis();
                this.tick();
                this.repaint();
                this.serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - start);
                if (spent < this.frameDelay) {
                    try {
                        // For example, a frame that took 10 ms sleeps 64 - 10 = 54 ms; a frame
                        // that took 64 ms or more does not sleep.
                        Thread.sleep(this.frameDelay - spent);
                    } catch (Exception e) {
                    }

                    elapsed += this.frameDelay;
                } else {
                    elapsed += this.frameDelay;
                }
            } else {
                try {
                    // Polls every millisecond while the canvas is hidden, and elapsed does not
                    // move.
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            }
        }

        // splashDone must rise before finishSplash runs, so that code started by the MIDlet
        // already sees timeMillis and openResource working.
        markSplashDone();

        try {
            finishSplash();
        } catch (Exception e) {
        }
    }

    /**
     * Starts run on a new thread. The splash constructor must have finished, so that splashImage
     * and checkStrings are set.
     */
    public void startSplash() {
        new Thread(this).start();
    }

    /**
     * Only draws while the splash is running; once splashDone is set this draws nothing.
     */
    public void paint(Graphics g) {
        if (splashDone < 1) {
            // one check string is decoded per frame
            if (decodedCount < 20) {
                // With 20 strings and 32 splash frames, all of them are converted before
                // splashDone is set, as long as each repaint reaches paint.
                checkStrings[decodedCount] = decodeString(checkStrings[decodedCount]);
                decodedCount += 1;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);

            if (splashImage != null) {
                // Anchor 3 is HCENTER|VCENTER, so the image is centered on the canvas.
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }

            return;
        }
    }

    /**
     * Reads a big-endian int, masking each byte; for example, the bytes 0, 0, 1, 0 give 256.
     */
    private static final int readInt(byte[] source, int offset) {
        return ((source[offset] & 255) << 24) | ((source[offset + 1] & 255) << 16) | ((source[offset + 2] & 255) << 8) | (source[offset + 3] & 255);
    }

    // decrypts and verifies a packed blob: version byte, RC4 payload, trailing SHA-1
    private byte[] unpack(byte[] key, byte[] blob) {
        // The layout is a version byte, 7 salt bytes, then RC4 data that decrypts to a size int, a
        // marker int, the payload and a 20-byte SHA-1 digest. For a 100-byte blob: 92 bytes
        // decrypt, the digest covers 8 header bytes plus the first 72 plain bytes, the digest sits
        // at plain[72..91], and 64 payload bytes are copied.
        int length = blob.length;

        // 36 is the smallest possible blob: 8 header bytes, 8 for size and marker, and 20 for the
        // digest.
        if (length >= 36 && blob[0] == formatVersion) {
            sha1Reset();
            // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the caller's key.
            sha1Update(blob, 1, 7);
            sha1Update(key, 0, key.length);
            rc4Init(sha1Digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(blob, 8, plain, 0, length - 8);
            sha1Reset();
            sha1Update(blob, 0, 8);
            // The check digest covers the 8 header bytes and all decrypted bytes before the stored
            // digest.
            sha1Update(plain, 0, length - 28);
            byte[] digest = sha1Digest();

            // Any differing byte throws IllegalArgumentException, as do a wrong version or marker.
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] result = new byte[size];

            if (marker == -1) {
                // Copies length - 36 payload bytes. A size smaller than that throws from
                // arraycopy, and a larger one leaves trailing zeros.
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a 16-byte key from the first 8 bytes of each decoded string. Any failure, including a
     * bad blob, returns null.
     */
    private byte[] unpackData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("86<21=74").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("c828bgh6").getBytes(), 0, key, 8, 8);
            return unpack(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first 80 unpacked bytes become the twenty check values, and the rest is decoded as the
     * splash image. A null or short result throws, which lands in the catch, clears data and ends
     * the MIDlet.
     */
    private void loadSplash() {
        try {
            data = unpackData();

            int offset = 0;
            for (int i = 0; i < checkStrings.length; i++) {
                // Each value is four big-endian bytes read as a signed int and stored in decimal;
                // for example, the bytes 0, 0, 1, 0 give "256".
                checkStrings[i] = ("" + (
                        ((data[offset] & 0xff) << 24) |
                                ((data[offset + 1] & 0xff) << 16) |
                                ((data[offset + 2] & 0xff) << 8) |
                                (data[offset + 3] & 0xff)));
                offset += 4;
            }

            this.splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * After a complete splash elapsed is 2048, so this returns false only when the hash of entry 7
     * equals expectedHash7 + 2048. The int hash is widened to long before elapsed is subtracted.
     */
    public static boolean hashMismatch7() {
        return expectedHash7 != hashString(checkStrings[7]) - elapsed;
    }

    /**
     * Same test for entry 11 against expectedHash11; the result depends on elapsed at the moment
     * of the call.
     */
    public static boolean hashMismatch11() {
        return expectedHash11 != hashString(checkStrings[11]) - elapsed;
    }

    /**
     * Same test for entry 19 against expectedHash19. It reads checkStrings, so it needs loadSplash
     * to have filled that array.
     */
    public static boolean hashMismatch19() {
        return expectedHash19 != hashString(checkStrings[19]) - elapsed;
    }
}
