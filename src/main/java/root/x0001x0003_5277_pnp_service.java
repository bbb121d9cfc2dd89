/*
 * Watches for newly detected UART interfaces and registers the devices found on them as gateways.
 * init stores the settings and service handler, then registers the detector; disable unregisters
 * it. For each found port, the detector opens it with fixed serial settings and sends an INFO
 * request. It turns the device serial into a hex uid and, if no gateway with that uid exists yet,
 * attaches one described by a PnPInfo built from the reply. The port is closed again afterwards.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.ServiceInstance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import ru.p5277.cip.bus5277.BodyInfo;
import ru.p5277.cip.bus5277.Bus5277Packet;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public class x0001x0003_5277_pnp_service<K, V> extends ServiceInstance {

    /**
     * Set only by init; it stays null before that, which is why disable checks it.
     */
    ServiceHandler sh;
    
    /**
     * The same instance is passed to both attach and detach, so disable removes exactly the
     * handler registered in init.
     */
    private final InterfaceDetectHandler idh = new InterfaceDetectHandler(){

        // Queries the device on a newly found UART interface and attaches it as a gateway if not yet known
        @Override
        public String found(Interface _iface) {
            String result = null;
            try {
                // Fixed link settings for probing: 19200 baud, 8 data bits, 1 stop bit, and a
                // timeout of "50", all passed as strings keyed by parameter id.
                HashMap<Integer, String> params_ = new HashMap();
                params_.put(EParamType.SERIAL_BAUDRATE.getId(),     "19200");
                params_.put(EParamType.SERIAL_DATABIT_QNT.getId(),  "8");
                params_.put(EParamType.SERIAL_STOPBIT_QNT.getId(),  "1");
                params_.put(EParamType.TIMEOUT.getId(),             "50");
                // Any result other than OK skips probing, leaving result null; the finally block
                // still disconnects.
                EProcResult epr = _iface.connect(params_);
                if (EProcResult.OK == epr) {
                    Bus5277Packet reqvB5p = new Bus5277Packet(EFunc.INFO, 0);
                    Packet respPacket = _iface.communicate(reqvB5p, 25, false);
                    if (EProcResult.OK == respPacket.getResult()) {
                        Bus5277Packet respB5p = new Bus5277Packet(respPacket);
                        // A failed exchange or a response code other than OK also leaves result
                        // null, so nothing is attached.
                        if (EResp.OK == respB5p.getResp()) {
                            BodyInfo info = new BodyInfo(respB5p.getBody().getData(), 0);
                            // This hex form of the serial is both the key matched against existing
                            // gateways and the value returned to the detector.
                            String uid = Utils.Long2Hex(info.getSerial());
                            GatewayInstance instance = null;
                            // Gateways with a null uid are skipped, and the first uid match ends
                            // the search.
                            for (GatewayInstance gi : sh.getGateways(1)) {
                                if (null != gi.getUId()) {
                                    if (gi.getUId().equals(uid)) {
                                        instance = gi;
                                        break;
                                    }
                                }
                            }
                            if (null == instance) {
                                // Copies three settings from this service's own params; a key
                                // absent there is copied as a null value, since HashMap.get
                                // returns null.
                                HashMap<Integer, String> childParams = new HashMap();
                                childParams.put(EParamType.PNP_MODE.getId(),          params.get(EParamType.PNP_MODE.getId()));
                                childParams.put(EParamType.PNP_ACTIVATION.getId(),    params.get(EParamType.PNP_ACTIVATION.getId()));
                                childParams.put(EParamType.EXTRASCAN_MODE.getId(),    params.get(EParamType.EXTRASCAN_MODE.getId()));
                                LinkedList<PnPInfo> infos = new LinkedList();
                                // PCB and firmware versions arrive in tenths, e.g. a raw 12
                                // becomes 12 / 10f = 1.2, formatted "1.2"; Locale.US keeps the
                                // decimal point a dot.
                                PnPInfo pnpInfo =
                                        new PnPInfo(null, 1, info.getDevTypeId(), uid, null, true, 
                                        String.format(Locale.US, "%.1f", ((float)info.getPcbVersion() / 10)), 
                                        String.format(Locale.US, "%.1f", ((float)info.getFwVersion() / 10)), 
                                        EInterfaceType.USB.getId(), childParams, null);
                                infos.add(pnpInfo);
                                sh.attach(infos);
                            }
                            // Returned for both newly attached and already known devices.
                            result = uid;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception is logged, and result stays null because it is assigned only as
                // the last step.
                log(ELogType.PNC, ex);
            } finally {
                // The port is released after probing, also when it throws, so the interface is only
                // held open while the INFO exchange runs.
                _iface.disconnect();
            }
            return result;
        }

        @Override
        public void lost(Interface _iface) {
            // Only releases the port; any gateway attached for it is not removed here.
            _iface.disconnect();
        }
        
    };
    
    public x0001x0003_5277_pnp_service(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
        version = "0.3";
    }

    @Override
    public EProcResult init(HashMap<Integer, String> _params, ServiceHandler _sh) {
        // Both fields are assigned before the detector is registered, so found sees params and sh
        // already set.
        params = _params;
        sh = _sh;
        sh.ifaceDetectorAttach(EInterfaceType.UART, idh);
        return EProcResult.OK;
    }

    @Override
    public void disable() {
        // The base disable runs first; the null check covers disable being called without a prior
        // init.
        super.disable();
        if (null != sh) {
            sh.ifaceDetectorDettach(EInterfaceType.UART, idh);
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
    public EProcResult info(c5277_interfaces.DeviceInfo _info, boolean _uidAddressing) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
    
}
