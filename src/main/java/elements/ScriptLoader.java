package elements;

import java.io.DataInputStream;
import java.util.Hashtable;

import ui.game.GameView;

/**
 * Mission flags. /script/mission.bin holds one byte with the flag count, then one byte per flag
 * with its initial value. Flag n (from 1) is kept under the key "n".
 */
public final class ScriptLoader {
    public Hashtable slots = null;
    public int count = 0;

    public final void load(String path) throws Exception {
        DataInputStream in = new DataInputStream(GameView.openResource(getClass(), path));
        count = in.readByte();
        slots = new Hashtable();
        for (int i = 1; i <= count; i++) {
            SlotData slot = new SlotData();
            slot.value = in.readByte();
            slots.put(Integer.toString(i), slot);
        }
        in.close();
    }
}
