package ru.p5277.cip.atlas_scientific.ezo.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The response code byte that starts every reply of an EZO board on I2C.
 */
public enum EResponse
{
    SUCCESSFUL_REQUEST      (1),
    SYNTAX_ERROR            (2),
    STILL_PROCESSING        (254),
    NO_DATA_TO_SEND         (255);

    private final int id;

    EResponse(int _id)
    {
        id = _id;
    }

    public int getId()
    {
        return id;
    }

    private static final Map<Integer, EResponse> ids = new HashMap<>();
    static
    {
        for (EResponse response : EResponse.values())
        {
            ids.put(response.getId(), response);
        }
    }

    /**
     * Unknown codes give null.
     */
    public static EResponse fromInt(int _id)
    {
        EResponse result = ids.get(_id);
        return result;
    }
}
