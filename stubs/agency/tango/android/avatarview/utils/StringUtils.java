package agency.tango.android.avatarview.utils;

/**
 * Stands in for the unserved library agency.tango.android.avatarview (avatar-view).
 * String checks used when building an avatar's placeholder letter.
 */
public class StringUtils {

    /**
     * True when the text has at least one character.
     */
    public static boolean isNotNullOrEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
