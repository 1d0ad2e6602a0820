package com.onegravity.rteditor;

import com.onegravity.rteditor.effects.Effect;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * What a toolbar tells its editor manager.
 */
public interface RTToolbarListener {

    /**
     * Applies the effect with the given value to the selection of the active editor.
     */
    void onEffectSelected(Effect effect, Object value);

    void onUndo();

    void onRedo();
}
