// Stand-in for the controller's plug-in API (c5277_interfaces): a device driver that gets events.
package c5277_interfaces.instances;

import c5277_interfaces.DeviceHandler;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

public abstract class DeviceEvInstance extends DeviceInstance {
    protected final DeviceEvInstance inst = this;
    protected Period period;

    public DeviceEvInstance(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
    }

    public void setPeriod(Period _period) {
        period = _period;
    }

    public abstract void receiverInit(DeviceHandler _handler);

    public abstract EProcResult event(Packet _packet, HashMap<Integer, Object> _measures);
}
