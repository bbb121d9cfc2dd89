// Stand-in for the controller's plug-in API (c5277_interfaces): kinds of interface.
package c5277_interfaces.enums;

public enum EInterfaceType {
    UART(1), I2C(2), USB(3), EXTENDED_SLOT(4);

    private final int id;

    EInterfaceType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }
}
