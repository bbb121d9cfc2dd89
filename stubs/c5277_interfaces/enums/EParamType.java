// Stand-in for the controller's plug-in API (c5277_interfaces): parameter keys (ids under 0x1000000, the top byte is the channel).
package c5277_interfaces.enums;

public enum EParamType {
    BUS_ADDR(1), EXTRASCAN_MODE(2), GPIO_PIN(3), PASSWORD(4), PNP_ACTIVATION(5), PNP_MODE(6), PORT_MODE(7),
    SERIAL_BAUDRATE(8), SERIAL_DATABIT_QNT(9), SERIAL_STOPBIT_QNT(10), SUBTYPE(11), TIMEOUT(12), TIME_TO_WAIT(13),
    VIA_PACKETS_DELAY(14);

    private final int id;

    EParamType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }
}
