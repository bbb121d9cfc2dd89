// Stand-in for the controller's plug-in API (c5277_interfaces): a device driver the controller can touch.
package c5277_interfaces.instances;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;

public abstract class DeviceESInstance extends DeviceInstance {
    public DeviceESInstance(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
    }

    public abstract boolean touch();
}
