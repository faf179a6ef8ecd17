package se.lanteno.dynapp.cell.dynamic.widget.animation.command;

import android.net.Uri;

import java.util.Set;

import e.a.a.d_2;

import se.lanteno.dynapp.util.CollectionUtils;

/**
 * Handles the pause topic by calling q() on the view; the URI is not read.
 */
class PauseCommand implements LottieCommandAction {

    private final Set<String> topics = CollectionUtils.setOf(new String[]{"pause"});

    @Override
    public void execute(d_2 view, Uri command) {
        view.q();
    }

    @Override
    public Set<String> getTopics() {
        return topics;
    }
}
