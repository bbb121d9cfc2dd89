// Stand-in for the controller's configuration records (c5277_configuration): a text field checked by a pattern.
package c5277_configuration;

public class TextfieldCR extends ConfigurationRecord {
    private final String regex;
    private final boolean readOnly;

    public TextfieldCR(int _id, String _name, String _value, String _regex) {
        this(_id, _name, _value, _regex, false);
    }

    public TextfieldCR(int _id, String _name, String _value, String _regex, boolean _readOnly) {
        super(_id, _name, _value);
        regex = _regex;
        readOnly = _readOnly;
    }

    @Override
    public String getRegex() {
        return regex;
    }

    @Override
    public String toString() {
        return super.toString() + (readOnly ? " (read-only)" : "") + (null == regex ? "" : " /" + regex + "/");
    }
}
