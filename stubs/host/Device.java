// Stand-in for a device on the far side of an interface: the base of the host's device stand-ins.
package host;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.interfaces.Interface;

import java.io.PrintStream;
import java.util.HashMap;

/**
 * A device stand-in keeps the state its `device` line gives, answers each request from that state and
 * prints a line for each request it gets. The kind `abc` of a `device` line is the class `host.AbcDevice`.
 */
public abstract class Device {
    protected HashMap<String, String> settings = new HashMap<>();
    protected PrintStream out = System.out;

    /**
     * Takes the keys of the `device` line that are not parameters; `iface` names the interface type.
     */
    public void setup(HashMap<String, String> _settings, PrintStream _out) throws Exception {
        settings = _settings;
        out = _out;
    }

    protected String get(String _key, String _default) {
        return settings.getOrDefault(_key, _default);
    }

    protected int getInt(String _key, int _default) {
        return settings.containsKey(_key) ? Integer.decode(settings.get(_key)) : _default;
    }

    protected void print(String _text) {
        out.println("  device: " + _text);
    }

    /**
     * The interface that reaches this device, of the type the `iface` key names (UART by default).
     */
    public Interface iface(HashMap<Integer, String> _params) {
        return new StubInterface(EInterfaceType.valueOf(get("iface", "UART")), _params, this);
    }

    /**
     * Answers a request sent through a StubInterface; null when the device keeps silent.
     */
    public byte[] answer(StubInterface _iface, byte[] _request) {
        print("ignores " + c5277_interfaces.Utils.printHexBinary(_request));
        return null;
    }

    /**
     * The packet an `event` line makes the device send unasked.
     */
    public Packet event(String _arg) throws Exception {
        throw new UnsupportedOperationException("this device sends no events");
    }
}
