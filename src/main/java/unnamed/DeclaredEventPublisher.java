/*
 * Wraps another EventSink and forwards only events whose type is in the declared set.
 */
package unnamed;

import java.util.Set;

public final class DeclaredEventPublisher implements EventSink {
	public final Set declaredEvents;
	public final EventSink delegate;

	public DeclaredEventPublisher(final Set declaredEvents, final EventSink delegate) {
		this.declaredEvents = declaredEvents;
		this.delegate = delegate;
	}

	@Override
	public final void publish(final Event event) {
		// Only events of a declared type are delivered.
		if (declaredEvents.contains(event.type)) {
			delegate.publish(event);
		} else {
			// Undeclared events are logged and dropped, and the delegate never sees them.
			RuntimeLogger.log("Attempting to publish an undeclared event ",
			event,
			".");
		}
	}
}
