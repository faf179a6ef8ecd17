package se.lanteno.dynapp.cell.dynamic.widget.animation.command;

import android.net.Uri;

import java.util.Set;

import e.a.a.d_2;

import se.lanteno.dynapp.util.CollectionUtils;

/**
 * Handles the stop topic by calling h() on the view; the URI is not read.
 */
class StopCommand implements LottieCommandAction {

    private final Set<String> topics = CollectionUtils.setOf(new String[]{"stop"});

    @Override
    public void execute(d_2 view, Uri command) {
        view.h();
    }

    @Override
    public Set<String> getTopics() {
        return topics;
    }
}
