/*
 * Subscriber that refreshes the given view on every event, regardless of the event's contents.
 */
package se.lanteno.dynapp.event;

import se.lanteno.dynapp.view.Refreshable;

public class ViewRefreshSubscriber implements Subscriber {

    private final Refreshable view;

    public ViewRefreshSubscriber(Refreshable view) {
        this.view = view;
    }

    @Override
    public void onEvent(Event event) {
        view.refresh();
    }
}
