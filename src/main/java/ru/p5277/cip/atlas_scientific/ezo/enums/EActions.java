/*
 * Maps the numeric ids of a calibration choice to actions and labels each action in English or
 * Russian. fromInt turns a stored choice back into an action through a map that is built once,
 * when the enum loads.
 */
package ru.p5277.cip.atlas_scientific.ezo.enums;

import c5277_interfaces.enums.ELang;

import java.util.HashMap;
import java.util.Map;

/**
 * Calibration actions a driver offers in its CALIBRATION_ACTION choice; the id is the choice's value.
 */
public enum EActions
{
    /**
     * Ids start at 1 and must stay unique, because the map keeps only the last constant for a
     * repeated id.
     */
    SET                     (1, "Calibrate to the value", "Калибровать по значению"),
    CLEAR                   (2, "Clear calibration", "Сбросить калибровку"),
    DRY                     (3, "Dry calibration", "Калибровка в сухом состоянии"),
    SET_SINGLE_POINT        (4, "Single point", "Одна точка"),
    SET_LOW_POINT           (5, "Low point", "Нижняя точка"),
    SET_MID_POINT           (6, "Mid point", "Средняя точка"),
    SET_HIGHT_POINT         (7, "High point", "Верхняя точка"),
    SET_ATMOSPHERIC         (8, "Atmospheric oxygen", "Атмосферный кислород"),
    SET_0_DISOLVED_OXYGEN   (9, "Zero dissolved oxygen", "Нулевой растворённый кислород");

    private final int id;
    private final String eng;
    private final String rus;

    EActions(int _id, String _eng, String _rus)
    {
        id = _id;
        eng = _eng;
        rus = _rus;
    }

    public int getId()
    {
        return id;
    }

    public String getText(ELang _lang)
    {
        // Any language other than RUS, null included, gets the English text.
        String result = (ELang.RUS == _lang) ? rus : eng;
        return result;
    }

    /**
     * The static block fills this after every constant exists, so fromInt sees all nine actions.
     */
    private static final Map<Integer, EActions> ids = new HashMap<>();
    static
    {
        for (EActions action : EActions.values())
        {
            ids.put(action.getId(), action);
        }
    }

    /**
     * Unknown ids give null, which matches no action.
     */
    public static EActions fromInt(int _id)
    {
        EActions result = ids.get(_id);
        return result;
    }
}
