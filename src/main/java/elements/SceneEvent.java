package elements;

import java.io.DataInputStream;

/**
 * One entry of a scene's EventB section: a condition, a text and the effects that apply once the
 * text is done. ui.game.DialogController runs it.
 */
public final class SceneEvent
{
	public int flag        = 0;     // condition: 0 = always, else mission flag ...
	public int value       = 0;     // ... that must hold this value
	public String text     = null;  // DialogB key; no such key = effects only
	public int style       = 0;     // 0 dialog box (GameScene state 1), 1 scripted scene (state 2)
	public int setFlag     = 0;     // mission flag to write, 0 = none
	public int setValue    = 0;
	public int quest       = 0;     // QuestPanel.questStates index ...
	public int questState  = 0;     // ... set to 1 (active) or 2 (completed); 0 = none
	public int item        = -1;    // PlayerProgress.setSlot code (0 exp, 1 gold), -1 = none
	public int count       = 0;
	public int action      = 0;     // 1 = open the NPC shop after the text

	public SceneEvent()
	{
	}

	/**
	 * i1 flag, i1 value, UTF text, i1 style, i1 setFlag, i1 setValue, i1 quest, i1 questState,
	 * i1 item, i2 count, i1 action.
	 */
	public final void readFrom(DataInputStream dis) throws Exception
	{
		this.flag = dis.readByte();
		this.value = dis.readByte();
		this.text = dis.readUTF();
		this.style = dis.readByte();
		this.setFlag = dis.readByte();
		this.setValue = dis.readByte();
		this.quest = dis.readByte();
		this.questState = dis.readByte();
		this.item = dis.readByte();
		this.count = dis.readShort();
		this.action = dis.readByte();
	}
}
