/*
 * Detects devices on I2C interfaces and turns each identified device into a hex UID string. init
 * stores the parameters and the service handler, then registers a detection handler for I2C.
 * disable removes that same handler again. When an interface is found, the handler connects at one
 * bus address and sends an identification request. If the ident data reports no UID, it reconnects
 * at a second address and builds the UID from six bytes read there.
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

import java.nio.ByteBuffer;
import java.util.HashMap;

import ru.p5277.cip.dipex.host.HostPacket;
import ru.p5277.cip.dipex.host.IdentData;
import ru.p5277.cip.dipex.host.enums.EHostCode;
import ru.p5277.cip.dipex.host.functions.HostFunctIdent;
import ru.p5277.cip.dipex.host.functions.HostResponse;

public class x0002x0003_dipex_i2c_pnp_service extends ListenServiceInstance {

    {
        // An instance initializer runs before the constructor body, so every instance reports this
        // version.
        version = "0.0.1";
    }

    public x0002x0003_dipex_i2c_pnp_service(LogHandler logHandler, long timeDelta) {
        super(logHandler, timeDelta);
    }

    /**
     * The params map is replaced, not merged. The handler is registered only here, so disable can
     * detach it only after init has run.
     */
    public EProcResult init(HashMap<Integer, String> params, ServiceHandler serviceHandler) {
        this.params = params;
        this.serviceHandler = serviceHandler;
        this.serviceHandler.ifaceDetectorAttach(EInterfaceType.I2C, interfaceDetectHandler);
        return EProcResult.OK;
    }

    @Override
    public void disable() {
        super.disable();
        // serviceHandler is still null when disable runs without a prior init, so the detach is
        // skipped in that case.
        if (null != serviceHandler) {
            serviceHandler.ifaceDetectorDettach(EInterfaceType.I2C, interfaceDetectHandler);
        }
    }

    public EProcResult inquire(HashMap<Integer, Object> measures, HashMap<Integer, Event> events) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EProcResult exec(ECommandType command, int channelNum, byte[] param) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EProcResult info(DeviceInfo deviceInformation, boolean uidAddressing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * A single final instance is created with the service, so the object attached in init is the
     * very object detached in disable.
     */
    private final InterfaceDetectHandler interfaceDetectHandler = new InterfaceDetectHandler() {

        // Returns the UID as a lowercase hex string. It returns null when the connect, the
        // exchange, the response type, the response code or the ident equality check fails. It
        // throws only when ident succeeds but no non-zero UID can be obtained.
        public String found(Interface iface) throws Exception {
            String uid = null;
            HashMap<Integer, String> ifaceParams = new HashMap<>();
            // ****** STEP 1: identify device at bus address 0x6C
            ifaceParams.put(EParamType.BUS_ADDR.getId(), "108"); // 0x6C 
            EProcResult ifaceResult = iface.connect(ifaceParams);
            if (EProcResult.OK == ifaceResult) {
                HostPacket request = new HostPacket(new HostFunctIdent());
                Packet response = iface.communicate(request, 17, false);
                // Disconnecting right after the exchange frees the interface before the second
                // connect at the other bus address.
                iface.disconnect();
                if (EProcResult.OK == response.getResult()) {
                    HostPacket responsePacket = new HostPacket(response);
                    if (responsePacket.getFunction() instanceof HostResponse) {
                        HostResponse hostResponse = (HostResponse) responsePacket.getFunction();
                        if (EHostCode.RESP_OK == hostResponse.getCode()) {
                            // The ident data is parsed from offset 0 of the response payload.
                            IdentData identData = new IdentData(hostResponse.getData(), 0);
                            log(ELogType.DBG, iface.toString(), "got " + hostResponse.toString() + " " + identData.toString());
                            if (identData.isEqual()) {
                                long uIdVal = identData.getUId();

                                // ****** STEP 2: no UID reported, ask bus address 0x50 for it
                                if (0 == uIdVal) {
                                    // A fresh map is used so the second connect carries only the
                                    // new bus address.
                                    ifaceParams = new HashMap<>();
                                    ifaceParams.put(EParamType.BUS_ADDR.getId(), "80"); // 0x50 
                                    ifaceResult = iface.connect(ifaceParams);
                                    if (EProcResult.OK == ifaceResult) {
                                        // UID request byte
                                        byte[] requestArray = {(byte) 0xFA};
                                        Packet requestPacket = new Packet(requestArray, requestArray.length);
                                        response = iface.communicate(requestPacket, 6, false);
                                        iface.disconnect();
                                        if (EProcResult.OK == response.getResult()) {
                                            // UID as long integer: 3 bytes, FF FE, 3 bytes
                                            ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
                                            // ByteBuffer is big-endian by default, so the first
                                            // three response bytes become the most significant
                                            // bytes of the long.
                                            bb.put(response.getData(), (Byte.BYTES * 0), (Byte.BYTES * 3));
                                            bb.put((byte) 0xFF);
                                            bb.put((byte) 0xFE);
                                            bb.put(response.getData(), (Byte.BYTES * 3), (Byte.BYTES * 3));

                                            // flip sets the position back to 0 and the limit to 8,
                                            // so getLong reads exactly the eight bytes just
                                            // written.
                                            bb.flip();
                                            // Example: response bytes 01 02 03 04 05 06 give
                                            // 0x010203FFFE040506. Because the FF FE bytes are
                                            // always inserted, a UID built here is never zero.
                                            uIdVal = bb.getLong();
                                        }

                                    }
                                }
                                if (0 != uIdVal) {
                                    // Long.toHexString treats the value as unsigned and drops
                                    // leading zeros, so the example above becomes
                                    // "10203fffe040506".
                                    uid = Long.toHexString(uIdVal);
                                } else {
                                    // Reached when the reported UID is zero and the second read
                                    // could not connect or did not return OK.
                                    throw new Exception("absent uid");
                                }
                            }
                        }
                    }
                }
                else {
                    ifaceResult = response.getResult();
                }
            }
            return uid;
        }

        public void lost(Interface iface) {
            // found disconnects after each exchange it makes. This call closes the interface when
            // it is reported lost.
            iface.disconnect();
        }
    };
}
