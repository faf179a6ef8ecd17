/*
 * Runs the given action on every event, ignoring its contents.
 */
package se.lanteno.dynapp.event;

public class RunnableSubscriber implements Subscriber {

    private Runnable action;

    public RunnableSubscriber(Runnable action) {
        this.action = action;
    }

    @Override
    public void onEvent(Event event) {
        action.run();
    }
}
