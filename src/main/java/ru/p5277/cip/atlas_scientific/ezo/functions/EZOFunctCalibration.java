package ru.p5277.cip.atlas_scientific.ezo.functions;

/**
 * Cal,&lt;arg&gt; (e.g. Cal,clear, Cal,low,4.00, Cal,dry, Cal,400); an empty argument gives a bare Cal.
 */
public class EZOFunctCalibration extends EZOFunct
{
    public EZOFunctCalibration(String _arg)
    {
        super(_arg.isEmpty() ? "Cal" : "Cal," + _arg);
    }
}
