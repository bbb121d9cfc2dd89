// Stand-in for the controller's plug-in API (c5277_interfaces): commands a driver executes (ids fit one byte).
package c5277_interfaces.enums;

public enum ECommandType {
    TURN_OFF(0), TURN_ON(1), SWITCH(2), SET_TIMER(3), INC_POWER(4), DEC_POWER(5), SET_POWER(6), SET_VALUE(7),
    EXECUTE(8), ENABLE(9), DISABLE(10), UNSUPPORTED(0xff);

    private final int id;

    ECommandType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    public static ECommandType fromInt(int _id) {
        for (ECommandType type : values()) {
            if (type.id == _id) {
                return type;
            }
        }
        return UNSUPPORTED;
    }
}
