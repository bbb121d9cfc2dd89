/*
 * Turns the host's network interfaces into a flat, numbered list of configuration records when the
 * action form of exec is called; the other entry points return UNSUPPORTED. exec starts one shared
 * counter at zero and hands it to recursion, which keys each record by the counter value it was
 * built with, so keys run 0, 1, 2 and so on. Each interface yields a block start, an optional MAC
 * field, one field per address, nested blocks for any sub-interfaces, then a block end.
 */
package root;

import c5277_configuration.BlockendCR;
import c5277_configuration.BlockstartCR;
import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ServiceExecInstance;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class x0000x0004_system_network_info extends ServiceExecInstance {

    public x0000x0004_system_network_info(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
        version = "0.1";
    }

    @Override
    public EProcResult init(HashMap<Integer, String> _params, ServiceHandler _serviceHandler) {
        serviceHandler = _serviceHandler;
        return EProcResult.OK;
    }

    @Override
    public EProcResult exec(String _action, HashMap<Integer, ConfigurationRecord> _records, Integer _orderSN, ELang _lang, Instance.ProgressHandler _ph) {
        try {
            // An AtomicInteger is passed instead of an int so that increments made inside nested
            // recursion calls carry on to the caller's later records.
            AtomicInteger index = new AtomicInteger(0);
            recursion(index, _records, NetworkInterface.getNetworkInterfaces(), _lang);
        } catch (Exception ex) {
            // Records added before the failure stay in the map, and exec returns OK either way.
            ex.printStackTrace();
        }
        return EProcResult.OK;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        return EProcResult.UNSUPPORTED;
    }

    // Each interface becomes a block of records; sub-interfaces are nested inside their parent's block.
    void recursion(AtomicInteger _index, HashMap<Integer, ConfigurationRecord> _records, Enumeration<NetworkInterface> _nis, ELang _lang) throws SocketException {
        while (_nis.hasMoreElements()) {
            NetworkInterface ni = _nis.nextElement();
            // The label is the display name plus state flags, so an interface displayed as eth0
            // that is up and virtual gives "eth0(up,virtual)".
            StringBuilder sb = new StringBuilder(ni.getDisplayName());
            sb.append("(").append(ni.isUp() ? "up" : "down");
            if (ni.isLoopback()) {
                sb.append(",loopback");
            }
            if (ni.isPointToPoint()) {
                sb.append(",ptp");
            }
            if (ni.isVirtual()) {
                sb.append(",virtual");
            }
            sb.append(")");
            // get and getAndIncrement read the same value here, so the map key matches the
            // record's own index before the counter moves on.
            _records.put(_index.get(), new BlockstartCR(_index.getAndIncrement(), sb.toString(), false));
            if (null != ni.getHardwareAddress()) {
                sb = new StringBuilder();
                for (byte octet : ni.getHardwareAddress()) {
                    // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 is
                    // passed as 255.
                    sb.append(Utils.Byte2Hex(octet & 0xff)).append(":");
                }
                // Drops the colon after the last octet, so six octets give five separators.
                sb.deleteCharAt(sb.length() - 1);
                _records.put(_index.get(), new TextfieldCR(_index.getAndIncrement(), "MAC address", sb.toString(), null, true));
            }
            Enumeration<InetAddress> ias = ni.getInetAddresses();
            while (ias.hasMoreElements()) {
                InetAddress ia = ias.nextElement();
                if (ia instanceof Inet4Address) {
                    _records.put(_index.get(), new TextfieldCR(_index.getAndIncrement(), "Inet address(IPv4)", ia.toString(), null, true));
                } else if (ia instanceof Inet6Address) {
                    _records.put(_index.get(), new TextfieldCR(_index.getAndIncrement(), "Inet address(IPv6)", ia.toString(), null, true));
                } else {
                    _records.put(_index.get(), new TextfieldCR(_index.getAndIncrement(), "Inet address", ia.toString(), null, true));
                }
            }
            // Sub-interfaces are walked before this interface's block end is written, which nests
            // their blocks inside the parent's block.
            if (null != ni.getSubInterfaces() && ni.getSubInterfaces().hasMoreElements()) {
                recursion(_index, _records, ni.getSubInterfaces(), _lang);
            }
            _records.put(_index.get(), new BlockendCR(_index.getAndIncrement()));
        }
    }
}
