/*
 * Holds a bus that ignores all calls and returns no sticky events, and resolves "event:" bindings
 * to the value of the last event for a topic.
 */
package se.lanteno.dynapp.event;

import android.content.Context;

public class EventUtil {

    public static final EventBus EMPTY = new EventBus() {
        @Override
        public void publish(Event event) {

        }

        @Override
        public void unsubscribe(Subscriber subscriber) {

        }

        @Override
        public void subscribe(Subscriber subscriber, String topic) {

        }

        @Override
        public Event getSticky(String topic) {
            return null;
        }
    };

    public static String resolve(Context context, String binding) throws EventException {
        if (binding == null) {
            return null;
        }

        // "event:<topic>:<path>" is split into the topic and a path into the event value.
        String valuePath = null;
        if (binding.startsWith("event:")) {
            // Example: "event:view/a/value:title" has its colon at 12 after the prefix, so the
            // path is "title" and the topic is "event:view/a/value".
            int valueSeparator = binding.substring("event:".length()).indexOf(":");
            if (valueSeparator != -1) {
                valuePath = binding.substring(6 + valueSeparator + 1);
                binding = binding.substring(0, 6 + valueSeparator);
            }
        }

        Event event = EventBus2.Companion.getLastEvent(context, binding);
        if (event != null) {
            // Without a path the raw value is returned; null is returned when no event is found.
            return valuePath != null ? event.resolveValue(context, valuePath) : event.getValue();
        }
        return null;
    }
}
