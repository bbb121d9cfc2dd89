/*
 * Polls an electricity meter over a text protocol, reading a short total and four per-tariff
 * energy totals. init reads the bus address, the five-byte password and an optional delay between
 * packets. inquire builds each request frame with empty slots and hands it to communicate.
 * communicate fills in the address, password and checksum, sends the frame, and checks the reply's
 * framing, address and checksum. The measures map is written only after all five replies are
 * valid.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class x0004x0001_frunze_seb2a  extends DeviceInstance
{

    /**
     * Request codes indexed by tariff number minus one, so tariff 1 sends 'E' and tariff 4 sends
     * 'U'. The code takes the place of the two-byte "=M" command used by the first request.
     */
    private static final byte[] TARIFF_CODE = {                 0x45/* E */, 0x57/* W */, 0x56/* V */, 0x55/* U */
    };

    /**
     * Bus address from 0 to 999. It is written into every request as three ASCII digits and
     * compared with the address echoed in each reply.
     */
    private Integer addr = null;
    /**
     * Five UTF-8 bytes that communicate copies into request positions 4 to 8.
     */
    private String password = null;

    /**
     * Pause in milliseconds before each tariff request; zero means no pause.
     */
    private long viaPacketsDelay = 0;
    
    public x0004x0001_frunze_seb2a(LogHandler _log, DeviceStorage _storage, long _timeDelta)
    {
        super(_log, _storage, _timeDelta);
        version = "0.1.4";
    }

    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params)         
    {
        EProcResult result = EProcResult.OK;        
        iface = _iface;
        params = _params;        
        
        try
        {
            // A missing or non-numeric address throws and is caught below, so init returns FAULT.
            addr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
            
            if(0 > addr || 999 < addr)
            {               
                result = EProcResult.FAULT;
            }
        }
        catch(Exception ex)
        {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        try
        {
            String passwordParam = _params.get(EParamType.PASSWORD.getId());
            
            // The length is checked in UTF-8 bytes, not characters, because communicate copies
            // exactly five bytes into the frame.
            if(null == passwordParam || passwordParam.isEmpty() || 5 != passwordParam.getBytes("UTF-8").length)
            {               
                log(ELogType.ERR, "Incorrect password");
                result = EProcResult.FAULT;
            }            
            
            password = passwordParam;
        }
        catch(Exception ex)
        {
            log(ELogType.ERR, "Incorrect password");
            result = EProcResult.FAULT;
        }   
        
        try
        {
            // This parameter is optional. If it is missing or not a number, the delay keeps its
            // value and the result is unaffected.
            viaPacketsDelay = Integer.parseInt(_iface.getParams().get(EParamType.VIA_PACKETS_DELAY.getId()));
        }
        catch(Exception ex)
        { }

        return result;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events)
    {
        // This value is returned when the first reply fails validation.
        EProcResult result = EProcResult.INVALID_DATA;
        
        try
        {
            // The frame is 14 bytes. The zero slots are filled by communicate, and the checksum
            // sits just before the CR.
            byte[] reqData = new byte[]
            {
               0x23/* # */               
            ,  0x00         // Allocate addr
            ,  0x00         // Allocate addr
            ,  0x00         // Allocate addr
            ,  0x00         // Allocate password
            ,  0x00         // Allocate password
            ,  0x00         // Allocate password
            ,  0x00         // Allocate password
            ,  0x00         // Allocate password
        ,   0x3D/* = */
        ,   0x4D/* M */
        ,   0x00         // Allocate chksum
        ,   0x00         // Allocate chksum
        ,   0x0D         // delimeter
            };

            Packet reqvPacket = new Packet(reqData);
            Packet respPacket = communicate(reqvPacket, 12);
        
            if(EProcResult.OK == respPacket.getResult())
            {  
                long[] totals = new long[5];
                long total = 0;
                
                // Each reply digit is an ASCII digit, so masking with 0x0F gives its value. For
                // example, "0123" at positions 5 to 8 gives 123, and totals[0] becomes 1230.
                for(int pos = 0; pos < 4; ++pos)
                {
                    total *= 10;
                    total += respPacket.getData()[5 + pos] & 0x0F;                    
                }                
                
                totals[0] = total * 10;
                
                // Each tariff needs its own request and reply; a 16-byte reply is expected for
                // each.
                for(int tariff = 1; tariff <= 4; ++tariff)
                {
                    
                    if(0 != viaPacketsDelay)
                    {
                        Thread.sleep(viaPacketsDelay);
                    }
                    
                    reqData = new byte[]
                    {
                       0x23/* # */               
                    ,  0x00         // Allocate addr
                    ,  0x00         // Allocate addr
                    ,  0x00         // Allocate addr
                    ,  0x00         // Allocate password
                    ,  0x00         // Allocate password
                    ,  0x00         // Allocate password
                    ,  0x00         // Allocate password
                    ,  0x00         // Allocate password
                    , TARIFF_CODE[tariff - 1]
                    ,   0x00         // Allocate chksum
                    ,   0x00         // Allocate chksum
                    ,   0x0D         // delimeter
                    };

                    reqvPacket = new Packet(reqData);
                    respPacket = communicate(reqvPacket, 16);
                    
                    if(EProcResult.OK != respPacket.getResult())
                    {                                    
                        // Returning here skips every put, so a partial set of totals is never
                        // reported.
                        return EProcResult.INVALID_DATA;
                    }
                    
                    total = 0;
                
                    // Tariff replies carry eight digits at positions 5 to 12. For example,
                    // "00004567" gives 4567.
                    for(int pos = 0; pos < 8; ++pos)
                    {
                        total *= 10;
                        total += respPacket.getData()[5 + pos] & 0x0F;                    
                    }                
                    
                    totals[tariff] = total;
                }
                
                _measures.put(EMeasureType.POWER_S.getId(), totals[0]);                
                
                // The tariff number is ORed into the key from bit 24 upward. Tariff 0 holds the
                // sum of the four tariff totals, and keys 1 to 4 hold each tariff alone.
                _measures.put(EMeasureType.POWER_TOTTAL.getId() | (0), totals[1] + totals[2] + totals[3] + totals[4]);
                _measures.put(EMeasureType.POWER_TOTTAL.getId() | (1 * 0x1000000), totals[1]);
                _measures.put(EMeasureType.POWER_TOTTAL.getId() | (2 * 0x1000000), totals[2]);
                _measures.put(EMeasureType.POWER_TOTTAL.getId() | (3 * 0x1000000), totals[3]);
                _measures.put(EMeasureType.POWER_TOTTAL.getId() | (4 * 0x1000000), totals[4]);
                
                result = EProcResult.OK;                
            }
        }
        catch(Exception ex)
        {            
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        return result;        
    }    
    
    private Packet communicate(Packet _reqvPacket, int _expectedSize) throws UnsupportedEncodingException
    {  
        // Address 57 is sent as '0', '5', '7'. The hundreds digit uses % 10, so only three digits
        // are ever written.
        _reqvPacket.getData()[1] = (byte)(addr / 100 % 10 +  0x30);
        _reqvPacket.getData()[2] = (byte)(addr / 10 % 10 +  0x30);
        _reqvPacket.getData()[3] = (byte)(addr % 10 +  0x30);

        System.arraycopy(password.getBytes("UTF-8"), 0, _reqvPacket.getData(), 4, 5);        
        
        // The checksum is computed only after the address and password are filled in, because
        // getSumm covers those bytes.
        byte[] summ = getSumm(_reqvPacket.getData());
        
        // The checksum occupies the two bytes before the final CR, whatever the frame length (13
        // or 14 bytes).
        _reqvPacket.getData()[_reqvPacket.getLength() - 3] = summ[0];
        _reqvPacket.getData()[_reqvPacket.getLength() - 2] = summ[1];
        
        Packet respPacket = iface.communicate(_reqvPacket, _expectedSize, false);
        
        if(EProcResult.OK == respPacket.getResult())
        {            
            // A valid reply starts with '~' and ends with CR. Any other framing marks the packet
            // INVALID_DATA so that inquire rejects it.
            if((byte)0x7E/* ~ */ == respPacket.getData()[0] && (byte)0x0D == respPacket.getData()[respPacket.getLength() - 1])
            {
                // This reverses the ASCII encoding of the address. For example, bytes '0', '5',
                // '7' give 0*100 + 5*10 + 7 = 57.
                int respAddr = (respPacket.getData()[1] - (byte)0x30) * 100 + (respPacket.getData()[2] - (byte)0x30) * 10 + (respPacket.getData()[3] - (byte)0x30);
                
                if(addr == respAddr)
                {
                    summ = getSumm(respPacket.getData());
                    
                    // The reply's checksum is recomputed the same way as for requests and compared
                    // with its two stored characters.
                    if(summ[0] != respPacket.getData()[respPacket.getLength() - 3] || summ[1] != respPacket.getData()[respPacket.getLength() - 2])
                    {   
                        respPacket.setResult(EProcResult.INVALID_DATA);
                    }
                }
                else
                {   
                    respPacket.setResult(EProcResult.INVALID_DATA);
                }            
            }
            else
            {   
                respPacket.setResult(EProcResult.INVALID_DATA);
            }        
        }
        
        return respPacket;
    }
    
    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param)
    {
        // No commands are handled; every call reports UNSUPPORTED.
        return EProcResult.UNSUPPORTED;
    }    

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) 
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Adds every byte before the last three as unsigned values and keeps only the low eight bits.
     * It returns them as two uppercase hex characters. For example, a sum of 0x1A3 keeps 0xA3: the
     * high nibble 0xA gives 0x3A, which is above '9', so 0x07 is added to reach 'A'. The low
     * nibble gives '3'.
     */
    private byte[] getSumm(byte[] _data)
    {
        byte[] result = new byte[2];        
        int sum = 0, digit = 0;
        int len = _data.length - 3;
        
        for(int pos = 0; pos < len; ++pos)
        {
            sum += _data[pos] & 0xFF;            
        }
        
        digit = ((sum & 0xF0) / 16) + 0x30;
        result[0] = digit > 0x39 ? (byte)(digit + 0x07) : (byte)digit;
        
        digit = (sum & 0x0F) + 0x30;
        result[1] = digit > 0x39 ? (byte)(digit + 0x07) : (byte)digit;
        
        return result;
    }
    
}
