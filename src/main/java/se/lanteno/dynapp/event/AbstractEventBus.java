/*
 * Dispatches events to subscribers by topic, keeps the latest sticky event for each topic, and
 * lets subclasses extend both. Each subscriber maps to a set of topic patterns. The pattern "*"
 * matches every topic, and any other pattern must equal the topic exactly. publish raises a depth
 * counter around dispatch, and while that counter is above zero subscribe and unsubscribe only
 * queue their changes. This keeps the subscription map from changing while it is being iterated,
 * and the queued changes are applied when the outermost publish returns.
 */
package se.lanteno.dynapp.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import timber.log.Timber;

/**
 * Base event bus. Subscription changes made while an event is being dispatched are deferred
 * until the outermost dispatch has finished.
 */
public abstract class AbstractEventBus implements EventBus {

    /**
     * Maps each subscriber to its topic patterns; an unsubscribe drops all of a subscriber's
     * patterns at once.
     */
    private Map<Subscriber, Set<String>> subscriptions = new HashMap<>();
    /**
     * Latest event per topic; protected so subclasses can read and restore entries.
     */
    protected Map<String, Event> stickyEvents = new HashMap<>();
    /**
     * Nesting level of publish calls, greater than zero while subscribers are running.
     */
    private int dispatchDepth = 0;
    private ArrayList<Subscriber> pendingUnsubscribes = new ArrayList<>();
    private ArrayList<Subscription> pendingSubscriptions = new ArrayList<>();

    private class Subscription {
        private String topic;
        private Subscriber subscriber;

        Subscription(String topic, Subscriber subscriber) {
            this.topic = topic;
            this.subscriber = subscriber;
        }
    }

    private boolean matchesTopic(String pattern, String topic) {
        if ("*".equals(pattern)) {
            return true;
        }
        return pattern.equals(topic);
    }

    /**
     * Adds the pattern to the subscriber's set, creating the set on first use; a repeated topic is
     * absorbed by the set.
     */
    private void addSubscription(Subscriber subscriber, String topic) {
        Set<String> set = subscriptions.get(subscriber);
        if (set != null) {
            set.add(topic);
            subscriptions.put(subscriber, set);
        } else {
            HashSet<String> hashSet = new HashSet<>();
            hashSet.add(topic);
            subscriptions.put(subscriber, hashSet);
        }
    }

    @Override
    public void publish(Event event) {
        // Stored before dispatch so subscribers calling getSticky during dispatch see this event.
        // A non-sticky event is removed again afterwards and any earlier event for the topic restored.
        Event previous = stickyEvents.put(event.getTopic(), event);
        dispatchDepth++;
        Iterator<Subscriber> iterator = subscriptions.keySet().iterator();
        while (iterator.hasNext()) {
            Subscriber next = iterator.next();
            Set<String> set = subscriptions.get(next);
            if (set != null) {
                for (String topic : set) {
                    if (matchesTopic(topic, event.getTopic())) {
                        Timber.d(next.getClass().getSimpleName() + " receiving event for topic: " + topic);
                        next.onEvent(event);
                    }
                }
            }
        }
        // The undo applies only if the map still holds this event; if a subscriber published
        // another event on the same topic meanwhile, that one is kept.
        if (!event.isSticky() && stickyEvents.get(event.getTopic()) == event) {
            if (previous != null) {
                stickyEvents.put(event.getTopic(), previous);
            } else {
                stickyEvents.remove(event.getTopic());
            }
        }

        dispatchDepth--;
        // Unsubscribes are applied before subscriptions, so a subscriber that unsubscribes and
        // then subscribes to "b" during dispatch ends with only "b", and one that subscribes and
        // then unsubscribes stays subscribed.
        if (dispatchDepth == 0) {
            for (Subscriber pendingUnsubscribe : pendingUnsubscribes) {
                subscriptions.remove(pendingUnsubscribe);
            }
            pendingUnsubscribes.clear();

            for (Subscription pendingSubscription : pendingSubscriptions) {
                addSubscription(pendingSubscription.subscriber, pendingSubscription.topic);
            }
            pendingSubscriptions.clear();
        }
    }

    @Override
    public void unsubscribe(Subscriber subscriber) {
        Timber.d("Subscriber: " + subscriber.getClass().getSimpleName() + ", unsubscribing from topic: " + subscriptions.get(subscriber));
        if (dispatchDepth > 0) {
            pendingUnsubscribes.add(subscriber);
        } else {
            subscriptions.remove(subscriber);
        }
    }

    @Override
    public void subscribe(Subscriber subscriber, String topic) {
        Timber.d("Subscriber: " + subscriber.getClass().getSimpleName() + ", subscribing to topic: " + topic);
        if (dispatchDepth > 0) {
            pendingSubscriptions.add(new Subscription(topic, subscriber));
        } else {
            addSubscription(subscriber, topic);
        }
    }

    @Override
    public Event getSticky(String topic) {
        Event event = stickyEvents.get(topic);
        if (event != null) {
            Timber.d("Requested last " + event);
        }
        return event;
    }

    public void clearStickyEvents() {
        stickyEvents.clear();
    }
}
