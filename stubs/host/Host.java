// Stand-in for the home-automation controller that loads the drivers: creates one driver and calls it, a command a line.
package host;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.DeviceHandler;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.Period;
import c5277_interfaces.instances.ServiceExecInstance;
import c5277_interfaces.instances.ServiceInstance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads commands, one a line (`#` starts a comment): driver, device, init, inquire, exec, config, set, touch,
 * info, action, event, period, plug, unplug, child. Prints each call's result with the measures or records it
 * filled.
 */
public class Host implements LogHandler, DeviceHandler, ServiceHandler {
    private final PrintStream out;
    private Instance driver;
    private GatewayInstance gateway;
    private Device device;
    private Interface iface;
    private HashMap<Integer, ConfigurationRecord> records = new HashMap<>();
    private final HashMap<EInterfaceType, LinkedList<InterfaceDetectHandler>> detectors = new HashMap<>();
    private Interface plugged;
    private final HashMap<Integer, LinkedList<GatewayInstance>> attached = new HashMap<>();

    public Host(PrintStream _out) {
        out = _out;
    }

    public static void main(String[] _args) throws Exception {
        Reader reader = (0 < _args.length) ? new FileReader(_args[0], StandardCharsets.UTF_8) : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        new Host(System.out).run(reader);
    }

    public void run(Reader _reader) throws Exception {
        BufferedReader br = new BufferedReader(_reader);
        String line;
        while (null != (line = br.readLine())) {
            int hash = line.indexOf('#');
            line = (0 <= hash ? line.substring(0, hash) : line).trim();
            if (!line.isEmpty()) {
                out.println("> " + line);
                try {
                    command(line.split("\\s+"));
                } catch (Exception ex) {
                    out.println("exception: " + ex);
                }
            }
        }
    }

    private void command(String[] _words) throws Exception {
        String[] args = Arrays.copyOfRange(_words, 1, _words.length);
        HashMap<Integer, Object> measures = new HashMap<>();
        switch (_words[0]) {
            case "driver":
                driver = create(args[0]);
                gateway = (driver instanceof GatewayInstance) ? (GatewayInstance) driver : null;
                out.println("loaded " + driver);
                break;
            case "device":
                HashMap<String, String> settings = new HashMap<>();
                HashMap<Integer, String> params = params(Arrays.copyOfRange(args, 1, args.length), settings);
                String kind = args[0];
                device = (Device) Class.forName("host." + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Device")
                        .getConstructor().newInstance();
                device.setup(settings, out);
                iface = device.iface(params);
                out.println("device " + kind + " on " + iface);
                break;
            case "init":
                HashMap<Integer, String> initParams = params(args, null);
                if (driver instanceof ServiceInstance) {
                    print(((ServiceInstance) driver).init(initParams, this), null);
                } else {
                    EProcResult result = driver.init(gateway == driver ? null : gateway, iface, initParams);
                    print(result, null);
                    if (EProcResult.OK != result) {
                        break;  // the controller starts only a driver that initialised
                    }
                    if (driver instanceof DeviceEvInstance) {
                        ((DeviceEvInstance) driver).receiverInit(this);
                    } else if (driver instanceof GatewayInstance) {
                        ((GatewayInstance) driver).receiverInit();
                    }
                }
                break;
            case "inquire":
                print(driver.inquire(measures, new HashMap<>()), measures);
                break;
            case "exec":
                String text = String.join(" ", Arrays.copyOfRange(args, Math.min(2, args.length), args.length));
                byte[] param = (2 < args.length) ? (text.startsWith("hex:") ? Utils.parseHexBinary(text.substring(4))
                        : text.getBytes(StandardCharsets.UTF_8)) : null;
                print(driver.exec(ECommandType.valueOf(args[0]), Integer.parseInt(args[1]), param), null);
                break;
            case "config":
                records = new HashMap<>();
                print(((DeviceInstance) driver).getConfiguration(records, false, ELang.ENG), null);
                printRecords();
                break;
            case "set":
                for (String arg : args) {
                    int eq = arg.indexOf('=');
                    records.get(Integer.parseInt(arg.substring(0, eq))).setValue(arg.substring(eq + 1));
                }
                print(((DeviceInstance) driver).setConfiguration(records, false, ELang.ENG), null);
                break;
            case "touch":
                out.println((driver instanceof GatewayInstance) ? ((GatewayInstance) driver).touch() : ((DeviceESInstance) driver).touch());
                break;
            case "info":
                print(driver.info(new DeviceInfo() {
                }, false), null);
                break;
            case "action":
                records = new HashMap<>();
                print(((ServiceExecInstance) driver).exec(args[0], records, 0, ELang.ENG, null), null);
                printRecords();
                break;
            case "event":
                Packet packet = device.event(String.join(" ", args));
                if (!(iface instanceof StubInterface && ((StubInterface) iface).receive(packet))) {
                    event(driver, packet);
                }
                break;
            case "period":
                ((DeviceEvInstance) driver).setPeriod(new Period(Long.parseLong(args[0])));
                break;
            case "plug":
                plugged = iface;
                for (InterfaceDetectHandler handler : detectors.getOrDefault(iface.getType(), new LinkedList<>())) {
                    out.println("found: " + handler.found(iface));
                }
                break;
            case "unplug":
                for (InterfaceDetectHandler handler : detectors.getOrDefault(plugged.getType(), new LinkedList<>())) {
                    handler.lost(plugged);
                }
                out.println("lost " + plugged);
                break;
            case "child":
                driver = create(args[0]);
                iface = gateway.getNextIface(null, EInterfaceType.EXTENDED_SLOT, null, new HashMap<>(iface.getParams()));
                out.println("loaded " + driver + " behind " + gateway);
                break;
            default:
                out.println("unknown command " + _words[0]);
        }
    }

    private Instance create(String _name) throws Exception {
        Class<?> type = Class.forName("root." + _name);
        Instance result = DeviceInstance.class.isAssignableFrom(type)
                ? (Instance) type.getConstructor(LogHandler.class, DeviceStorage.class, long.class).newInstance(this, new DeviceStorage() {
                }, 0L)
                : (Instance) type.getConstructor(LogHandler.class, long.class).newInstance(this, 0L);
        return result;
    }

    /**
     * NAME=value pairs: EParamType names (NAME@n for channel n) become parameters, the rest go to _settings.
     */
    private HashMap<Integer, String> params(String[] _pairs, HashMap<String, String> _settings) {
        HashMap<Integer, String> result = new HashMap<>();
        for (String pair : _pairs) {
            int eq = pair.indexOf('=');
            String key = pair.substring(0, eq);
            String[] parts = key.split("@");
            if (Arrays.stream(EParamType.values()).anyMatch(type -> type.name().equals(parts[0]))) {
                int channel = (1 < parts.length) ? Integer.parseInt(parts[1]) : 0;
                result.put(channel << 24 | EParamType.valueOf(parts[0]).getId(), pair.substring(eq + 1));
            } else if (null != _settings) {
                _settings.put(key, pair.substring(eq + 1));
            } else {
                throw new IllegalArgumentException("not a parameter: " + key);
            }
        }
        return result;
    }

    private void print(EProcResult _result, HashMap<Integer, Object> _measures) {
        out.println(_result);
        if (null != _measures) {
            for (Map.Entry<Integer, Object> entry : new TreeMap<>(_measures).entrySet()) {
                EMeasureType type = EMeasureType.fromInt(entry.getKey() & 0xffffff);
                Object value = entry.getValue();
                out.println("  ch" + (entry.getKey() >>> 24) + " " + (null == type ? entry.getKey() & 0xffffff : type) + " = "
                        + ((value instanceof byte[]) ? Utils.printHexBinary((byte[]) value) : value));
            }
        }
    }

    private void printRecords() {
        for (ConfigurationRecord record : new TreeMap<>(records).values()) {
            out.println("  " + record);
        }
    }

    @Override
    public void log(ELogType _type, String _source, String _text) {
        out.println("  log " + _type + " " + _source + ": " + _text);
    }

    @Override
    public void log(ELogType _type, String _source, Throwable _ex) {
        out.println("  log " + _type + " " + _source + ": " + _ex);
    }

    @Override
    public void event(Instance _instance, Packet _packet) {
        HashMap<Integer, Object> measures = new HashMap<>();
        out.println("event to " + _instance);
        print(((DeviceEvInstance) _instance).event(_packet, measures), measures);
    }

    @Override
    public LinkedList<GatewayInstance> getGateways(int _vendorId) {
        LinkedList<GatewayInstance> result = new LinkedList<>();
        if (null != gateway) {
            result.add(gateway);
        }
        result.addAll(attached.getOrDefault(_vendorId, new LinkedList<>()));
        return result;
    }

    @Override
    public void attach(LinkedList<PnPInfo> _infos) {
        for (PnPInfo info : _infos) {
            out.println("attach " + info);
            attached.computeIfAbsent(info.getVendorId(), vendorId -> new LinkedList<>()).add(new AttachedGateway(info.getUId()));
        }
    }

    @Override
    public void ifaceDetectorAttach(EInterfaceType _type, InterfaceDetectHandler _handler) {
        detectors.computeIfAbsent(_type, type -> new LinkedList<>()).add(_handler);
        out.println("detector attached for " + _type);
    }

    @Override
    public void ifaceDetectorDettach(EInterfaceType _type, InterfaceDetectHandler _handler) {
        detectors.getOrDefault(_type, new LinkedList<>()).remove(_handler);
    }

    /**
     * A gateway the controller keeps for a PnPInfo it was given: it holds the UID; no driver runs behind it.
     */
    private class AttachedGateway extends GatewayInstance {
        private AttachedGateway(String _uid) {
            super(Host.this, 0);
            uid = _uid;
        }

        @Override
        public void receiverInit() {
        }

        @Override
        public boolean touch() {
            return false;
        }

        @Override
        public Interface getNextIface(Integer _parentIfaceNum, EInterfaceType _type, Integer _ifaceNum, HashMap<Integer, String> _params) {
            return null;
        }

        @Override
        public byte[] getInitData() {
            return null;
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
    }
}
