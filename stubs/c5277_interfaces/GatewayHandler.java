// Stand-in for the controller's plug-in API (c5277_interfaces): a type the drivers name, with no members.
package c5277_interfaces;

public interface GatewayHandler {
}
