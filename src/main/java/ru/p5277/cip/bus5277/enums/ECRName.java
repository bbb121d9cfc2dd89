/*
 * Gives the two-language label of each 5277 configuration record name, choosing the string by the
 * language's ordinal.
 */
package ru.p5277.cip.bus5277.enums;

import c5277_interfaces.enums.ELang;

/**
 * Names of the configuration records of 5277 devices.
 */
public enum ECRName {
    ADDRESS("Address", "Адрес"),
    BRIGHT("Brightness", "Яркость"),
    BUTTONS_TYPE("Buttons type", "Тип кнопок"),
    CHANNELS_USED("Channels used", "Используемые каналы"),
    CONTROL_MODE("Control mode", "Режим управления"),
    CURRENT_SENSOR_MODE("Current sensor mode", "Режим датчика тока"),
    EPORT_MODE("Extension port mode", "Режим порта расширения"),
    KEY_ID("Key id", "Идентификатор ключа"),
    LAST_KEY_ID("Last key id", "Последний идентификатор ключа"),
    /**
     * The two power-on records differ only by the channel number in their labels.
     */
    POWER_ON_PERC1("Power on, % (channel 1)", "Мощность при включении, % (канал 1)"),
    POWER_ON_PERC2("Power on, % (channel 2)", "Мощность при включении, % (канал 2)"),
    SHOW_TIME("Message show time", "Время показа сообщения"),
    START_MODE("Start mode", "Режим при включении"),
    TEMP_OFFSET("Temperature offset", "Смещение температуры");

    private final String[] texts;

    ECRName(String... _texts) {
        texts = _texts;
    }

    /**
     * Index 0 answers ELang's first constant and index 1 its second; a null language throws
     * NullPointerException, and an ordinal past 1 throws ArrayIndexOutOfBoundsException.
     */
    public String getText(ELang _lang) {
        return texts[_lang.ordinal()];
    }
}
