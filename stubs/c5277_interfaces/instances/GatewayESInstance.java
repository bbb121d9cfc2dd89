// Stand-in for the controller's plug-in API (c5277_interfaces): a gateway driver the controller can touch.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;

public abstract class GatewayESInstance extends GatewayInstance {
    public GatewayESInstance(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
    }
}
