/*
 * Publishes events, manages topic subscriptions and returns sticky events by topic.
 */
package se.lanteno.dynapp.event;

public interface EventBus {

    void publish(Event event);

    void unsubscribe(Subscriber subscriber);

    void subscribe(Subscriber subscriber, String topic);

    Event getSticky(String topic);
}
