// Stand-in for the controller's configuration records (c5277_configuration): the start of a block of records.
package c5277_configuration;

public class BlockstartCR extends ConfigurationRecord {
    private final boolean collapsed;

    public BlockstartCR(int _id, String _name, boolean _collapsed) {
        super(_id, _name, null);
        collapsed = _collapsed;
    }

    @Override
    public String toString() {
        return id + " " + getClass().getSimpleName() + " " + name + (collapsed ? " (collapsed)" : "");
    }
}
