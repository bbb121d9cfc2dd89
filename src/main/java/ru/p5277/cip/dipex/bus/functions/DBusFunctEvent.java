package ru.p5277.cip.dipex.bus.functions;

import ru.p5277.cip.dipex.bus.enums.EDBusCode;
import ru.p5277.cip.dipex.bus.enums.EEventMeasureType;
import ru.p5277.cip.dipex.bus.enums.EVarType;

import java.text.ParseException;

/**
 * A measure the device reports unasked. Body: the EEventMeasureType id, the measure's number on the device
 * (0 for a whole port), then the value in the size of its EVarType. A port's value is one byte, bit n for port
 * n+1, given as a Short; a measure type this library does not know has no value.
 */
public class DBusFunctEvent extends DBusFunction {
    private final EEventMeasureType measureType;
    private final Object value;

    public DBusFunctEvent(byte[] _body) throws ParseException {
        super(EDBusCode.EVENT, _body);
        measureType = (0 < _body.length) ? EEventMeasureType.fromInt(_body[0] & 0xFF) : EEventMeasureType._UNSUPPORTED;
        if (_body.length != 2 + measureType.getVarType().getSize() && EEventMeasureType._UNSUPPORTED != measureType) {
            throw new ParseException("Wrong event size", 0);
        }
        value = (EVarType.PORT == measureType.getVarType()) ? Short.valueOf((short) (_body[2] & 0xFF)) : null;
    }

    public EEventMeasureType getMeasureType() {
        return measureType;
    }

    public Object getValue() {
        return value;
    }
}
