// Stand-in for a dipex device that the USB and I2C plug-and-play services identify: its UID, on I2C also an EEPROM holding an EUI-48.
package host;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import ru.p5277.cip.dipex.host.enums.EHostCode;

import java.nio.ByteBuffer;

/**
 * uid=<16 hex digits>, copy=<16 hex digits> (the UID's second copy, the UID by default), eeprom=<12 hex digits>
 * (on I2C: an EEPROM at 0x50 answering 0xFA with these six bytes; none without it). On I2C the device answers
 * the ident request at 0x6C.
 */
public class DipexhostDevice extends Device {
    @Override
    public byte[] answer(StubInterface _iface, byte[] _request) {
        String busAddr = _iface.getParams().get(EParamType.BUS_ADDR.getId());
        boolean i2c = EInterfaceType.I2C == _iface.getType();
        byte[] result = null;
        if (i2c && "80".equals(busAddr) && settings.containsKey("eeprom") && 1 == _request.length && (byte) 0xFA == _request[0]) {
            result = Utils.parseHexBinary(get("eeprom", ""));
            print("EEPROM gives EUI-48 " + Utils.printHexBinary(result));
        } else if ((!i2c || "108".equals(busAddr)) && 1 == _request.length && EHostCode.FUNC_IDENT.getId() == _request[0]) {
            String uid = get("uid", "0");
            result = ByteBuffer.allocate(17).put((byte) EHostCode.RESP_OK.getId()).putLong(Long.parseUnsignedLong(uid, 16))
                    .putLong(Long.parseUnsignedLong(get("copy", uid), 16)).array();
            print("ident: " + Utils.printHexBinary(result));
        } else {
            super.answer(_iface, _request);
        }
        return result;
    }
}
