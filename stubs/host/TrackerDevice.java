// Stand-in for a SIM868 tracker reporting over GPRS: hands the controller the InfoPacket an `event <hex>` line gives.
package host;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import ru.p5277.cip.dipex.network.packets.InfoPacket;

public class TrackerDevice extends Device {
    @Override
    public Packet event(String _arg) throws Exception {
        print("sends an info packet of " + _arg.length() / 2 + " bytes");
        return new InfoPacket(Utils.parseHexBinary(_arg));
    }
}
