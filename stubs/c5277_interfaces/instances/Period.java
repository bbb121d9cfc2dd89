// Stand-in for the controller's plug-in API (c5277_interfaces): the polling period the controller sets.
package c5277_interfaces.instances;

public class Period {
    private final long period;

    public Period(long _period) {
        period = _period;
    }

    public long getPeriod() {
        return period;
    }
}
