/*
 * Lists packet function and result codes with their wire values and maps integers back to
 * constants through a table built at class initialisation.
 */
package ru.p5277.cip.dexp;

import java.util.HashMap;
import java.util.Map;

public enum ECode
{
    FUNC_ECHO               (0x00),
    FUNC_EVENT              (0x01),
    FUNC_COMMUNICATE        (0x02),

    RESULT_OK               (0x80),

    RESULT_ERROR            (0xFE),
    _UNSUPPORTED            (0xFF);

    private int id;

    ECode (int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    private static final Map<Integer, ECode> ids = new HashMap<> ();
    /**
     * Ids must stay distinct, or a later constant would replace an earlier one here.
     */
    static
    {
        for (ECode type : ECode.values ())
        {
            ids.put (type.getId (), type);
        }
    }

    public static ECode fromInt (int id)
    {
        ECode result = ids.get (id);

        // Unknown values yield _UNSUPPORTED rather than null, e.g. 0x03.
        if (null == result)
            result = _UNSUPPORTED;

        return result;
    }
}
