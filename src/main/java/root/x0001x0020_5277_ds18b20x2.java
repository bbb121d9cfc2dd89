/*
 * Driver for a two-channel temperature device on the bus, built on Bus5277DeviceInstance, which
 * supplies iface, addr and log. Incoming data is turned into one temperature measure per channel.
 * getConfiguration sends an INFO request and then reads a 4-byte settings block, exposing the bus
 * address and two offsets as text-field records keyed 0 to 2. setConfiguration reads back the same
 * keys, changes the address first if it differs, then writes the 4-byte offset block. Both
 * configuration methods map OK to OK, NO_ANSWER to TIMEOUT, other responses to INVALID_DATA and
 * exceptions to FAULT.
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

public class x0001x0020_5277_ds18b20x2 extends Bus5277DeviceInstance{
  
    public x0001x0020_5277_ds18b20x2(
        LogHandler _log,
        DeviceStorage _storage,
        long _timeDelta)
    {
      super(
              _log,
              _storage,
              _timeDelta,
              4
      );
      
      version = "0.2";
    }
        
    @Override
    protected void dataParser(
        long _uptime,
        byte[] _data,
        HashMap<Integer, Object> _measures,
        boolean _isEvent
    ) {
      BodyRaw body = new BodyRaw(_data, 0, _data.length);
      //канал 1 и канал 2
      _measures.put(0x1000000 |  EMeasureType.TEMPERATURE.getId(), body.getSdnf());
      _measures.put(0x2000000 |  EMeasureType.TEMPERATURE.getId(), body.getSdnf());
    }
    
    @Override
    public EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
      return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        return EProcResult.UNSUPPORTED;
    }
    
    @Override
    public EProcResult getConfiguration(
        HashMap<Integer, ConfigurationRecord> _records,
        boolean _uidAddressing,
        ELang _lang
    ) {
      // INVALID_DATA stays as the result when the device answers with anything other than OK or
      // NO_ANSWER.
      EProcResult result = EProcResult.INVALID_DATA;
      try{
          Bus5277Packet respB5p;
          //информационный запрос о возможностях девайса
          respB5p = (Bus5277Packet)iface.communicate(
                  new Bus5277Packet(
                          EFunc.INFO,
                          addr),
                          36, //таймаут ответа
                          20, //задержка между приёмом и передачей
                          false //ожидание события
          );
          if(EResp.OK == respB5p.getResp()) {
            // The INFO response is decoded here so its bus address can fill record 0 once the
            // settings read succeeds.
            BodyInfo bi = new BodyInfo(respB5p.getBody().getData(), 0);
            //запрос настроечного блока с нулевого адреса, размер - 4 байта
            respB5p = (Bus5277Packet)iface.communicate(
                    new Bus5277Packet(
                            EFunc.SETTINGS_READ,
                            addr,
                            new BodySettingsRead(0, 4)), //чтение начинаем с нулевого адреса
                            10, //таймаут ответа
                            20, //задержка между приёмом и передачей
                            false //ожидание события
            );
            if(EResp.OK == respB5p.getResp()){
              BodyRaw br = respB5p.getBody();
              // Keys 0, 1 and 2 are the ones setConfiguration reads back, so they must stay in
              // step with it.
              _records.put(0, new TextfieldCR(0,
                      ECRName.ADDRESS.getText(_lang),
                      Integer.toString(bi.getBusAddr()),
                      "\\d"
              ));
              // The pattern accepts an optional minus sign, an integer part from 0 to 255 and up
              // to two decimals, which keeps the whole part within one byte when setConfiguration
              // encodes it.
              _records.put(1, new TextfieldCR(1,
                      ECRName.TEMP_OFFSET.getText(_lang) + "1",
                      Float.toString(br.getSdnf().floatValue()),
                      "^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b"
              ));
              // The second getSdnf call on the same body supplies the channel 2 offset.
              _records.put(2, new TextfieldCR(2,
                      ECRName.TEMP_OFFSET.getText(_lang) + "2",
                      Float.toString(br.getSdnf().floatValue()),
                      "^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b"
              ));
              result = EProcResult.OK;
            } else if(EResp.NO_ANSWER == respB5p.getResp()) result = EProcResult.TIMEOUT;
          } else if(EResp.NO_ANSWER == respB5p.getResp()) result = EProcResult.TIMEOUT;  
      } catch(Exception ex) {
          // Cast failures and communication errors land here and are logged before FAULT is
          // returned.
          log(ELogType.ERR, ex);
          result = EProcResult.FAULT;
      }
      return result;
    }
  
    @Override
    public EProcResult setConfiguration(
        HashMap<Integer, ConfigurationRecord> _records,
        boolean _uidAddressing,
        ELang _lang
    ) {
        EProcResult result = EProcResult.INVALID_DATA;
        try {
            //смена адреса
            int newAddr = Integer.parseInt(_records.get(0).getValue());
            // The address-change packet is only sent when the value differs, and it goes to the
            // current address.
            if(newAddr != addr){
              Bus5277Packet respB5p;
              result = EProcResult.INVALID_DATA;
              //установка нового адреса устройства
              BodyRaw body = new BodyRaw(new byte[]{(byte)newAddr}, 0, 1);
              respB5p = (Bus5277Packet)iface.communicate(
                      new Bus5277Packet(
                              EFunc.ADDR_SET,
                              addr,
                              body),
                              4, //таймаут ответа
                              20, //задержка между приёмом и передачей
                              false //ожидание события
              );
              // Returning early leaves the calibration block unwritten when the address change
              // fails.
              if(EResp.NO_ANSWER == respB5p.getResp()) return EProcResult.TIMEOUT;
              else if(EResp.OK != respB5p.getResp()) return result;
            }//if смена адреса
            //настройка калибровки
            byte[] data = new byte[4];//первый канал
            float floatValue = Float.parseFloat(_records.get(1).getValue());
            // Rounding half-up to hundredths absorbs float error, since a product such as 0.29f *
            // 100 is not exact. For example, -1.25 gives 125, so the integer byte is 1 and the
            // second byte is 25 | 128 = 153.
            int value = new BigDecimal(Math.abs(floatValue) * 100)
                          .setScale(0, BigDecimal.ROUND_HALF_UP)
                          .intValue();
            data[0] = (byte)(value / 100); //целая часть
            // The hundredths (0 to 99) fit in the low seven bits, leaving bit 7 free to carry the
            // sign.
            data[1] = (byte)((value % 100) | (floatValue >= 0 ? 0 : 128)); //дробная часть и знак
            //второй канал
            floatValue = Float.parseFloat(_records.get(2).getValue());
            // Channel 2 uses the same encoding, placed in bytes 2 and 3.
            value = new BigDecimal(Math.abs(floatValue) * 100)
                            .setScale(0, BigDecimal.ROUND_HALF_UP)
                            .intValue();
            data[2] = (byte)(value / 100); //целая часть
            data[3] = (byte)((value % 100) | (floatValue >= 0 ? 0 : 128)); //дробная часть и знак
            // The write starts at offset 0 and covers the same 4 bytes that getConfiguration
            // reads.
            Bus5277Packet respB5p = (Bus5277Packet)iface.communicate(
                    new Bus5277Packet(
                            EFunc.SETTINGS_WRITE,
                            addr,
                            new BodySettingsWrite(0, data)),
                            4, //таймаут ответа
                            20, //задержка между приёмом и передачей
                            false //ожидание события
            );
            // Any other response keeps INVALID_DATA as the result.
            if(EResp.OK == respB5p.getResp()) result = EProcResult.OK;
            else if(EResp.NO_ANSWER == respB5p.getResp()) result = EProcResult.TIMEOUT;
        } catch(Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }
    
}
