/*
 * Lists who may switch a relay, labelled in two languages; fill keys each label by the constant's
 * ordinal.
 */
package ru.p5277.cip.bus5277.enums;

import c5277_interfaces.enums.ELang;

import java.util.HashMap;

/**
 * Relay control modes: who may switch the relay.
 */
public enum E5277_RCM implements IText {
    RCM_ALL("Buttons and bus", "Кнопки и шина"),
    RCM_BUS("Bus only", "Только шина"),
    RCM_BUTTONS("Buttons only", "Только кнопки");

    private final String[] texts;

    E5277_RCM(String... _texts) {
        texts = _texts;
    }

    @Override
    public String getText(ELang _lang) {
        // The label at the language's ordinal, so a null language throws NullPointerException.
        return texts[_lang.ordinal()];
    }

    public static HashMap<Integer, String> fill(ELang _lang) {
        return IText.fill(values(), _lang);
    }
}
