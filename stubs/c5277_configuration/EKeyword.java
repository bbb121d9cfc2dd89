// Stand-in for the controller's configuration records (c5277_configuration): what a keyword record refers to.
package c5277_configuration;

public enum EKeyword {
    DEVICE_UID, DEVICE_MEASURE, DEVICE_COMMAND
}
