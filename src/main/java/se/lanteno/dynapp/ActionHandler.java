package se.lanteno.dynapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * The UI builder: creates the fragments, dialogs and views that view actions and cells name.
 */
public interface ActionHandler {

    boolean isActionEnabled(Context ctx, String action);

    Fragment createFragment(Action action);

    /**
     * The screen mode of the view registered for the action name.
     */
    ScreenMode getActionInfo(String action);

    Set<String> getActionNames();

    boolean canHandle(Context ctx, String handle);

    @Deprecated
    View createView(Context ctx, ViewGroup parent, int id, BindingRegistry binder, ContentNode node);

    View createNamedView(Context ctx, ViewGroup parent, String name, int id, BindingRegistry binder, ContentNode node, JSONObject inData);

    /**
     * True when the action is shown as a dialog.
     */
    boolean isVisible(Action action);

    int getIntValue(String viewName, int id);

    View createViewWithStyle(Context ctx, ViewGroup parent, String name, int id, BindingRegistry binder, ContentNode node, JSONObject inData, int styleId);

    DialogFragment getActionBarFragment(Action action);

    Fragment createLegacyFragment(String action, Serializable parameter, Serializable content, ScreenMode mode);
}
