package ru.p5277.cip.atlas_scientific.ezo.functions;

import java.nio.charset.StandardCharsets;

/**
 * An EZO command: its ASCII text is what an EZOPacket sends.
 */
public abstract class EZOFunct
{
    private final String command;

    protected EZOFunct(String _command)
    {
        command = _command;
    }

    public byte[] getData()
    {
        return command.getBytes(StandardCharsets.US_ASCII);
    }
}
