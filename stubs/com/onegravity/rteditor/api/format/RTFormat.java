package com.onegravity.rteditor.api.format;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * The formats an editor's text can be read in.
 */
public enum RTFormat {
    /**
     * The text with its styles, written by android.text.Html.
     */
    HTML,
    /**
     * The characters only.
     */
    PLAIN_TEXT
}
