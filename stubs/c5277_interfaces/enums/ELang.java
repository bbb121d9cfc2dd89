// Stand-in for the controller's plug-in API (c5277_interfaces): languages of record names.
package c5277_interfaces.enums;

public enum ELang {
    ENG, RUS
}
