package com.onegravity.rteditor.fonts;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * A font an editor toolbar could offer; the app only names the type.
 */
public class RTTypeface {
}
