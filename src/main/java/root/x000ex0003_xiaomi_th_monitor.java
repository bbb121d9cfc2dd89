/*
 * Handles a passive Bluetooth temperature and humidity sensor that is never polled. init stores
 * the interface and connects it. receiverInit installs a receive handler that forwards only
 * advertisements whose service UUID matches a fixed pattern to the device handler. event then
 * decodes one report layout into temperature and humidity. init must run before receiverInit,
 * because the interface field is set there.
 */
package root;

import c5277_interfaces.DeviceHandler;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceReceiveHandler;

import java.util.HashMap;

/**
 * Temperatur- und Feuchtigkeitsmonitor (Xiaomi). Der Monitor sendet
 * passiv seine Daten (TD/RH) per Bluetooth-LE-Advertisements.
 * Per Iface-Ansteuerung werden empfangene Berichte mit passender Service-UUID
 * an diesen Handler umgeleitet.
 */
public class x000ex0003_xiaomi_th_monitor extends DeviceEvInstance {
    /**
     * The trailing ".*" eats the rest of the string, so replaceFirst leaves nothing only when the
     * match starts at index 0. For example, "0000fe95-…" and "fe95-…" pass, while "FE95-…" or
     * "xfe95-…" do not.
     */
    private static final String DATA_SERVICE_UUID = "(0{4})?fe95-.*";

    public x000ex0003_xiaomi_th_monitor(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
        version = "0.1.0";
    }

    /**
     * The parent gateway is ignored; the stored iface and params are used later by receiverInit
     * and shutdown.
     */
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
        iface = _iface;
        params = _params;
        return iface.connect(null);
    }

    public void receiverInit(final DeviceHandler _handler) {
        iface.setHandler(new InterfaceReceiveHandler() {
            @Override
            public Packet gotPacket(Packet _packet) {
                // The packet's sequence-number field carries the service UUID string here.
                String serviceUUId = (String) _packet.getSeqNum();
                if (null != serviceUUId && !serviceUUId.isEmpty()
                        && (serviceUUId.replaceFirst(DATA_SERVICE_UUID, "").isEmpty())) {
                    _handler.event(inst, _packet);
                }
                // Returning null sends no reply packet.
                return null;
            }
        });
    }

    public EProcResult event(Packet _packet, HashMap<Integer, Object> _measures) {
        EProcResult result = EProcResult.SENSELESS;
        // Any other length or a byte 13 other than 0x04 leaves the measures untouched and returns
        // SENSELESS.
        if (null != _packet.getData() && 18 == _packet.getData().length
                && 0x04 == (_packet.getData()[13] & 0xFF)) {
            // Little-endian, in tenths: byte 15 = 0x01 and byte 14 = 0x0E give 270, i.e. 27.0; the
            // temperature is signed (0xFF, 0xCE give -5.0), the humidity unsigned.
            _measures.put(EMeasureType.TEMPERATURE.getId(),
                    (float) ((((_packet.getData()[15]) * 256) + (_packet.getData()[14] & 0xFF)) / 10.));
            // Both bytes are masked, so humidity ranges from 0 to 6553.5.
            _measures.put(EMeasureType.RELATIVE_HUMIDITY.getId(),
                    (float) ((((_packet.getData()[17] & 0xFF) * 256) + (_packet.getData()[16] & 0xFF)) / 10.));
            result = EProcResult.OK;
        }
        return result;
    }

    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        return EProcResult.SENSELESS;
    }

    /**
     * No-op, since the interface is already connected in init.
     */
    public EProcResult connect(HashMap<Integer, String> _ifaceParams) {
        return EProcResult.OK;
    }

    public EProcResult disconnect() {
        return EProcResult.OK;
    }

    public void shutdown() {
        // The null guard covers shutdown before init has run.
        if (null != iface) {
            iface.disconnect();
        }
    }

    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        return EProcResult.UNSUPPORTED;
    }

    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
