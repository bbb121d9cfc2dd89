package ru.p5277.cip.dipex.bus.functions;

import ru.p5277.cip.dipex.bus.enums.EDBusCode;

/**
 * What a DBus frame carries: its function code and body. Requests without a class of their own (INIT with
 * the init data, COMMAND with command id, channel and param, TRIGGERS_GET with the block size) and the
 * replies RESP_OK and RESP_ERROR are plain DBusFunctions.
 */
public class DBusFunction {
    protected final EDBusCode code;
    protected final byte[] body;

    public DBusFunction(EDBusCode _code, byte[] _body) {
        code = _code;
        body = _body;
    }

    public EDBusCode getCode() {
        return code;
    }

    public byte[] getBody() {
        return body;
    }
}
