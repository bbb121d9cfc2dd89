// Stand-in for the controller's plug-in API (c5277_interfaces): what every driver is.
package c5277_interfaces.instances;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public abstract class Instance {
    protected String version;
    protected HashMap<Integer, String> params;
    protected Interface iface;
    protected LogHandler lh;
    protected final long timeDelta;

    public interface ProgressHandler {
    }

    public Instance(LogHandler _log, long _timeDelta) {
        lh = _log;
        timeDelta = _timeDelta;
    }

    public void log(ELogType _type, Throwable _ex) {
        lh.log(_type, toString(), _ex);
    }

    public void log(ELogType _type, String _text) {
        lh.log(_type, toString(), _text);
    }

    public void log(String _text) {
        log(ELogType.DBG, _text);
    }

    public void log(ELogType _type, String _source, String _text) {
        lh.log(_type, _source, _text);
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis() + timeDelta;
    }

    public EProcResult init(Instance _parent, Interface _iface, HashMap<Integer, String> _params) {
        iface = _iface;
        params = _params;
        return EProcResult.OK;
    }

    public void disable() {
    }

    public abstract EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events);

    public abstract EProcResult exec(ECommandType _command, int _channelNum, byte[] _param);

    public abstract EProcResult info(DeviceInfo _info, boolean _uidAddressing);

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + version;
    }
}
