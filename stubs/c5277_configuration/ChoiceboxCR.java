// Stand-in for the controller's configuration records (c5277_configuration): a choice among numbered items.
package c5277_configuration;

import java.util.HashMap;

public class ChoiceboxCR extends ConfigurationRecord {
    private final HashMap<Integer, String> items;

    public ChoiceboxCR(int _id, String _name, String _value, HashMap<Integer, String> _items) {
        super(_id, _name, _value);
        items = _items;
    }

    @Override
    public String toString() {
        return super.toString() + " " + items;
    }
}
