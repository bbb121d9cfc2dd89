// Stand-in for the controller's plug-in API (c5277_interfaces): a driver of one device.
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

public abstract class DeviceInstance extends Instance {
    protected String fwVersion;

    public DeviceInstance(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _timeDelta);
    }

    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        return EProcResult.UNSUPPORTED;
    }

    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        return EProcResult.UNSUPPORTED;
    }
}
