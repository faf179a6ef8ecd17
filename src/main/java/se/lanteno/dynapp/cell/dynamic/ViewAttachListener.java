package se.lanteno.dynapp.cell.dynamic;

import android.view.View;

import se.lanteno.dynapp.event.Startable;

/**
 * Starts the animator when the view is attached to a window and stops it when it is detached.
 */
public class ViewAttachListener implements View.OnAttachStateChangeListener {

    private final Startable animator;

    public ViewAttachListener(Startable animator) {
        this.animator = animator;
    }

    /**
     * Binds this listener to the view and starts the animator right away if the view is already attached.
     */
    public void bindTo(View view) {
        view.addOnAttachStateChangeListener(this);
        // A non-null window token means the view is already attached, and no attach callback will
        // arrive for it.
        if (view.getWindowToken() != null) {
            animator.start();
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        animator.start();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        animator.stop();
    }
}
