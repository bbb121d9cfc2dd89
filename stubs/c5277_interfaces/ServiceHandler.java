// Stand-in for the controller's plug-in API (c5277_interfaces): what the controller offers a service.
package c5277_interfaces;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.LinkedList;

public interface ServiceHandler {
    LinkedList<GatewayInstance> getGateways(int _vendorId);

    void attach(LinkedList<PnPInfo> _infos);

    void ifaceDetectorAttach(EInterfaceType _type, InterfaceDetectHandler _handler);

    void ifaceDetectorDettach(EInterfaceType _type, InterfaceDetectHandler _handler);
}
