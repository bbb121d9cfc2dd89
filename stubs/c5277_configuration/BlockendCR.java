// Stand-in for the controller's configuration records (c5277_configuration): the end of a block of records.
package c5277_configuration;

public class BlockendCR extends ConfigurationRecord {
    public BlockendCR(int _id) {
        super(_id, null, null);
    }

    @Override
    public String toString() {
        return id + " " + getClass().getSimpleName();
    }
}
