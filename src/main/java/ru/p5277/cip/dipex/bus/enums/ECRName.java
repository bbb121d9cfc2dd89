/*
 * Gives each configuration record name of a dipex bus device an English and a Russian text.
 */
package ru.p5277.cip.dipex.bus.enums;

import c5277_interfaces.enums.ELang;

/**
 * Names of the configuration records of dipex bus devices.
 */
public enum ECRName {
    THRESHOLDS("Thresholds", "Пороги"),
    TH_INFORM_BY_CHANGES("Inform by changes", "Сообщать об изменениях"),
    TRIGGER("Trigger", "Триггер"),
    TR_DEVICE("Device", "Устройство"),
    TR_MEASURE("Measure", "Измерение"),
    TR_CONDITION("Condition", "Условие"),
    TR_VALUE("Value", "Значение"),
    TR_COMMAND("Command", "Команда");

    private final String eng;
    private final String rus;

    ECRName(String _eng, String _rus) {
        eng = _eng;
        rus = _rus;
    }

    /**
     * Returns the Russian text only for ELang.RUS; any other language, null included, gets the
     * English text.
     */
    public String getText(ELang _lang) {
        return (ELang.RUS == _lang) ? rus : eng;
    }
}
