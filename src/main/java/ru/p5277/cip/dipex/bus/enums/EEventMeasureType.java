/*
 * Maps the measure id byte of an event or trigger to its type and to the EVarType that sets the
 * value's size, which DBusFunctEvent uses to check an event's length.
 */
package ru.p5277.cip.dipex.bus.enums;

/**
 * The measure an event or a trigger names. Its EMeasureType id is this id + 100.
 */
public enum EEventMeasureType {
    DATAPORT(1, EVarType.PORT),
    CNTRPORT(2, EVarType.PORT),
    _UNSUPPORTED(0xFF, EVarType._UNSUPPORTED);

    private final int id;
    private final EVarType varType;

    EEventMeasureType(int _id, EVarType _varType) {
        id = _id;
        varType = _varType;
    }

    public int getId() {
        return id;
    }

    public EVarType getVarType() {
        return varType;
    }

    /**
     * Any id not listed, 0 included, gives _UNSUPPORTED, whose size 0 makes DBusFunctEvent skip
     * its length check and keep no value.
     */
    public static EEventMeasureType fromInt(int _id) {
        for (EEventMeasureType type : values()) {
            if (type.id == _id) {
                return type;
            }
        }
        return _UNSUPPORTED;
    }
}
