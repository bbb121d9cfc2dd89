package ru.p5277.cip.bus5277.enums;

/**
 * Function codes of requests on the 5277 bus; EVENT is the code of a frame a device sends unasked.
 */
public enum EFunc {
    INFO(0x01),
    SETTINGS_READ(0x02),
    SETTINGS_WRITE(0x03),
    ADDR_SET(0x04),
    DATA_READ(0x05),
    COMMAND(0x06),
    EVENT(0x07);

    private final int id;

    EFunc(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }
}
