package ru.p5277.cip.dipex.bus.enums;

/**
 * How a measure's value travels on the bus, and its size in bytes. _UNSUPPORTED has no known size.
 */
public enum EVarType {
    BYTE(1),
    SDNF(2),
    WORD(2),
    PORT(1),
    _UNSUPPORTED(0);

    private final int size;

    EVarType(int _size) {
        size = _size;
    }

    public int getSize() {
        return size;
    }
}
