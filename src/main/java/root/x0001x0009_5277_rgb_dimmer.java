/*
 * Defines a device handler on top of Bus5277DeviceInstance: it hands its log, storage and time
 * delta to the parent and routes commands to the parent's own exec overload.
 */
package root;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.util.HashMap;

import ru.p5277.cip.bus5277.Bus5277DeviceInstance;

public class x0001x0009_5277_rgb_dimmer extends Bus5277DeviceInstance {

    /**
     * The parent receives the caller's log, storage and time delta unchanged, plus the fixed value
     * 3.
     */
    public x0001x0009_5277_rgb_dimmer(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta, 3);
        version = "0.1";
    }

    @Override
    protected void dataParser(long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent) {
    }

    @Override
    protected EProcResult inquireRs485(HashMap<Integer, Object> _hm, HashMap<Integer, Event> _hm1) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        // Delegates to the inherited five-argument exec, adding the value 1 and a one-element
        // command array holding only SET_POWER.
        return exec(_command, _channelNum, _param, 1, new ECommandType[]{ECommandType.SET_POWER});
    }
}
