package ru.p5277.cip.atlas_scientific.ezo.functions;

import java.nio.charset.StandardCharsets;

/**
 * T,&lt;value&gt;: sets the compensation temperature; the value is ASCII text, e.g. 25.5.
 */
public class EZOFunctSetTemperature extends EZOFunct
{
    public EZOFunctSetTemperature(byte[] _value)
    {
        super("T," + new String(_value, StandardCharsets.US_ASCII));
    }
}
