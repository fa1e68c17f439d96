package tools;

/**
 * Maps raw key codes to the codes the screens switch on (-1 up, -2 down, -3 left, -4 right,
 * -5 fire). The digit keys 2, 8, 4, 6 and 5 act as the arrows and fire; every other code, the
 * soft keys -6/-7 and the other digits included, is returned unchanged, so mapping twice gives
 * the same result.
 */
public final class KeyMapper {

    public static int mapKey(int key) {
        switch (key) {
            case 50: return -1;   // 2
            case 56: return -2;   // 8
            case 52: return -3;   // 4
            case 54: return -4;   // 6
            case 53: return -5;   // 5
            default: return key;
        }
    }
}
