// Stand-in for the controller's plug-in API (c5277_interfaces): the result of a driver call.
package c5277_interfaces.enums;

public enum EProcResult {
    OK, PARTIAL, TIMEOUT, BAD_CONNECTION, BUSY, FAULT, INVALID_DATA, IN_ORDER, REJECTED, SENSELESS, UNSUPPORTED
}
