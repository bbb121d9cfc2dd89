/*
 * Reads position data from a GNSS module by sending AT commands over the interface given to init
 * and storing the parsed fields as measures. inquire turns echo off, asks whether GNSS power is
 * on, powers it on when it reports 0, then requests CGNSINF and splits its comma-separated value
 * into latitude, longitude, altitude, speed and course. Each command goes through atCommunicate,
 * which wraps a usable reply in ATAnswer for status, command and value. init must run before
 * inquire, because atCommunicate sends through the stored iface.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public class x0007x0001_andtech_bksim868 extends DeviceInstance
{
    private final static String NEW_LINE = "\r\n";
    private final static String ATE0 = "ATE0";
    private final static String AT_CGNSPWR_Q = "AT+CGNSPWR?";
    private final static String AT_CGNSPWR_1 = "AT+CGNSPWR=1";
    private final static String AT_CGNSINF = "AT+CGNSINF";
    private final static String AT_OK = "OK";
    /**
     * Only its length is used, as the maximum reply size passed to communicate.
     */
    private final byte buffer[] = new byte[512];

    @Override
    public EProcResult info ( DeviceInfo _info, boolean _uidAddressing )
    {
        // Every call throws, so callers get no device info from this class.
        throw new UnsupportedOperationException ( "Not supported yet." );
    }

    
    class ATAnswer
    {
        public boolean isOk = false;
        public String command;
        public String value;

        /**
         * Example: the reply "+CGNSPWR: 1\r\n\r\nOK" is trimmed and split on CRLF into three
         * lines, the last equals OK so isOk is true, and the first line split on ":" gives command
         * "+CGNSPWR" and value "1". A one-line reply leaves command and value null.
         */
        public ATAnswer ( String _str )
        {
            String parts[], res[];
            // разделяем по переводу строк
            parts = _str.trim().split ( NEW_LINE );
            // первая строка содержит команду
            // вторая строка содержит значение + OK - хардкод 
            isOk = parts[parts.length - 1].equalsIgnoreCase ( AT_OK );

            // процесс разделения строки
            if ( 2 <= parts.length )
            {
                // AT+CGNSPWR?+CGNSPWR: 0OK
                // AT+CGNSPWR=1:stringOK
                res = parts[0].split ( ":" );
                // первая часть команда
                command = res[0].trim();
                // вторая значение
                if ( 2 == res.length )
                {
                    // Set only when the first line holds exactly one colon; otherwise value stays
                    // null.
                    value = res[1].trim();
                }
            }
        }
    }

    
    public x0007x0001_andtech_bksim868 ( LogHandler _log, DeviceStorage _storage, long _timeDelta )
    {
        super ( _log, _storage, _timeDelta );
        version = "0.1.1";
    }

    public EProcResult init ( Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params )
    {
        // Parameters are stored without checks, so init always reports OK.
        EProcResult result = EProcResult.OK;
        
        iface = _iface;
        params = _params;

        return result;
    }

    @Override
    public EProcResult inquire ( HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events )
    {
        // Each early return below skips the parsing, so no measures are written for a failed poll.
        EProcResult result = EProcResult.INVALID_DATA;

        try
        {
            // эхо выключить
            atCommunicate ( ATE0 );
            // узнаем состояние питания 
            ATAnswer answer = atCommunicate ( AT_CGNSPWR_Q );
            
            // нет соответсвия - проблема со связью
            if ( null == answer )
            {
                // A null answer means the interface returned no non-empty PARTIAL reply.
                return EProcResult.BAD_CONNECTION;
            }
            // пришло ошибочное значение проблема с данными
            if ( ! answer.isOk  )
            {
                return EProcResult.INVALID_DATA;
            }

            // если выключено включи
            if ( answer.value.equals ( "0" ) )
            {
                // попытка включить питание
                answer = atCommunicate ( AT_CGNSPWR_1 );
                // нет ответа что не включилось проблема с соединением
                if ( ( null == answer ) || ! answer.isOk  )
                {
                    return EProcResult.BAD_CONNECTION;
                }
            }
            else if ( ! answer.value.equals ( "1" ) )
            {
                // Any power state other than "0" or "1" is treated as bad data; a null value
                // throws here and ends as FAULT.
                return EProcResult.INVALID_DATA;
            }
            
            // включено -> получеам данные
            answer = atCommunicate ( AT_CGNSINF );
            // нет ответа что?
            if ( (null == answer) || ! answer.isOk  )
            {
                return EProcResult.INVALID_DATA;
            }
            
            // парсим ответ
            System.out.print("GPS INFO:" + answer.value + NEW_LINE );
            // Set before parsing, but a parse exception below still turns it into FAULT.
            result = EProcResult.OK;

            /*
            +CGNSINF: 1,1,20180426224512.302,31.223718,121.371560,10.895,0.27,,1,,1.4,1.5,1.0,,11,5,,,37,,
                      <gps_enable>,<fix_status>,<UTC date & Time>,<latitude>,<longitude>,<msl_altitude>,<speed_over_ground>,<course_over_ground>,
                                                                                        <fix_mode>,<reserved1>,<HDOP>,<PDOP>,<VDOP>,<reserved2>,<view_satellites>,<used_satellites>,
                                  <reserved3>,<C/N0_max>,<HPA>,<VPA>
            */

            String[] parts = answer.value.split ( ",", -1 );

            // The -1 limit keeps empty trailing fields, so indexes stay fixed; in the sample above
            // parts[3] is "31.223718".
            boolean gpsEnable = parts[0].equals ( "1" );
            boolean fixStatus = parts[1].equals ( "1" );
            String UTCDatetime = parts[2];
            // An empty field gives a null measure instead of a NumberFormatException.
            Double latitude = parts[3].isEmpty() ? null : Double.parseDouble ( parts[3] );
            Double longitude = parts[4].isEmpty() ? null : Double.parseDouble ( parts[4] );
            Float altitude = parts[5].isEmpty() ? null : Float.parseFloat ( parts[5] );
            Float speed = parts[6].isEmpty() ? null : Float.parseFloat ( parts[6] );
            Float course = parts[7].isEmpty() ? null : Float.parseFloat ( parts[7] );

            // Each measure is stored under its type id even when null, so callers see the key with
            // no fix.
            _measures.put ( EMeasureType.LATITUDE.getId(), latitude );
            _measures.put ( EMeasureType.LONGITUDE.getId(), longitude );
            _measures.put ( EMeasureType.ALTITUDE.getId(), altitude );
            _measures.put ( EMeasureType.SPEED.getId(), speed );
            _measures.put ( EMeasureType.COURSE.getId(), course );
        }
        catch ( Exception ex )
        {
            // Any exception, including number parsing or interface errors, is logged and reported
            // as FAULT.
            log ( ELogType.ERR, ex );
            result = EProcResult.FAULT;
        }

        return result;
    }

    @Override
    public EProcResult exec ( ECommandType _command, int _channelNum, byte[] _param )
    {
        // No commands are accepted by this device.
        return EProcResult.UNSUPPORTED;
    }

    private ATAnswer atCommunicate ( String _atCommand ) throws Exception
    {
        // AT commands need the CRLF terminator; ASCII encoding keeps one byte per character.
        byte[] reqData = (_atCommand + NEW_LINE).getBytes ( "ASCII" );
        Packet reqvBp = new Packet ( reqData );
        Packet respPacket = iface.communicate ( reqvBp, buffer.length, false );
        ATAnswer result = null;

        // Only a PARTIAL result with data counts as a reply; any other result returns null, which
        // inquire maps to BAD_CONNECTION or INVALID_DATA depending on the command.
        if ( (EProcResult.PARTIAL == respPacket.getResult()) && (  0 != respPacket.getData().length ) )
        {
            result = new ATAnswer ( new String ( respPacket.getData(), "ASCII" ) );
        }
        
        return result;
    }
}
