package se.lanteno.dynapp.binder.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Subscriber;

/**
 * Keeps bound views up to date with the events their bindings read. After a view is bound, the
 * keys of its source that name an event ("event:<topic>" or "event:<topic>:<path>") are
 * subscribed to, and each such event binds the view again. One subscription is kept per view and
 * binding, and it ends when the view is detached.
 */
public class BinderRegistry {

    private static BinderRegistry instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized BinderRegistry getInstance() {
        if (instance == null) {
            instance = new BinderRegistry();
        }
        return instance;
    }

    /**
     * The event topic of a lookup key, or null for a key that is not an event.
     */
    static String eventTopic(String key) {
        if (key == null || !key.startsWith("event:")) {
            return null;
        }
        int valueSeparator = key.indexOf(':', "event:".length());
        return valueSeparator == -1 ? key : key.substring(0, valueSeparator);
    }

    public void bind(View view, ContentNode node, BindingRegistry registry, ActionModel model) {
        Set<String> topics = new HashSet<>();
        if (model.getSource() != null && model.getSource().length() > 0) {
            for (String key : BindingResolver.getInstance().collectKeys(model.getSource(), node, "value")) {
                String topic = eventTopic(key);
                if (topic != null) {
                    topics.add(topic);
                }
            }
        }

        @SuppressWarnings("unchecked")
        Map<ActionModel, RefreshSubscriber> subscribers = (Map<ActionModel, RefreshSubscriber>) view.getTag(R.id.binder_subscribers);
        if (subscribers == null) {
            if (topics.isEmpty()) {
                return;
            }
            subscribers = new HashMap<>();
            view.setTag(R.id.binder_subscribers, subscribers);
        }
        RefreshSubscriber old = subscribers.remove(model);
        if (old != null) {
            old.stop();
        }
        if (!topics.isEmpty()) {
            RefreshSubscriber subscriber = new RefreshSubscriber(view, node, registry, model, topics);
            subscribers.put(model, subscriber);
            subscriber.start();
        }
    }

    /**
     * Binds its view again when one of the topics gets an event. The rebinding runs on the main
     * thread, after the event's dispatch.
     */
    private class RefreshSubscriber implements Subscriber, View.OnAttachStateChangeListener {
        private final View view;
        private final ContentNode node;
        private final BindingRegistry registry;
        private final ActionModel model;
        private final Set<String> topics;

        RefreshSubscriber(View view, ContentNode node, BindingRegistry registry, ActionModel model, Set<String> topics) {
            this.view = view;
            this.node = node;
            this.registry = registry;
            this.model = model;
            this.topics = topics;
        }

        private Context context() {
            return view.getContext();
        }

        void start() {
            view.addOnAttachStateChangeListener(this);
            if (view.isAttachedToWindow()) {
                subscribe();
            }
        }

        void stop() {
            view.removeOnAttachStateChangeListener(this);
            EventBus2.Companion.unsubscribe(context(), this);
        }

        private void subscribe() {
            for (String topic : topics) {
                EventBus2.Companion.subscribe(context(), this, topic);
            }
        }

        @Override
        public void onEvent(Event event) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    registry.bind(context(), view, model, node);
                }
            });
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            subscribe();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            EventBus2.Companion.unsubscribe(context(), this);
        }
    }
}
