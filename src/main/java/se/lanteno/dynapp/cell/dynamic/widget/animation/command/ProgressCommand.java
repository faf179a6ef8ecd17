/*
 * Sets the Lottie view's progress from the "value" query parameter of a "progress" command,
 * reading that value as a percentage.
 */
package se.lanteno.dynapp.cell.dynamic.widget.animation.command;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Set;

import com.airbnb.lottie.LottieAnimationView;

import se.lanteno.dynapp.util.CollectionUtils;
import timber.log.Timber;

class ProgressCommand implements LottieCommandAction {

    private final Set<String> topics = CollectionUtils.setOf(new String[]{"progress"});

    @Override
    public void execute(LottieAnimationView view, Uri command) {
        String value = command.getQueryParameter("value");
        if (!TextUtils.isEmpty(value)) {
            try {
                // Divides by 100, so value=50 gives progress 0.5; values outside 0 to 100 are
                // passed on unchanged.
                float progress = Float.valueOf(value) / 100f;
                view.setProgress(progress);
            } catch (NumberFormatException e) {
                // An unparsable value is logged, and the progress is left as it was.
                Timber.e(e, "Could not parse progress.");
            }
        } else {
            // A missing or empty value resets the progress to 0.
            Timber.e("Could not resolve progress.");
            view.setProgress(0);
        }
    }

    @Override
    public Set<String> getTopics() {
        return topics;
    }
}
