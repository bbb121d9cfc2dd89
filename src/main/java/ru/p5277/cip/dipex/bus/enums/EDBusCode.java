package ru.p5277.cip.dipex.bus.enums;

/**
 * The function code of a DBus frame: requests of the controller, the device's events and replies.
 */
public enum EDBusCode {
    INIT(0x01),
    COMMAND(0x02),
    TRIGGERS_GET(0x03),
    TRIGGERS_SET(0x04),
    EVENT(0x10),

    RESP_OK(0x80),
    RESP_TRIGGERS(0x83),
    RESP_ERROR(0xFE),
    _UNSUPPORTED(0xFF);

    private final int id;

    EDBusCode(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    public static EDBusCode fromInt(int _id) {
        for (EDBusCode code : values()) {
            if (code.id == _id) {
                return code;
            }
        }
        return _UNSUPPORTED;
    }
}
