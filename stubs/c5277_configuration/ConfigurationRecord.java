// Stand-in for the controller's configuration records (c5277_configuration): one line of a driver's configuration.
package c5277_configuration;

public abstract class ConfigurationRecord {
    protected final int id;
    protected final String name;
    protected String value;

    public ConfigurationRecord(int _id, String _name, String _value) {
        id = _id;
        name = _name;
        value = _value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String _value) {
        value = _value;
    }

    public String getRegex() {
        return null;
    }

    @Override
    public String toString() {
        return id + " " + getClass().getSimpleName() + " " + name + " = " + value;
    }
}
