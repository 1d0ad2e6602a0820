package com.onegravity.rteditor.effects;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * One kind of formatting a toolbar can ask for. The instances are the constants in
 * {@link Effects} and are compared by identity.
 */
public class Effect {

    private final String name;

    Effect(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
