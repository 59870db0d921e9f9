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
		// The check is for PublishedEvent, not the event's own class, so either every event passes
		// or none does.
		if (declaredEvents.contains(PublishedEvent.class)) {
			delegate.publish(event);
		} else {
			// Undeclared events are only logged, never delivered.
			Logger2.log("Attempting to publish an undeclared event ",
			event,
			".");
		}
	}
}
