// Stand-in for the controller's plug-in API (c5277_interfaces): told when an interface appears or goes.
package c5277_interfaces.listeners;

import c5277_interfaces.interfaces.Interface;

public interface InterfaceDetectHandler {
    String found(Interface _iface) throws Exception;

    void lost(Interface _iface);
}
