/*
 * Connects a Lottie view to event-bus topics. A JSON configuration, given inline or as a "config-"
 * reference loaded through LiveConfig, lists commands that each pair a topic with a binding
 * source. A command is subscribed to its topic while the view is attached. When an event arrives,
 * the command resolves its source to text, parses that text as a Uri and passes it to the command
 * registry. Attach and detach callbacks keep subscriptions in step with the window, and each new
 * configuration replaces the previous commands.
 */
package se.lanteno.dynapp.cell.dynamic.widget.animation;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LiveConfig;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.widget.animation.command.LottieCommandRegistry;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Subscriber;
import se.lanteno.dynapp.util.UrlUtils;
import timber.log.Timber;

public class LottieCommandHandler implements View.OnAttachStateChangeListener {

    private final LottieAnimationView lottieView;

    /**
     * Holds the commands currently parsed. Subscribe and unsubscribe only reach these, so the list
     * must be unsubscribed before it is cleared.
     */
    private final List<LottieCommand> commands = new ArrayList<>();
    /**
     * Set only for "config-" references, and released on detach.
     */
    private LiveConfig configLoader;

    @SuppressWarnings("ConstantConditions")
    public LottieCommandHandler(LottieAnimationView lottieView, String configuration) {
        this.lottieView = lottieView;
        // The listener is registered before the config is loaded, so a view attached later still
        // subscribes whatever commands were parsed.
        lottieView.addOnAttachStateChangeListener(this);
        loadConfig(configuration);
    }

    private void applyConfig(JSONObject jsonObject) {
        // Old subscriptions are dropped before the list is cleared; otherwise they would stay on
        // the bus with no remaining reference to unsubscribe them.
        unsubscribeCommands();
        this.commands.clear();

        try {
            // On a parse error, the commands read before the bad entry stay in the list,
            // unsubscribed until the next attach.
            parseCommands(jsonObject);
        } catch (JSONException e) {
            Timber.e(e, "Could not resolve commands from config: " + jsonObject);
        }

    }

    private Context getContext() {
        return lottieView.getContext();
    }

    private LifecycleOwner getLifecycleOwner() {
        return UrlUtils.findLifecycleOwner(lottieView);
    }

    private void loadConfig(String config) {
        // A null configuration leaves the handler with no commands.
        if (config == null) {
            return;
        }

        // A "config-" reference is observed as live data, and each change re-applies the commands.
        // If no lifecycle owner can be found from the view, nothing is loaded.
        if (config.startsWith("config-")) {
            LifecycleOwner lifecycleOwner = getLifecycleOwner();
            if (lifecycleOwner != null) {
                configLoader = new LiveConfig(getContext(), config);
                configLoader.getLiveData().observe(lifecycleOwner, new Observer<JSONObject>() {
                    @Override
                    public void onChanged(JSONObject jsonObject) {
                        applyConfig(jsonObject);
                    }
                });
            } else {
                Timber.e("Unable to load config without LifecycleOwner.");
            }
        } else {
            // Apply the configuration
            try {
                applyConfig(new JSONObject(config));
            } catch (JSONException e) {
                Timber.e(e, "Configuration not a valid JSON.");
            }
        }
    }

    private void parseCommands(JSONObject jsonObject) throws JSONException {
        // A null object clears the commands without an error. A missing "commands" array, or a
        // command without a topic or source, throws JSONException.
        if (jsonObject == null) {
            return;
        }
        JSONArray commands = jsonObject.getJSONArray("commands");
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            String topic = command.getString("topic");
            // The source string is converted once here and then resolved again on every event.
            JSONObject source = BindingResolver.toSource(command.getString("source"));

            LottieCommand lottieCommand = new LottieCommand(topic, source);
            this.commands.add(lottieCommand);
        }

        // Subscribe if already attached
        if (lottieView.getWindowToken() != null) {
            subscribeCommands();
        }

    }

    private void subscribeCommands() {
        for (LottieCommand lottieCommand : this.commands) {
            EventBus2.Companion.subscribe(getContext(), lottieCommand, lottieCommand.topic);
        }
    }

    private void unsubscribeCommands() {
        for (LottieCommand lottieCommand : this.commands) {
            EventBus2.Companion.unsubscribe(getContext(), lottieCommand);
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        subscribeCommands();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        unsubscribeCommands();

        // The live config is released on detach. A later re-attach therefore resubscribes only the
        // commands already parsed and gets no further config updates.
        if (configLoader != null) {
            configLoader.unregister();
            configLoader = null;
        }
    }

    private class LottieCommand implements Subscriber {

        private final String topic;
        private final JSONObject source;

        private LottieCommand(String topic, JSONObject source) {
            this.topic = topic;
            this.source = source;
        }

        @Override
        public void onEvent(Event event) {
            // If the source resolves to null, the event is logged and otherwise ignored.
            String resolved = BindingResolver.resolveTextFromSource(getContext(), source, null);
            if (resolved != null) {
                Uri uri = Uri.parse(resolved);
                // The registry picks the action from the Uri's last path segment; for example,
                // text ending in "/progress?value=50" runs the progress action.
                LottieCommandRegistry.getInstance().dispatch(lottieView, uri);
            } else {
                Timber.w("Could not resolve value from source: " + source);
            }
        }
    }
}
