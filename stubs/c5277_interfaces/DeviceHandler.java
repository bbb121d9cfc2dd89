// Stand-in for the controller's plug-in API (c5277_interfaces): takes the packets a device sends unasked.
package c5277_interfaces;

import c5277_interfaces.instances.Instance;

public interface DeviceHandler {
    void event(Instance _instance, Packet _packet);
}
