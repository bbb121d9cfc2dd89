// Stand-in for the controller's plug-in API (c5277_interfaces): a port a driver talks through.
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.InterfaceReceiveHandler;

import java.util.HashMap;

/**
 * A reply: expected size 0 gives OK with no data once the request is out; no answer gives TIMEOUT; an answer
 * of the expected size or more gives OK; a shorter one PARTIAL.
 */
public abstract class Interface {
    protected final EInterfaceType type;
    protected HashMap<Integer, String> params;
    protected final long timeout;
    protected InterfaceReceiveHandler handler;

    public Interface(EInterfaceType _type, HashMap<Integer, String> _params, long _timeout) {
        type = _type;
        params = _params;
        timeout = _timeout;
    }

    public abstract EProcResult connect(HashMap<Integer, String> _params);

    public abstract Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode);

    public abstract EProcResult disconnect();

    public Packet communicate(Packet _reqvPacket, int _expectedSize, boolean _silentMode) {
        return communicate(_reqvPacket, _expectedSize, getTimeout(), _silentMode);
    }

    public EInterfaceType getType() {
        return type;
    }

    public HashMap<Integer, String> getParams() {
        return params;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setHandler(InterfaceReceiveHandler _handler) {
        handler = _handler;
    }

    public void gpioOpen(int _pin, EGPIOMode _mode) {
        throw new UnsupportedOperationException("No GPIO on " + type);
    }

    public boolean gpioGet(int _pin) {
        throw new UnsupportedOperationException("No GPIO on " + type);
    }

    public void gpioSet(int _pin, boolean _level) {
        throw new UnsupportedOperationException("No GPIO on " + type);
    }

    public void flush() {
        throw new UnsupportedOperationException("No GPIO on " + type);
    }
}
