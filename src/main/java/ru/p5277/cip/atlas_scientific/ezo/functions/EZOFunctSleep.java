package ru.p5277.cip.atlas_scientific.ezo.functions;

/**
 * Sleep: the board sleeps until the next command wakes it; it gives no reply.
 */
public class EZOFunctSleep extends EZOFunct
{
    public EZOFunctSleep()
    {
        super("Sleep");
    }
}
