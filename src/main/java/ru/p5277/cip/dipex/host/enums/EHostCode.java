package ru.p5277.cip.dipex.host.enums;

/**
 * The first byte of a host packet: a request's function or a reply's result.
 */
public enum EHostCode {
    FUNC_IDENT(0x01),

    RESP_OK(0x80),
    _UNSUPPORTED(0xFF);

    private final int id;

    EHostCode(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    public static EHostCode fromInt(int _id) {
        for (EHostCode code : values()) {
            if (code.id == _id) {
                return code;
            }
        }
        return _UNSUPPORTED;
    }
}
