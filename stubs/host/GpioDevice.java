// Stand-in for GPIO pins of the controller's board: the interface itself, keeping the pins opened and their levels.
package host;

import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public class GpioDevice extends Device {
    private final HashMap<Integer, Boolean> levels = new HashMap<>();

    @Override
    public Interface iface(HashMap<Integer, String> _params) {
        return new StubInterface(EInterfaceType.valueOf(get("iface", "UART")), _params, this) {
            @Override
            public void gpioOpen(int _pin, EGPIOMode _mode) {
                levels.put(_pin, EGPIOMode.OUT_VCC == _mode);
                print("pin " + _pin + " opened " + _mode + ", level " + (levels.get(_pin) ? 1 : 0));
            }

            @Override
            public boolean gpioGet(int _pin) {
                return pin(_pin);
            }

            @Override
            public void gpioSet(int _pin, boolean _level) {
                pin(_pin);
                levels.put(_pin, _level);
                print("pin " + _pin + " set to " + (_level ? 1 : 0));
            }

            @Override
            public void flush() {
            }
        };
    }

    private boolean pin(int _pin) {
        if (!levels.containsKey(_pin)) {
            throw new IllegalStateException("pin " + _pin + " is not open");
        }
        return levels.get(_pin);
    }
}
