// Stand-in for the controller's plug-in API (c5277_interfaces): modes a GPIO pin is opened in.
package c5277_interfaces.enums;

public enum EGPIOMode {
    OUT_VCC
}
