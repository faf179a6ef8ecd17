/*
 * Presents an action either as a dialog fragment, when the handler registry marks it visible, or
 * as a new activity that carries the action. An activity is started through the provided fragment
 * when there is one, else from an Activity context, else from the application's current activity.
 * The action names reported are the registry's own.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandler;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.FragmentRegistry;
import se.lanteno.dynapp.ItemFilter;
import se.lanteno.dynapp.extras.ActivityController;
import se.lanteno.dynapp.extras.ActivityTransitions;
import se.lanteno.dynapp.fragment.FragmentProvider;

public class UIBuilderActionHandler extends BaseActionHandler {

    /**
     * Captured at construction and used only to report action names.
     */
    private final ActionHandler registry;

    public UIBuilderActionHandler(Context context) {
        registry = ActionHandlerProvider.getActionHandler(context);
    }


    private static final String TAG = UIBuilderActionHandler.class.getSimpleName();

    @Override
    protected boolean handleAction(Context context, Action action) {
        final ActionHandler registry = ActionHandlerProvider.getActionHandler(context);
        // Visible actions report success even when the context is not a FragmentActivity or no
        // dialog fragment is produced.
        if (registry.isVisible(action)) {
            if (context instanceof FragmentActivity) {
                final FragmentActivity ctx = (FragmentActivity)context;

                FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                // A fragment already under the dialog tag is removed in the same transaction that
                // shows the new one.
                Fragment prev = ctx.getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    transaction.remove(prev);
                }

                final ActionHandler handler = ActionHandlerProvider.getActionHandler(context);
                DialogFragment newFragment = handler.getActionBarFragment(action);
                if (newFragment != null) {
                    newFragment.show(transaction, "dialog");
                }
            }

            return true;
        } else {
            // An ItemFilter context decides first: when it rejects the action, its accept result
            // is returned and no activity starts.
            if (context instanceof ItemFilter) {
                final ItemFilter filter = (ItemFilter)context;
                if (filter.reject(action)) {
                    return filter.accept(action);
                }
            }

            final Intent intent = ActivityController.createActivityIntent(context);
            // Large actions are stored in FragmentRegistry, and only what store returns travels in
            // the intent; smaller ones go into the intent whole.
            if (action.isLarge()) {
                intent.putExtra("handoverAction", FragmentRegistry.store(action));
            } else {
                intent.putExtra("fullAction", action);
            }
            // Sets the class loader the receiving side uses to unmarshal the action from the
            // extras.
            intent.setExtrasClassLoader(context.getClassLoader());

            if (context instanceof FragmentProvider) {
                Fragment fragment = ((FragmentProvider)context).getFragment();
                if (fragment != null) {
                    Log.d(TAG, "Starting activity: " + action);
                    // Started through the fragment so the result returns to it; the enter
                    // animation is applied only on this path.
                    fragment.startActivityForResult(intent, 8363);
                    final String animation = action.getAnimation();
                    if (animation != null) {
                        ActivityTransitions.instance.applyEnter(animation, context);
                    }
                    return true;
                }
            }

            if (context instanceof Activity) {
                context.startActivity(intent);
            } else {
                // With no current activity, or a different application class, nothing starts, yet
                // the action still returns true.
                final Context applicationContext = context.getApplicationContext();
                if (applicationContext instanceof DynappApplication) {
                    DynappApplication dynapp = (DynappApplication)applicationContext;
                    final Activity activity = dynapp.getCurrentActivity();
                    if (activity != null) {
                        activity.startActivity(intent);
                    }
                }
            }

            return true;
        }
    }

    @Override
    public Set<String> getActionNames() {
        return registry.getActionNames();
    }
}
