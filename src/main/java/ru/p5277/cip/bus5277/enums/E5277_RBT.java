/*
 * Lists the button types a relay or dimmer accepts, labelled in two languages, with the ordinal as
 * the id that fill hands to a choice box.
 */
package ru.p5277.cip.bus5277.enums;

import c5277_interfaces.enums.ELang;

import java.util.HashMap;

/**
 * Types of the buttons wired to a relay or dimmer.
 */
public enum E5277_RBT implements IText {
    RBT_MOMENTARY("Momentary", "Без фиксации"),
    RBT_LATCHING("Latching", "С фиксацией");

    private final String[] texts;

    E5277_RBT(String... _texts) {
        texts = _texts;
    }

    @Override
    public String getText(ELang _lang) {
        // A language whose ordinal is past 1 overruns the two-string array and throws.
        return texts[_lang.ordinal()];
    }

    public static HashMap<Integer, String> fill(ELang _lang) {
        return IText.fill(values(), _lang);
    }
}
