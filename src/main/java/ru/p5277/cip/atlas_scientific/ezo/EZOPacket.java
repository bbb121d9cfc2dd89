package ru.p5277.cip.atlas_scientific.ezo;

import c5277_interfaces.Packet;

import java.util.Arrays;

import ru.p5277.cip.atlas_scientific.ezo.enums.EResponse;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunct;

/**
 * A request is the command's ASCII text as it goes to the board over I2C, with no terminator. A reply is
 * what the board gives to a read: one response code byte (EResponse), then ASCII text up to a NUL; the
 * bytes after the NUL only fill the read and belong to nothing.
 */
public class EZOPacket extends Packet
{
    private EResponse response;
    private byte[] bodyData;

    public EZOPacket(EZOFunct _function)
    {
        super(_function.getData());
    }

    /**
     * An empty reply has no response (null) and an empty body; an unknown code gives a null response.
     */
    public EZOPacket(Packet _reply)
    {
        super(_reply.getData(), _reply.getLength());
        setResult(_reply.getResult());

        int start = Math.min(1, length);
        int end = start;
        while ((end < length) && (0 != data[end]))
        {
            end++;
        }
        response = (0 < length) ? EResponse.fromInt(data[0] & 0xff) : null;
        bodyData = Arrays.copyOfRange(data, start, end);
    }

    public EResponse getResponse()
    {
        return response;
    }

    /**
     * The reply's text: the bytes after the response code, up to the NUL.
     */
    public byte[] getBodyData()
    {
        return bodyData;
    }
}
