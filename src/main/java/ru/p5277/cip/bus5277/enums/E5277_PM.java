package ru.p5277.cip.bus5277.enums;

import c5277_interfaces.enums.ELang;

/**
 * Modes of a device's extension port: what is wired to it and how its value reads.
 */
public enum E5277_PM {
    PM_NONE("None", "Нет"),
    PM_DI("Digital input", "Цифровой вход"),
    PM_DIH("Digital input, pulled high", "Цифровой вход с подтяжкой"),
    PM_BUTTON("Button", "Кнопка"),
    PM_DS18B20("DS18B20 sensor", "Датчик DS18B20");

    private final String[] texts;

    E5277_PM(String... _texts) {
        texts = _texts;
    }

    public int getId() {
        return ordinal();
    }

    public String getText(ELang _lang) {
        return texts[_lang.ordinal()];
    }

    /**
     * Unknown ids give PM_NONE.
     */
    public static E5277_PM fromInt(int _id) {
        E5277_PM result = PM_NONE;
        for (E5277_PM pm : values()) {
            if (pm.ordinal() == _id) {
                result = pm;
            }
        }
        return result;
    }
}
