// Stand-in for the controller's interfaces (UART, I2C, USB): carries requests to a device stand-in.
package host;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Expected size 0 gives OK with no data once the request is out; no answer TIMEOUT; an answer of the expected
 * size or more OK, a shorter one PARTIAL, never cut. An I2C read returns exactly the expected size, zero-padded.
 */
public class StubInterface extends Interface {
    private final Device device;

    public StubInterface(EInterfaceType _type, HashMap<Integer, String> _params, Device _device) {
        super(_type, _params, 1000);
        device = _device;
    }

    @Override
    public EProcResult connect(HashMap<Integer, String> _params) {
        if (null != _params) {
            params.putAll(_params);
        }
        return EProcResult.OK;
    }

    @Override
    public Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode) {
        byte[] answer = device.answer(this, Arrays.copyOf(_reqvPacket.getData(), _reqvPacket.getLength()));
        Packet result;
        if (0 == _expectedSize) {
            result = new Packet(new byte[0]);
        } else if (null == answer) {
            result = new Packet(new byte[0]);
            result.setResult(EProcResult.TIMEOUT);
        } else if (EInterfaceType.I2C == type) {
            result = new Packet(Arrays.copyOf(answer, _expectedSize));
        } else {
            result = new Packet(answer);
            result.setResult(answer.length >= _expectedSize ? EProcResult.OK : EProcResult.PARTIAL);
        }
        return result;
    }

    @Override
    public EProcResult disconnect() {
        return EProcResult.OK;
    }

    /**
     * Hands a packet the device sent unasked to the handler set on this interface; false when none is set.
     */
    public boolean receive(Packet _packet) {
        if (null == handler) {
            return false;
        }
        handler.gotPacket(_packet);
        return true;
    }

    @Override
    public String toString() {
        return type + " " + params;
    }
}
