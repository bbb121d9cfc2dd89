// Stand-in for the controller's configuration records (c5277_configuration): the start of a channel's block.
package c5277_configuration;

public class ChannelBlockstartCR extends ConfigurationRecord {
    public ChannelBlockstartCR(int _id, String _measureKey) {
        super(_id, _measureKey, null);
    }

    @Override
    public String toString() {
        return id + " " + getClass().getSimpleName() + " " + name;
    }
}
