// Stand-in for the controller's plug-in API (c5277_interfaces): a packet sent or received on an interface.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

public class Packet {
    protected byte[] data;
    protected int length;
    protected EProcResult result = EProcResult.OK;
    protected Object seqNum;

    public Packet(byte[] _data) {
        this(_data, null == _data ? 0 : _data.length);
    }

    public Packet(byte[] _data, int _length) {
        data = _data;
        length = _length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public EProcResult getResult() {
        return result;
    }

    public void setResult(EProcResult _result) {
        result = _result;
    }

    public Object getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(Object _seqNum) {
        seqNum = _seqNum;
    }
}
