/*
 * Resumes the Lottie animation when a command whose last path segment is "resume" is dispatched.
 */
package se.lanteno.dynapp.cell.dynamic.widget.animation.command;

import android.net.Uri;

import java.util.Set;

import com.airbnb.lottie.LottieAnimationView;

import se.lanteno.dynapp.util.CollectionUtils;

class ResumeCommand implements LottieCommandAction {

    private final Set<String> topics = CollectionUtils.setOf(new String[]{"resume"});

    @Override
    public void execute(LottieAnimationView view, Uri command) {
        // All other parts of the command Uri are ignored.
        view.resumeAnimation();
    }

    @Override
    public Set<String> getTopics() {
        return topics;
    }
}
