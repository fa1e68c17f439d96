package elements;

/**
 * One mission flag of ScriptLoader.slots. The value is saved and restored with the game.
 */
public final class SlotData {
    public int value = 0;
}
