/*
 * Receives each event a component publishes, with its type and payload.
 */
package unnamed;

public interface EventSink {
  void publish(Event event);
}
