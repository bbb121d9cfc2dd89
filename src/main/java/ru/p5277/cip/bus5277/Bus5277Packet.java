package ru.p5277.cip.bus5277;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;

import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

/**
 * A frame on the 5277 bus, both ways: address, code, body length, body, then a check byte, the low byte of
 * the sum of all bytes before it. A request's code is an EFunc id, a reply's an EResp id; a frame a device
 * sends unasked has EFunc.EVENT.
 */
public class Bus5277Packet extends Packet {
    public static final int HEADER_SIZE = 3;

    private EResp resp;
    private int addr;
    private int code = -1;
    private BodyRaw body;

    public Bus5277Packet(EFunc _func, int _addr) {
        this(_func, _addr, new BodyRaw(new byte[0], 0, 0));
    }

    public Bus5277Packet(EFunc _func, int _addr, BodyRaw _body) {
        super(frame(_addr, _func.getId(), _body.getData()));
        addr = _addr;
        code = _func.getId();
        body = _body;
    }

    /**
     * Decodes a reply or a received frame. A reply that did not come (neither OK nor PARTIAL) has the resp
     * NO_ANSWER; a frame that does not check has a null resp and an empty body.
     */
    public Bus5277Packet(Packet _packet) {
        super(_packet.getData(), _packet.getLength());
        result = _packet.getResult();
        body = new BodyRaw(new byte[0], 0, 0);
        if (EProcResult.OK != result && EProcResult.PARTIAL != result) {
            resp = EResp.NO_ANSWER;
        } else if (length > HEADER_SIZE && length >= HEADER_SIZE + (data[2] & 0xff) + 1
                && data[HEADER_SIZE + (data[2] & 0xff)] == check(data, HEADER_SIZE + (data[2] & 0xff))) {
            addr = data[0] & 0xff;
            code = data[1] & 0xff;
            resp = EResp.fromInt(code);
            body = new BodyRaw(data, HEADER_SIZE, data[2] & 0xff);
        }
    }

    private static byte[] frame(int _addr, int _code, byte[] _body) {
        byte[] result = new byte[HEADER_SIZE + _body.length + 1];
        result[0] = (byte) _addr;
        result[1] = (byte) _code;
        result[2] = (byte) _body.length;
        System.arraycopy(_body, 0, result, HEADER_SIZE, _body.length);
        result[result.length - 1] = check(result, result.length - 1);
        return result;
    }

    private static byte check(byte[] _data, int _length) {
        int sum = 0;
        for (int pos = 0; pos < _length; pos++) {
            sum += _data[pos] & 0xff;
        }
        return (byte) sum;
    }

    public EResp getResp() {
        return resp;
    }

    public BodyRaw getBody() {
        return body;
    }

    public int getAddr() {
        return addr;
    }

    /**
     * True for a frame that checks and carries EFunc.EVENT.
     */
    public boolean isEvent() {
        return EFunc.EVENT.getId() == code;
    }
}
