/*
 * A gateway instance that supports no measurement, command, touch or init-data work itself: those
 * methods return UNSUPPORTED, false or null, and info throws. Its working path is getNextIface,
 * which hands out an extended-slot interface. That slot's connect, communicate and disconnect
 * calls all go to the gateway's own inherited iface.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public class x000dx0101_tinysine_wifibee extends GatewayInstance {

    private GatewayHandler handler;

    public x000dx0101_tinysine_wifibee(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);

        version = "0.1.1";
    }
    
    
    
    @Override
    public void receiverInit ()
    {
    }
    
    @Override
    public EProcResult inquire (HashMap<Integer, Object> _measures, HashMap<Integer, Event> events)
    {
        // Neither map is filled; callers get UNSUPPORTED.
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult exec (ECommandType _command, int channelNum, byte[] paramsByteArr)
    {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public boolean touch() {
        // Reports the device as not answering.
        return false;        
    }

    @Override
    public Interface getNextIface( Integer parentIfaceNum, EInterfaceType eit, Integer ifaceNum, HashMap<Integer, String> params )
    {
        // Extended slot that forwards everything to the gateway's own interface
        Interface result = new Interface(EInterfaceType.EXTENDED_SLOT, params, iface.getTimeout()) {
            @Override
            public EProcResult connect(HashMap<Integer, String> _params) {
                // Stored slot params are merged first and then _params, so on a shared key the
                // connect argument wins, e.g. key 1 set in both ends with the _params value.
                if (null != this.params)  x000dx0101_tinysine_wifibee.this.iface.getParams().putAll(this.params);
                if (null != _params) x000dx0101_tinysine_wifibee.this.iface.getParams().putAll(_params);
                
                // Null is passed because the values were already put into the map from
                // iface.getParams().
                return x000dx0101_tinysine_wifibee.this.iface.connect(null);
            }

            @Override
            public Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode) {
                // The caller's _timeout is forwarded, not the timeout the slot was built with.
                return x000dx0101_tinysine_wifibee.this.iface.communicate(_reqvPacket, _expectedSize, _timeout, _silentMode);
            }

            @Override
            public EProcResult disconnect() {
                return x000dx0101_tinysine_wifibee.this.iface.disconnect();
            }
        };

        return result;
    }

    @Override
    public byte[] getInitData() {
        // No init data is offered.
        return null;
    }

    public EProcResult info (DeviceInfo dinfo, boolean _uidAddressing) {
        // Calling info always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
}
