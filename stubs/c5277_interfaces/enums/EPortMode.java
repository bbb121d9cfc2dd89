// Stand-in for the controller's plug-in API (c5277_interfaces): modes of a device port (ids fit four bits).
package c5277_interfaces.enums;

public enum EPortMode {
    IN_GND(0), IN_VCC(1), OUT(2), PWM(3), ADC(4);

    private final int id;

    EPortMode(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    public static EPortMode fromId(int _id) {
        for (EPortMode mode : values()) {
            if (mode.id == _id) {
                return mode;
            }
        }
        return null;
    }
}
