/*
 * A playback action run on a Lottie view, registered under each of the topics it returns.
 */
package se.lanteno.dynapp.cell.dynamic.widget.animation.command;

import android.net.Uri;

import java.util.Set;

import com.airbnb.lottie.LottieAnimationView;

public interface LottieCommandAction {

    void execute(LottieAnimationView view, Uri command);

    Set<String> getTopics();

}
