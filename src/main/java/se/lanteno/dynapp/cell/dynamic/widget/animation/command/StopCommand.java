/*
 * Stops the Lottie animation through cancelAnimation when a command whose last path segment is
 * "stop" is dispatched.
 */
package se.lanteno.dynapp.cell.dynamic.widget.animation.command;

import android.net.Uri;

import java.util.Set;

import com.airbnb.lottie.LottieAnimationView;

import se.lanteno.dynapp.util.CollectionUtils;

class StopCommand implements LottieCommandAction {

    private final Set<String> topics = CollectionUtils.setOf(new String[]{"stop"});

    @Override
    public void execute(LottieAnimationView view, Uri command) {
        // All other parts of the command Uri are ignored.
        view.cancelAnimation();
    }

    @Override
    public Set<String> getTopics() {
        return topics;
    }
}
