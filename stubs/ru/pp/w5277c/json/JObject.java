// Stand-in for the outside JSON library ru.pp.w5277c.json: a JSON object, handing on to org.json.
package ru.pp.w5277c.json;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.Reader;
import java.io.StringReader;

/**
 * Reading text that is not a JSON object, or a missing or mistyped value, throws org.json's JSONException.
 */
public class JObject {
    private final JSONObject json;

    public JObject() {
        json = new JSONObject();
    }

    public JObject(Reader _reader) {
        json = new JSONObject(new JSONTokener(_reader));
    }

    public static Reader str2reader(String _str) {
        return new StringReader(_str);
    }

    public void add(JNumber _number) {
        json.put(_number.name, _number.value);
    }

    public boolean contains(String _name) {
        return json.has(_name);
    }

    /**
     * The value's text, whether it came as a JSON string or a number.
     */
    public String getString(String _name) {
        return json.get(_name).toString();
    }

    public int getInt(String _name) {
        return json.getInt(_name);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
