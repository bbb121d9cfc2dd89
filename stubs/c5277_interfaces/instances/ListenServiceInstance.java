// Stand-in for the controller's plug-in API (c5277_interfaces): a service that listens.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.ServiceHandler;

public abstract class ListenServiceInstance extends ServiceInstance {
    protected ServiceHandler serviceHandler;

    public ListenServiceInstance(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
    }
}
