package ru.p5277.cip.dexp;

import java.text.ParseException;
import java.util.HexFormat;

/**
 * Parses a DEXP packet given in hex on the command line and prints its uid, code and body, or the parse error.
 */
public class DEXPExample
{
    public static void main (String[] _args)
    {
        try
        {
            DEXPPacket packet = new DEXPPacket (HexFormat.of ().parseHex (_args [0]));
            System.out.println ("uid:  " + packet.getUId ());
            System.out.println ("code: " + packet.getCode ());
            System.out.println ("body: " + (null == packet.getBodyData () ? "" : HexFormat.of ().withUpperCase ().formatHex (packet.getBodyData ())));
        }
        catch (ParseException ex)
        {
            System.out.println ("parse error: " + ex.getMessage () + " at " + ex.getErrorOffset ());
        }
    }
}
