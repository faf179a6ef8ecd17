package se.lanteno.dynapp.cell.dynamic.widget.animation.command;

import android.net.Uri;

import java.util.Set;

import e.a.a.d_2;

import se.lanteno.dynapp.util.CollectionUtils;

/**
 * Handles the play topic by calling r() on the view; the URI is not read.
 */
class PlayCommand implements LottieCommandAction {

    private final Set<String> topics = CollectionUtils.setOf(new String[]{"play"});

    @Override
    public void execute(d_2 view, Uri command) {
        view.r();
    }

    @Override
    public Set<String> getTopics() {
        return topics;
    }
}
