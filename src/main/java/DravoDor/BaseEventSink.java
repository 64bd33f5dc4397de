package DravoDor;

/**
 * The common parent of the event sinks.
 */
public interface BaseEventSink {
}
