// Stand-in for the controller's configuration records (c5277_configuration): a reference to a device, measure or command.
package c5277_configuration;

public class KeywordCR extends ConfigurationRecord {
    private final String value2;
    private final EKeyword keyword;

    public KeywordCR(int _id, String _name, String _value, EKeyword _keyword) {
        this(_id, _name, _value, null, _keyword);
    }

    public KeywordCR(int _id, String _name, String _value, String _value2, EKeyword _keyword) {
        super(_id, _name, _value);
        value2 = _value2;
        keyword = _keyword;
    }

    @Override
    public String toString() {
        return super.toString() + (null == value2 ? "" : " / " + value2) + " " + keyword;
    }
}
