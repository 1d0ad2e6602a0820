package com.onegravity.rteditor.effects;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * The effects the toolbar sends. The value sent with them: a Boolean for the toggles, an int
 * colour for FONTCOLOR (Color.BLACK removes the colour), a Layout.Alignment for ALIGNMENT.
 */
public class Effects {

    public static final Effect BOLD = new Effect("BOLD");
    public static final Effect ITALIC = new Effect("ITALIC");
    public static final Effect UNDERLINE = new Effect("UNDERLINE");
    public static final Effect STRIKETHROUGH = new Effect("STRIKETHROUGH");
    public static final Effect FONTCOLOR = new Effect("FONTCOLOR");
    public static final Effect BULLET = new Effect("BULLET");
    public static final Effect NUMBER = new Effect("NUMBER");
    public static final Effect ALIGNMENT = new Effect("ALIGNMENT");
}
