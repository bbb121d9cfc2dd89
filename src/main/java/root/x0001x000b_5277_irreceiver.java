/*
 * Polls one bus device through an interface, using request frames that carry the device address, a
 * function code and a two-byte CRC16 trailer. init must run first, because it stores the interface
 * and parses the bus address that every later frame starts with. inquire reads the device uptime
 * and its count of pending history records, then fetches each record and acknowledges it. It keeps
 * the newest data packet in fields, so the last packet and its timestamp are reported on every
 * poll. touch only asks whether records are pending.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.GatewayESInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class x0001x000b_5277_irreceiver extends DeviceESInstance {

    /**
     * Stays null until init parses it; inquire and touch unbox it, so calling them before init
     * throws, and the exception is caught and turned into FAULT or false.
     */
    private Integer addr = null;
    private byte[] lastDatapacket = null;
    private long lastTimestamp;
    
    public x0001x000b_5277_irreceiver(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
        version = "1.4";        
    }
    
 
    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer,String> _params) {
        EProcResult result = EProcResult.FAULT;
        iface = _iface;
        params = _params;
        try {
            // A missing or non-numeric parameter throws here and is logged; a parsed value outside
            // 0..255 returns FAULT without a log entry.
            addr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
            if(addr < 0 || addr > 0xFF) {
                return result;
            }
            if(_parentGateway instanceof GatewayESInstance) {
            }
            result = EProcResult.OK;
        } catch(Exception ex) {
            this.log(ELogType.ERR, "absent bus addr parameter");
        }
        
        return result;
    }
        
    @Override
    public EProcResult inquire(HashMap<Integer,Object> _measures, HashMap<Integer,Event> _events) {
        EProcResult result;
        try {
            // Frame is address, function 0x03, start 0, count 8, plus two placeholder bytes that
            // the CRC over the first six bytes overwrites; a 14-byte reply is expected.
            byte[] reqData = new byte[] {(byte)(int)addr, 0x03, 0, 0, 0, 8, (byte)0xff, (byte)0xff};
            byte[] crc = Utils.CRC16(reqData, 0, reqData.length-2);
            reqData[reqData.length-2] = crc[0];
            reqData[reqData.length-1] = crc[1];
            Packet reqvPacket = new Packet(reqData, reqData.length);
            Packet respPacket = iface.communicate(reqvPacket, 14, false);
            if(EProcResult.OK == respPacket.getResult()) {
                result = EProcResult.INVALID_DATA;
                // An address of 0 accepts a reply from any device address.
                if(0 != addr && (respPacket.getData()[0] & 0xFF) != addr) {
                    return result;
                }
                if((respPacket.getData()[1] & 0xFF) != 0x03) {
                    return result;
                }
                crc = Utils.CRC16(respPacket.getData(), 0, respPacket.getLength()-2);
                if(crc[0] != respPacket.getData()[respPacket.getLength()-2] || crc[1] != respPacket.getData()[respPacket.getLength()-1]) {
                    return result;
                }
                // Bytes 6..10 hold a 5-byte big-endian uptime, padded with three leading zeros to
                // fill a long; for example 00 00 00 01 00 gives 256.
                ByteBuffer bb = ByteBuffer.allocate(8);
                bb.put((byte)0);
                bb.put((byte)0);
                bb.put((byte)0);
                bb.put(respPacket.getData(), 6, 5);
                bb.flip();
                long uptime = bb.getLong();
                // Byte 11 is the number of history records the device still holds.
                int historySize = respPacket.getData()[11] & 0xFF;
                result = EProcResult.OK;
                if(null != _events && 0 != historySize) {
                    // Each pass reads one record with 0x0C, accepting a 29-byte reply or a PARTIAL
                    // one, then acknowledges it with 0x0D. The loop stops at the first failed
                    // exchange, but the result stays OK.
                    for(int counter = 1; counter <= historySize; ++counter) {
                        reqData = new byte[] {(byte)(int)addr, 0x0C, 0, 0, (byte)0xff, (byte)0xff};
                        crc = Utils.CRC16(reqData, 0, reqData.length-2);
                        reqData[reqData.length-2] = crc[0];
                        reqData[reqData.length-1] = crc[1];
                        reqvPacket = new Packet(reqData, reqData.length);
                        respPacket = iface.communicate(reqvPacket, 29, false);
                        if (EProcResult.OK != respPacket.getResult() && EProcResult.PARTIAL != respPacket.getResult()) {
                            break;
                        }
                        this.log("!!!1:"+respPacket.getResult().toString());
                        // The low 7 bits of byte 4 give the record id used as the key into
                        // _events.
                        int record_id = respPacket.getData()[4] & 0xFF;
                        boolean is_overflow = (0 != (record_id & 0x80));
                        record_id = record_id & 0x7F;
                        // A record is stored only when _events has no entry for its id.
                        if(null == _events.get(record_id)) {
                            bb = ByteBuffer.allocate(8);
                            bb.put((byte)0);
                            bb.put((byte)0);
                            bb.put((byte)0);
                            bb.put(respPacket.getData(), 5, 5);
                            bb.flip();
                            // Bytes 5..9 give the device uptime when the record was made; its age
                            // is subtracted from the current time. For example, uptime 10000 and
                            // record 9000 give now minus 1000.
                            long record_timestamp = getCurrentTimeMillis() - (uptime - bb.getLong());
                            int data_size = respPacket.getData()[10] & 0xFF;
                            // Only payloads of 1 to 16 bytes, starting at byte 11, replace the
                            // stored packet; other sizes keep the previous one.
                            if(0 < data_size && 16 >= data_size) {
                                byte[] datapacket = new byte[data_size];
                                System.arraycopy(respPacket.getData(), 11, datapacket, 0, data_size);
                                this.lastDatapacket = datapacket;
                                this.lastTimestamp = record_timestamp;
                            }
                        }
                        // The acknowledgement is sent whether or not the record was stored.
                        reqData = new byte[] {(byte)(int)addr, 0x0D, 0, 0, (byte)0xff, (byte)0xff};
                        crc = Utils.CRC16(reqData, 0, reqData.length-2);
                        reqData[reqData.length-2] = crc[0];
                        reqData[reqData.length-1] = crc[1];
                        reqvPacket = new Packet(reqData, reqData.length);
                        respPacket = iface.communicate(reqvPacket, 4, false);
                        if (EProcResult.OK != respPacket.getResult()) {
                            break;
                        }
                    }
                }
                // Once any packet has been stored, it is reported on every later poll, even when
                // no new records arrived.
                if(null != this.lastDatapacket) {
                    // The timestamp is in milliseconds and is reported in seconds.
                    _measures.put(EMeasureType.EVENT_TIMESTAMP.getId(), this.lastTimestamp/1000);
                    _measures.put(EMeasureType.DATAPACKET.getId(), Utils.printHexBinary(this.lastDatapacket));
                }
            } else {
                // A failed first exchange passes the interface's own result through.
                result = respPacket.getResult();
            }
        } catch (Exception ex) {
            this.log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }
    

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        // Every command is rejected.
        return EProcResult.UNSUPPORTED;
    }
    

    @Override
    public boolean touch() {
        boolean result = false;
        try {
            // Function 0x07 with a 4-byte reply; byte 1 of the reply carries the pending history
            // count.
            byte[] reqData = new byte[] {(byte)(int)addr, 0x07, (byte)0xff, (byte)0xff};
            byte[] crc = Utils.CRC16(reqData, 0, reqData.length-2);
            reqData[reqData.length-2] = crc[0];
            reqData[reqData.length-1] = crc[1];
            Packet reqvPacket = new Packet(reqData, reqData.length);
            Packet respPacket = iface.communicate(reqvPacket, 4, true);
            if(EProcResult.OK != respPacket.getResult()) {
                return result;
            }
            if(0 != addr && (respPacket.getData()[0] & 0xFF) != addr) {
                return result;
            }
            crc = Utils.CRC16(respPacket.getData(), 0, respPacket.getLength()-2);
            if(crc[0] != respPacket.getData()[respPacket.getLength()-2] || crc[1] != respPacket.getData()[respPacket.getLength()-1]) {
                return result;
            }
            int historySize = respPacket.getData()[1] & 0xFF;
            // Returns true only when the device reports at least one pending record.
            if(historySize != 0) {
                result = true;
                this.log(",exstrascan, history size:"+Integer.toString(historySize));
            }
        } catch (Exception ex) {
            this.log(ELogType.ERR, ex);
        }
        return result;
    }
    

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        // Throws UnsupportedOperationException on every call.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
