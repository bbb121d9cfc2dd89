package ru.p5277.cip.bus5277.enums;

/**
 * Codes of replies on the 5277 bus. NO_ANSWER never travels: it marks a reply that did not come.
 */
public enum EResp {
    OK(0x80),
    NO_ANSWER(-1);

    private final int id;

    EResp(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    /**
     * Unknown codes give null.
     */
    public static EResp fromInt(int _id) {
        EResp result = null;
        for (EResp resp : values()) {
            if (resp.id == _id) {
                result = resp;
            }
        }
        return result;
    }
}
