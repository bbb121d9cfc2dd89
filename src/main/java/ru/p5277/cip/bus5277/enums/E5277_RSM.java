/*
 * Lists a relay's power-up states with two-language labels, keyed by ordinal, so a new mode must
 * go last to keep stored ids.
 */
package ru.p5277.cip.bus5277.enums;

import c5277_interfaces.enums.ELang;

import java.util.HashMap;

/**
 * Relay start modes: the state after power-up.
 */
public enum E5277_RSM implements IText {
    RSM_OFF("Off", "Выключено"),
    RSM_ON("On", "Включено"),
    RSM_LAST("Last state", "Последнее состояние");

    private final String[] texts;

    E5277_RSM(String... _texts) {
        texts = _texts;
    }

    @Override
    public String getText(ELang _lang) {
        // Index 0 serves ELang's first constant and index 1 its second.
        return texts[_lang.ordinal()];
    }

    public static HashMap<Integer, String> fill(ELang _lang) {
        return IText.fill(values(), _lang);
    }
}
