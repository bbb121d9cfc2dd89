/*
 * Identifies devices that appear on UART interfaces. init attaches a detect handler to the service
 * handler for the UART type, and disable detaches it again. When the handler's found method runs,
 * it opens the interface at 38400 baud with 8 data bits and 1 stop bit, then sends an identify
 * request. It returns the device UID as a hex string, or null when a check along the way fails.
 * Its lost method only disconnects the interface.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.ListenServiceInstance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashMap;

import ru.p5277.cip.dipex.host.HostPacket;
import ru.p5277.cip.dipex.host.IdentData;
import ru.p5277.cip.dipex.host.enums.EHostCode;
import ru.p5277.cip.dipex.host.functions.HostFunctIdent;
import ru.p5277.cip.dipex.host.functions.HostResponse;

public class x0002x0002_dipex_usb_pnp_service extends ListenServiceInstance {
    
    /**
     * Kept in one final field because the same instance given to ifaceDetectorAttach in init must
     * also be passed to ifaceDetectorDettach in disable.
     */
    private final InterfaceDetectHandler idh = new InterfaceDetectHandler() {
        @Override
        public String found(Interface _iface) throws Exception {
            // Stays null unless the connect, the exchange, the reply type and the reply code all
            // pass, so a port that fails any of these checks yields null.
            String result = null;
            HashMap<Integer, String> ifaceParams = new HashMap<>();
            ifaceParams.put(EParamType.SERIAL_BAUDRATE.getId(),    "38400");
            ifaceParams.put(EParamType.SERIAL_DATABIT_QNT.getId(), "8");
            ifaceParams.put(EParamType.SERIAL_STOPBIT_QNT.getId(), "1");
            ifaceParams.put(EParamType.TIMEOUT.getId(),            "50");
            // Settings are passed as strings keyed by parameter id. When connect does not return
            // OK, no request is sent and null is returned.
            EProcResult epr = _iface.connect(ifaceParams);
            if(EProcResult.OK == epr) {
                HostPacket reqvPacket = new HostPacket(new HostFunctIdent());
                Packet respPacket = _iface.communicate(reqvPacket, 0x11, false);
                // Disconnect before the reply is parsed, so the port is released whether or not a
                // device was identified, and also when the parse throws.
                _iface.disconnect();
                if(EProcResult.OK == respPacket.getResult()) {
                    HostPacket hostPacket = new HostPacket(respPacket);
                    // The reply function must be a HostResponse before the cast below.
                    if(hostPacket.getFunction() instanceof HostResponse) {
                        
                        HostResponse hr = (HostResponse)hostPacket.getFunction();
                        if(EHostCode.RESP_OK == hr.getCode()) {
                            
                            IdentData identData = new IdentData(hr.getData(), 0);
                            log(ELogType.DBG, _iface.toString(), "got "+hr.toString()+" "+identData.toString());
                            if(identData.isEqual()) {
                                // Formats the UID as hex without a prefix by calling Long.toString
                                // with radix 16. For example, a UID of 255 becomes "ff" and -1
                                // becomes "-1".
                                result = Long.toString(identData.getUId(), 16);
                            }
                        }
                    }
                }
            }
            return result;
        }
        
        @Override
        public void lost(Interface _iface) {
            _iface.disconnect();
        }
    };
    
    public x0002x0002_dipex_usb_pnp_service(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
        version = "0.0.1";
    }

    @Override
    public EProcResult init(HashMap<Integer,String> _params, ServiceHandler _serviceHandler) {
        // Stored in inherited fields. disable relies on serviceHandler being set here, and skips
        // the detach when init never ran.
        params = _params;
        serviceHandler = _serviceHandler;
        serviceHandler.ifaceDetectorAttach(EInterfaceType.UART, idh);
        return EProcResult.OK;
    }

    @Override
    public void disable() {
        super.disable();
        if(null!=serviceHandler) {
            serviceHandler.ifaceDetectorDettach(EInterfaceType.UART, idh);
        }
    }
    
    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
