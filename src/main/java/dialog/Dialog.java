package dialog;

import java.io.DataInputStream;
import java.util.Hashtable;

import elements.Enemy;
import ui.game.GameScene;

/**
 * One open conversation: a list of text keys that ui.game.DialogController shows one after the
 * other. The texts themselves live in the static table filled from the scene file.
 */
public final class Dialog
{
	/** Text key → String[] lines of the current scene (DialogB); a missing key means no text. */
	public static Hashtable texts = new Hashtable();
	/** Set when the shop opened from this conversation closes; the controller then continues. */
	public static boolean shopClosed = false;

	/** 0 NPC talk, 1 event, 2 a kind >= 200 sprite was beaten. */
	public int type = 0;
	/** Updates that pass before a key may page or close the box. */
	public int delay = 0;
	public int timer = 0;
	public String[] keys = null;
	public int count = 0;
	/** Set by the shop when it hands the screen back; paint clears it. */
	public boolean needsPaint = false;

	/** owner and speaker (the talking sprite, or null) are not kept: nothing reads them back. */
	public Dialog(GameScene owner, Enemy speaker, int type, int capacity, int delay)
	{
		this.type = type;
		this.delay = delay;
		this.keys = new String[capacity];
	}

	/**
	 * Appends the text under key. The five ints (box geometry and anchor in the boss call) have no
	 * reader.
	 */
	public final void addKey(String key, int a, int b, int c, int d, int e)
	{
		this.keys[this.count++] = key;
	}

	/** One update of the open box: counts down the key delay. */
	public final void tick()
	{
		this.timer++;
	}

	/**
	 * DialogB section: i1 n, then n × { UTF key, i1 lines, lines × UTF }. Keys repeat from scene to
	 * scene, so the table is cleared first.
	 */
	public static void readDialogs(DataInputStream dis) throws Exception
	{
		texts.clear();
		int n = dis.readByte();
		for( int i = 0; i < n; i++ )
		{
			String key = dis.readUTF();
			String[] lines = new String[dis.readByte()];
			for( int j = 0; j < lines.length; j++ )
			{
				lines[j] = dis.readUTF();
			}
			texts.put(key, lines);
		}
	}
}
