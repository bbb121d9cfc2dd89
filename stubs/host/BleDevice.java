// Stand-in for a Bluetooth LE adapter hearing advertisements: `event <uuid> <hex>` delivers one with that service UUID.
package host;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;

public class BleDevice extends Device {
    /**
     * The advertisement's service data as the packet's data, its service UUID as the packet's sequence number.
     */
    @Override
    public Packet event(String _arg) {
        String[] words = _arg.split(" ");
        Packet result = new Packet(Utils.parseHexBinary(words[1]));
        result.setSeqNum(words[0]);
        print("advertisement " + words[0] + " " + Utils.printHexBinary(result.getData()));
        return result;
    }
}
