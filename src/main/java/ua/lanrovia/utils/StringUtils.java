package ua.lanrovia.utils;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Utility class for strings and search highlighting
 */
public class StringUtils {

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Formats a colour as "#RRGGBB" for use in a font tag; alpha is dropped.
     *
     * @param color colour int
     * @return colour string, e.g. "#FF4081"
     */
    public static String getRgbString(int color) {
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /**
     * Marks every case-insensitive occurrence of fragment in text with a font tag of the given
     * colour. The result is meant for Html.fromHtml.
     * A null text gives "". A null or blank fragment returns the text unchanged, so stored HTML
     * passes through as it is. Otherwise the text is HTML-escaped around the marked parts.
     *
     * @param text     text to search in
     * @param fragment searched fragment
     * @param rgb      colour string from {@link #getRgbString(int)}
     * @return HTML string
     */
    public static String markFragmentOccurrencesWithColor(String text, String fragment, String rgb) {
        if (text == null) {
            return "";
        }
        if (fragment == null || fragment.trim().isEmpty()) {
            return text;
        }

        StringBuilder result = new StringBuilder();
        int fragmentLength = fragment.length();
        int copiedUpTo = 0;
        int index = 0;
        while (index + fragmentLength <= text.length()) {
            if (text.regionMatches(true, index, fragment, 0, fragmentLength)) {
                result.append(TextUtils.htmlEncode(text.substring(copiedUpTo, index)))
                        .append("<font color=\"").append(rgb).append("\">")
                        .append(TextUtils.htmlEncode(text.substring(index, index + fragmentLength)))
                        .append("</font>");
                index += fragmentLength;
                copiedUpTo = index;
            } else {
                index++;
            }
        }
        result.append(TextUtils.htmlEncode(text.substring(copiedUpTo)));
        return result.toString();
    }
}
