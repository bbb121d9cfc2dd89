/*
 * Labels each EZO configuration record name in English or Russian.
 */
package ru.p5277.cip.atlas_scientific.ezo.enums;

import c5277_interfaces.enums.ELang;

/**
 * Names of the configuration records the EZO drivers give.
 */
public enum ECRName
{
    CALIBRATION_ACTION      ("Calibration action", "Действие калибровки"),
    CALIBRATION_VALUE       ("Calibration value", "Значение калибровки");

    private final String eng;
    private final String rus;

    ECRName(String _eng, String _rus)
    {
        eng = _eng;
        rus = _rus;
    }

    public String getText(ELang _lang)
    {
        // A null language compares unequal to RUS, so it gets English rather than an error.
        String result = (ELang.RUS == _lang) ? rus : eng;
        return result;
    }
}
