// Stand-in for the controller's plug-in API (c5277_interfaces): log levels.
package c5277_interfaces.enums;

public enum ELogType {
    DBG, ERR, PNC
}
