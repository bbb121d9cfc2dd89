/*
 * Driver for a bus device that reports three temperature channels. dataParser turns a raw payload
 * into three keyed measures. RS485 inquiry and commands are refused. getConfiguration asks the
 * device for its info and six settings bytes and exposes an address field plus three temperature
 * offsets. setConfiguration optionally moves the device to a new address, then packs the three
 * offsets into six bytes and writes them back.
 */
package root;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.math.BigDecimal;
import java.util.HashMap;

import ru.p5277.cip.bus5277.BodyInfo;
import ru.p5277.cip.bus5277.BodyRaw;
import ru.p5277.cip.bus5277.BodySettingsRead;
import ru.p5277.cip.bus5277.BodySettingsWrite;
import ru.p5277.cip.bus5277.Bus5277DeviceInstance;
import ru.p5277.cip.bus5277.Bus5277Packet;
import ru.p5277.cip.bus5277.enums.ECRName;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public class x0001x001b_5277_ds18b20x3 extends Bus5277DeviceInstance {
    public x0001x001b_5277_ds18b20x3(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta, 6);
        version = "0.2";        
    }


    /**
     * Wraps the whole payload in one BodyRaw and stores the results of three successive getSdnf()
     * calls. The top byte of each key, 0x01, 0x02 or 0x03, marks the channel, and the low bits
     * hold the temperature measure id. _uptime and _isEvent are not used.
     */
    @Override
    protected void dataParser(long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent) {
        BodyRaw body = new BodyRaw(_data, 0, _data.length);
        
    	_measures.put(0x0100_0000 | EMeasureType.TEMPERATURE.getId(), body.getSdnf());
    	_measures.put(0x0200_0000 | EMeasureType.TEMPERATURE.getId(), body.getSdnf());
    	_measures.put(0x0300_0000 | EMeasureType.TEMPERATURE.getId(), body.getSdnf());
    }

    /**
     * RS485 polling is not offered, so the maps stay untouched and the result is always
     * UNSUPPORTED.
     */
    @Override
    public EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
    	return EProcResult.UNSUPPORTED;
    }
    

    /**
     * No command is implemented; every command, channel and parameter yields UNSUPPORTED.
     */
    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        return EProcResult.UNSUPPORTED;
    }


	/**
	 * Two requests run in order: INFO first, then SETTINGS_READ only if INFO answered OK. Records
	 * 0 to 3 are filled only when both requests succeed.
	 */
	@Override
	public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
		// INVALID_DATA remains when either reply is something other than OK or NO_ANSWER.
		EProcResult result =  EProcResult.INVALID_DATA;
		Bus5277Packet respB5p;
        
        try{
            respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.INFO, addr), 36, 20, false);
            if(EResp.OK == respB5p.getResp()){
            	// The INFO body supplies the current bus address shown in record 0.
            	BodyInfo bi = new BodyInfo(respB5p.getBody().getData(), 0);
            	// Reads six settings bytes from offset 0, the same span setConfiguration writes.
            	respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.SETTINGS_READ, addr, new BodySettingsRead(0, 6)), 10, 20, false);
                if(EResp.OK == respB5p.getResp()){
                	BodyRaw br = respB5p.getBody();
                	_records.put(0, new TextfieldCR(0, ECRName.ADDRESS.getText(_lang),     Integer.toString(bi.getBusAddr()), "\\d"));
                	
                	// Offsets accept an optional minus sign, an integer part from 0 to 255 and up
                	// to two decimals, so the integer part fits the single byte setConfiguration
                	// packs it into.
                	_records.put(1, new TextfieldCR(1, ECRName.TEMP_OFFSET.getText(_lang) + "1", Float.toString(br.getSdnf().floatValue()), "^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b"));
                	_records.put(2, new TextfieldCR(2, ECRName.TEMP_OFFSET.getText(_lang) + "2", Float.toString(br.getSdnf().floatValue()), "^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b"));
                	_records.put(3, new TextfieldCR(3, ECRName.TEMP_OFFSET.getText(_lang) + "3", Float.toString(br.getSdnf().floatValue()), "^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b"));
                	
                    result = EProcResult.OK;
                }
                else if(EResp.NO_ANSWER == respB5p.getResp())
                    result = EProcResult.TIMEOUT;
            }
            else if(EResp.NO_ANSWER == respB5p.getResp())
                result = EProcResult.TIMEOUT;
        }
        catch(Exception ex){
            // Any exception, such as a failed cast or a body parse error, is logged and reported
            // as FAULT.
            log(ELogType.ERR, ex);
            result =  EProcResult.FAULT;
        }
        
        return result;
            }


	/**
	 * Applies the records in order: an address change only when record 0 differs from the current
	 * address, then a single write of all three offsets.
	 */
	@Override
	public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        EProcResult result =  EProcResult.INVALID_DATA;
        Bus5277Packet respB5p;
        
        try{
        	// A missing or non-numeric record 0 throws here and ends in FAULT before anything is
        	// sent.
        	int newAddr = Integer.parseInt(_records.get(0).getValue());
        	
        	if(newAddr != addr){
        		result =  EProcResult.INVALID_DATA;
        	            BodyRaw br;
        	    		// The cast keeps only the low 8 bits, so an address of 300 would be sent
        	    		// as 44.
        	    		br = new BodyRaw(new byte[]{(byte)newAddr}, 0, 1);
        	    		
        	            // The change is sent to the current address. A timeout or any non-OK reply
        	            // returns at once, so the offsets are not written.
        	            respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.ADDR_SET, addr, br), 4, 20, false);
        	            
		                if(EResp.NO_ANSWER == respB5p.getResp()){
		                    return EProcResult.TIMEOUT;
		                }else if(EResp.OK != respB5p.getResp()){
		                    return result;
		                }
        	}

    		float floatValue;
    		int value;
    		// Six bytes, two per channel, laid out in the order of records 1, 2 and 3.
    		byte[] data = new byte[6];

    		// Each offset: integer part byte, then hundredths byte with the sign in bit 0x80
    		{
    			floatValue = Float.parseFloat(_records.get(1).getValue());
    			// Rounding half up to whole hundredths absorbs float error. For example, 1.15F *
    			// 100F is about 114.99999, which becomes 115, and 1.256 becomes 126. A
    			// value of -1.25 gives 125, so the bytes are 1 and 25 | 0x80.
    			value = (new BigDecimal(Math.abs(floatValue) * 100F)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    			data[0] = (byte)(value / 100);
    			// value % 100 is at most 99, below 0x80, so the sign bit never overlaps the
    			// hundredths.
    			data[1] = (byte)((value % 100) | (floatValue >= 0 ? 0 : 0x80));
    		}
    		{
    			// Channel 2 uses the same encoding, into bytes 2 and 3.
    			floatValue = Float.parseFloat(_records.get(2).getValue());
    			value = (new BigDecimal(Math.abs(floatValue) * 100F)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    			data[2] = (byte)(value / 100);
    			data[3] = (byte)((value % 100) | (floatValue >= 0 ? 0 : 0x80));
    		}
    		{
    			// Channel 3 fills bytes 4 and 5.
    			floatValue = Float.parseFloat(_records.get(3).getValue());
    			value = (new BigDecimal(Math.abs(floatValue) * 100F)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    			data[4] = (byte)(value / 100);
    			data[5] = (byte)((value % 100) | (floatValue >= 0 ? 0 : 0x80));
    		}
    		

            // Writes all six bytes from settings offset 0. A reply other than OK or NO_ANSWER
            // leaves INVALID_DATA.
            respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.SETTINGS_WRITE, addr, new BodySettingsWrite(0, data)), 4, 20, false);
            if(EResp.OK == respB5p.getResp()){
                result = EProcResult.OK;
            }else if(EResp.NO_ANSWER == respB5p.getResp()){
                result = EProcResult.TIMEOUT;
            }
        }
        catch(Exception ex){
            log(ELogType.ERR, ex);
            result =  EProcResult.FAULT;
        }
        
        return result;
        
            }
}
