// Stand-in for the controller's plug-in API (c5277_interfaces): a driver of a service.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

public abstract class ServiceInstance extends Instance {
    public ServiceInstance(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
    }

    public abstract EProcResult init(HashMap<Integer, String> _params, ServiceHandler _serviceHandler);
}
