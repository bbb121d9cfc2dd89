// Stand-in for the controller's plug-in API (c5277_interfaces): a service that runs actions.
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.LogHandler;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

public abstract class ServiceExecInstance extends ServiceInstance {
    protected ServiceHandler serviceHandler;

    public ServiceExecInstance(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
    }

    public abstract EProcResult exec(String _action, HashMap<Integer, ConfigurationRecord> _records, Integer _orderSN, ELang _lang, Instance.ProgressHandler _ph);
}
