/*
 * Turns info packets from a tracking device into entries of a measures map keyed by measure-type
 * id; it does no polling and runs no commands. The framework first hands over the interface and
 * parameters through init, then calls event for each received packet, which writes modem identity,
 * reporting periods, data ports, temperature and, when present, a satellite position fix into the
 * caller's map.
 */
package root;

import c5277_interfaces.DeviceHandler;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

import ru.p5277.cip.dipex.network.packets.GNSS_Record;
import ru.p5277.cip.dipex.network.packets.InfoPacket;

public class x0002x0013_dipex_sim868 extends DeviceEvInstance {       
    public x0002x0013_dipex_sim868(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta); 
        version = "0.1.1";
    }

    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {       
        EProcResult result = EProcResult.OK;
        iface = _iface;
        params = _params;
        return result;
    }
    
    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        // Reports IN_ORDER without adding any measures, since values arrive only through event.
        return EProcResult.IN_ORDER;
    }
    
    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult event(Packet _bp, HashMap<Integer,Object> _measures) {
        EProcResult result = EProcResult.UNSUPPORTED;
        try {
            // Any packet that is not an InfoPacket throws here; the catch below turns that into
            // INVALID_DATA.
            InfoPacket ip = (InfoPacket) _bp;
            _measures.put(EMeasureType.IMSI.getId(), ip.getIMSI());
            _measures.put(EMeasureType.IMEI.getId(), ip.getIMEI());
            // high bits of the key tell apart the first and second value of the same measure type
            _measures.put(0x1000000 | EMeasureType.PERIOD.getId(), ip.getGprsPeriod()*30);
            _measures.put(0x2000000 | EMeasureType.PERIOD.getId(), ip.getGnssPeriod()*30);
            _measures.put(0x1000000 | EMeasureType.DATA_PORT.getId(), ip.getPort1());
            _measures.put(0x2000000 | EMeasureType.DATA_PORT.getId(), ip.getPort2());
            _measures.put(EMeasureType.TEMPERATURE.getId(), ip.getTemp());
            GNSS_Record rec = ip.get_gnss_record();
            // The position fields are written only when the packet carries a GNSS record; without
            // one those keys are left as they were in the map.
            if (null != rec) {
            _measures.put(EMeasureType.GPS_SATELLITES_IN_VIEW.getId(), rec.getGpsSatInView());
            _measures.put(EMeasureType.GLONASS_SATELLITES_IN_VIEW.getId(), rec.getGlnSatInView());
            _measures.put(EMeasureType.SATELLITES_IN_USED.getId(), rec.getSatUsedOf());
            // The 0x1000000 flag keeps this timestamp under a different key from the plain
            // EVENT_TIMESTAMP id.
            _measures.put(0x1000000 | EMeasureType.EVENT_TIMESTAMP.getId(), rec.getTimestamp());
            _measures.put(EMeasureType.LATITUDE.getId(), rec.getLatitude());
            _measures.put(EMeasureType.LONGITUDE.getId(), rec.getLongitude());
            _measures.put(EMeasureType.ALTITUDE.getId(), rec.getAltitude());
            _measures.put(EMeasureType.SPEED.getId(), rec.getSpeed());
            _measures.put(EMeasureType.COURSE.getId(), rec.getCourse());
            }
            result = EProcResult.OK;

        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            // Entries put before the exception stay in the map, so the caller may see a partly
            // filled result.
            result = EProcResult.INVALID_DATA;
        }
        return result;
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        // Calling info always throws, so callers must not rely on it for this device.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void receiverInit(DeviceHandler _dh) {
    }
}
