package ru.p5277.cip.atlas_scientific.ezo.functions;

import java.nio.charset.StandardCharsets;

/**
 * R: one reading. The reply's text is the reading, several values separated by commas on boards that give
 * more than one.
 */
public class EZOFunctRead extends EZOFunct
{
    private String result;

    public EZOFunctRead()
    {
        super("R");
    }

    public EZOFunctRead(byte[] _body)
    {
        this();
        result = new String(_body, StandardCharsets.US_ASCII);
    }

    public String getResult()
    {
        return result;
    }
}
