package ru.p5277.cip.atlas_scientific.ezo.functions;

import java.nio.charset.StandardCharsets;

/**
 * T,?: the compensation temperature, answered as ?T,&lt;value&gt;.
 */
public class EZOFunctGetTemperature extends EZOFunct
{
    private static final String PREFIX = "?T,";
    private String result;

    public EZOFunctGetTemperature()
    {
        super("T,?");
    }

    /**
     * The result is the text after ?T, ; null when the reply is not a temperature.
     */
    public EZOFunctGetTemperature(byte[] _body)
    {
        this();
        String text = new String(_body, StandardCharsets.US_ASCII);
        result = text.startsWith(PREFIX) ? text.substring(PREFIX.length()) : null;
    }

    public String getResult()
    {
        return result;
    }
}
