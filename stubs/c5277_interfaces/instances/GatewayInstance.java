// Stand-in for the controller's plug-in API (c5277_interfaces): a driver of a gateway that gives child interfaces.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public abstract class GatewayInstance extends Instance {
    protected String uid;

    public GatewayInstance(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
    }

    public String getUId() {
        return uid;
    }

    public abstract void receiverInit();

    public abstract boolean touch();

    public abstract Interface getNextIface(Integer _parentIfaceNum, EInterfaceType _type, Integer _ifaceNum, HashMap<Integer, String> _params);

    public abstract byte[] getInitData();
}
