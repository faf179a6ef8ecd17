/*
 * Pauses the Lottie animation when a command whose last path segment is "pause" is dispatched.
 */
package se.lanteno.dynapp.cell.dynamic.widget.animation.command;

import android.net.Uri;

import java.util.Set;

import com.airbnb.lottie.LottieAnimationView;

import se.lanteno.dynapp.util.CollectionUtils;

class PauseCommand implements LottieCommandAction {

    private final Set<String> topics = CollectionUtils.setOf(new String[]{"pause"});

    @Override
    public void execute(LottieAnimationView view, Uri command) {
        // All other parts of the command Uri are ignored.
        view.pauseAnimation();
    }

    @Override
    public Set<String> getTopics() {
        return topics;
    }
}
