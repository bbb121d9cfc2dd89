// Stand-in for the controller's plug-in API (c5277_interfaces): takes packets that arrive on an interface unasked.
package c5277_interfaces.listeners;

import c5277_interfaces.Packet;

public interface InterfaceReceiveHandler {
    Packet gotPacket(Packet _packet);
}
