// Stand-in for the controller's plug-in API (c5277_interfaces): measure keys (ids under 0x1000000, the top byte is the channel).
package c5277_interfaces.enums;

/**
 * Event measure types sit at 100 + their event id: DATA_PORT is event 1, CNTR_PORT event 2.
 */
public enum EMeasureType {
    TEMPERATURE(1), RELATIVE_HUMIDITY(2), CURRENT(3), BRIGHT(4), EPORT_MODE(5), PWM_VALUE(6), ADC_RAW_VALUE(7),
    IS_ALARM(8), CONDUCTIVITY(9), CONCENTRATION(10), SALINITY(11), SPECIFIC_GRAVITY(12), DISOLVED_OXYGEN(13),
    OXIDATION_REDUCTION_POTENTIAL(14), POTENTIAL_OF_HYDROGEN(15), FLOW_RATE(16), DATAPACKET(17),
    EVENT_TIMESTAMP(18), LOCK_TIMESTAMP(19), UNLOCK_TIMESTAMP(20), TIME_DELTA(21), POWER_S(22), POWER_TOTTAL(23),
    LATITUDE(24), LONGITUDE(25), ALTITUDE(26), SPEED(27), COURSE(28), SATELLITES_IN_USED(29),
    GPS_SATELLITES_IN_VIEW(30), GLONASS_SATELLITES_IN_VIEW(31), BATTERY_LEVEL(32), IMSI(33), IMEI(34), PERIOD(35),
    DATA_PORT(101), CNTR_PORT(102);

    private final int id;

    EMeasureType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    public static EMeasureType fromInt(int _id) {
        for (EMeasureType type : values()) {
            if (type.id == _id) {
                return type;
            }
        }
        return null;
    }
}
