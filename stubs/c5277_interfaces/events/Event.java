// Stand-in for the controller's plug-in API (c5277_interfaces): an event a driver reports, with no members.
package c5277_interfaces.events;

public class Event {
}
