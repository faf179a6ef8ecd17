package se.lanteno.dynapp.cell.dynamic.widget.animation.command;

import android.net.Uri;

import java.util.Set;

import e.a.a.d_2;

public interface LottieCommandAction {

    /**
     * The whole URI is passed so actions can read its query parameters.
     */
    void execute(d_2 view, Uri command);

    Set<String> getTopics();

}
