package ua.lanrovia.utils;

/**
 * Picks a colour for an avatar placeholder from a fixed palette.
 */
public class ColorGenerator {

    private static final int[] PALETTE = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD,
            0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1,
            0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65,
            0xFFD4E157, 0xFFFFD54F, 0xFFFFB74D, 0xFFA1887F
    };

    /**
     * The same name always gives the same colour. A null name is treated as "".
     *
     * @param name text to pick the colour for
     * @return opaque colour int
     */
    public static int colorFromString(String name) {
        int hash = name == null ? 0 : name.hashCode();
        return PALETTE[(hash & 0x7FFFFFFF) % PALETTE.length];
    }
}
