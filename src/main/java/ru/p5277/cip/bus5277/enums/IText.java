package ru.p5277.cip.bus5277.enums;

import c5277_interfaces.enums.ELang;

import java.util.HashMap;

/**
 * A mode (its id the constant's ordinal) with a name in each language; fill gives the id → name items of a choice box.
 */
public interface IText {
    String getText(ELang _lang);

    static <E extends Enum<E> & IText> HashMap<Integer, String> fill(E[] _values, ELang _lang) {
        HashMap<Integer, String> result = new HashMap<>();
        for (E value : _values) {
            result.put(value.ordinal(), value.getText(_lang));
        }
        return result;
    }
}
