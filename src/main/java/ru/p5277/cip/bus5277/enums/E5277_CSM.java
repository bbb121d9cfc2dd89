/*
 * Lists a relay's current sensor modes with two-language labels; each mode's id is its ordinal, so
 * reordering constants changes every stored id.
 */
package ru.p5277.cip.bus5277.enums;

import c5277_interfaces.enums.ELang;

import java.util.HashMap;

/**
 * Current sensor modes of a relay.
 */
public enum E5277_CSM implements IText {
    CSM_OFF("Off", "Выключен"),
    CSM_MEASURE("Measure", "Измерение"),
    CSM_PROTECT("Measure and cut off on overload", "Измерение и отключение при перегрузке");

    private final String[] texts;

    E5277_CSM(String... _texts) {
        texts = _texts;
    }

    @Override
    public String getText(ELang _lang) {
        // Indexes by the language's ordinal, so the strings must follow ELang's constant order.
        return texts[_lang.ordinal()];
    }

    public static HashMap<Integer, String> fill(ELang _lang) {
        return IText.fill(values(), _lang);
    }
}
