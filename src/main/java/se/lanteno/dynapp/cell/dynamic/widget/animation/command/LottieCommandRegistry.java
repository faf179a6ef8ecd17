/*
 * A process-wide lookup from command names to playback actions, filled once with the play, resume,
 * pause, stop and progress actions. dispatch picks an action by the last path segment of a command
 * Uri.
 */
package se.lanteno.dynapp.cell.dynamic.widget.animation.command;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import com.airbnb.lottie.LottieAnimationView;
import timber.log.Timber;

public class LottieCommandRegistry {

    private static LottieCommandRegistry instance;
    private Map<String, LottieCommandAction> actions = new HashMap<>();

    private LottieCommandRegistry() {
        register(new PlayCommand());
        register(new ResumeCommand());
        register(new PauseCommand());
        register(new StopCommand());
        register(new ProgressCommand());
    }

    /**
     * The registry is created lazily on first use, and later calls return that same registry.
     */
    public static LottieCommandRegistry getInstance() {
        if (instance == null) {
            synchronized (LottieCommandRegistry.class) {
                if (instance == null) {
                    instance = new LottieCommandRegistry();
                }
            }
        }
        return instance;
    }

    public void dispatch(LottieAnimationView view, Uri command) {
        // Only the last path segment picks the action, so "a/b/play" and "play" both run play;
        // query parameters are left for the action to read.
        final String last = command.getLastPathSegment();
        LottieCommandAction action = actions.get(last);
        if (action != null) {
            action.execute(view, command);
        } else {
            Timber.w("Unsupported command: " + last);
        }
    }

    public void register(LottieCommandAction action) {
        // A topic that is registered again replaces the earlier action for that name.
        for (String topic : action.getTopics()) {
            actions.put(topic, action);
        }
    }
}
