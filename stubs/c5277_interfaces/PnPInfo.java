// Stand-in for the controller's plug-in API (c5277_interfaces): what a plug-and-play service found.
package c5277_interfaces;

import java.util.HashMap;

public class PnPInfo {
    private final String parentUId;
    private final int vendorId;
    private final int typeId;
    private final String uid;
    private final String name;
    private final boolean gateway;
    private final String pcbVersion;
    private final String fwVersion;
    private final int ifaceTypeId;
    private final HashMap<Integer, String> params;
    private final Integer ifaceNum;

    public PnPInfo(String _parentUId, int _vendorId, int _typeId, String _uid, String _name, boolean _gateway,
                   String _pcbVersion, String _fwVersion, int _ifaceTypeId, HashMap<Integer, String> _params,
                   Integer _ifaceNum) {
        parentUId = _parentUId;
        vendorId = _vendorId;
        typeId = _typeId;
        uid = _uid;
        name = _name;
        gateway = _gateway;
        pcbVersion = _pcbVersion;
        fwVersion = _fwVersion;
        ifaceTypeId = _ifaceTypeId;
        params = _params;
        ifaceNum = _ifaceNum;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getUId() {
        return uid;
    }

    @Override
    public String toString() {
        return "PnPInfo{parent=" + parentUId + ", vendor=" + vendorId + ", type=" + typeId + ", uid=" + uid
                + ", name=" + name + ", gateway=" + gateway + ", pcb=" + pcbVersion + ", fw=" + fwVersion
                + ", iface=" + ifaceTypeId + ", params=" + params + ", ifaceNum=" + ifaceNum + "}";
    }
}
