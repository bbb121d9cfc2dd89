// Stand-in for the controller's plug-in API (c5277_interfaces): the controller's log.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public interface LogHandler {
    void log(ELogType _type, String _source, String _text);

    void log(ELogType _type, String _source, Throwable _ex);
}
