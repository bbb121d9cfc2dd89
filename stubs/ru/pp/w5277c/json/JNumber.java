// Stand-in for the outside JSON library ru.pp.w5277c.json: a named number to add to a JObject.
package ru.pp.w5277c.json;

public class JNumber {
    final String name;
    final int value;

    public JNumber(String _name, int _value) {
        name = _name;
        value = _value;
    }
}
