/*
 * Dispatches actions by name to a table of handlers filled in the constructor, telling statistics
 * listeners about each action first. isActionVisible is the entry point: it checks that a handler
 * accepts the name, notifies listeners, refreshes a Refreshable context, then calls handleAction.
 * handleAction looks up the handler, builds an optional follow-up action from the action's JSON
 * complete-action text, and either hands that follow-up to an asynchronous handler or runs it
 * itself after a synchronous handler succeeds. A handler registered later for a name replaces the
 * earlier one.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.action.ActionMarker;
import se.lanteno.dynapp.action.AddCalendarEventActionHandler;
import se.lanteno.dynapp.action.AsyncCompleteAction;
import se.lanteno.dynapp.action.BackActionHandler;
import se.lanteno.dynapp.action.BackendRequestActionHandler;
import se.lanteno.dynapp.action.ContentProviderPokeActionHandler;
import se.lanteno.dynapp.action.DeleteLocalContentActionHandler;
import se.lanteno.dynapp.action.DeleteObjectActionHandler;
import se.lanteno.dynapp.action.DirectionsActionHandler;
import se.lanteno.dynapp.action.DismissDialogActionHandler;
import se.lanteno.dynapp.action.EmailActionHandler;
import se.lanteno.dynapp.action.HandleLinkActionHandler;
import se.lanteno.dynapp.action.HapticActionHandler;
import se.lanteno.dynapp.action.LogActionHandler;
import se.lanteno.dynapp.action.MarkAllReadActionHandler;
import se.lanteno.dynapp.action.MarkReadActionHandler;
import se.lanteno.dynapp.action.MarkUnreadActionHandler;
import se.lanteno.dynapp.action.MediaPlayerActionHandler;
import se.lanteno.dynapp.action.OpenAppActionHandler;
import se.lanteno.dynapp.action.OpenDocumentActionHandler;
import se.lanteno.dynapp.action.OpenLockActionHandler;
import se.lanteno.dynapp.action.OpenUrlActionHandler;
import se.lanteno.dynapp.action.OpenYoutubeActionHandler;
import se.lanteno.dynapp.action.PhoneActionHandler;
import se.lanteno.dynapp.action.PlayAudioActionHandler;
import se.lanteno.dynapp.action.RefreshDataItemsActionHandler;
import se.lanteno.dynapp.action.RemoveBackendCacheActionHandler;
import se.lanteno.dynapp.action.ResetUnreadCountActionHandler;
import se.lanteno.dynapp.action.ResetValuesActionHandler;
import se.lanteno.dynapp.action.RestartActionHandler;
import se.lanteno.dynapp.action.ReturnToViewActionHandler;
import se.lanteno.dynapp.action.SMSActionHandler;
import se.lanteno.dynapp.action.SaveObjectActionHandler;
import se.lanteno.dynapp.action.SequenceActionHandler;
import se.lanteno.dynapp.action.SetBadgeCountActionHandler;
import se.lanteno.dynapp.action.SetEnvironmentVariableActionHandler;
import se.lanteno.dynapp.action.SetLanguageActionHandler;
import se.lanteno.dynapp.action.ShareActionHandler;
import se.lanteno.dynapp.action.ShowDialogActionHandler;
import se.lanteno.dynapp.action.ToastActionHandler;
import se.lanteno.dynapp.action.UIBuilderActionHandler;
import se.lanteno.dynapp.action.UpdateLocalContentActionHandler;
import se.lanteno.dynapp.action.datepicker.DatePickerActionHandler;
import se.lanteno.dynapp.action.statistics.StatisticsActionHandler;
import se.lanteno.dynapp.action.statistics.StatisticsActionHandlerImpl;
import se.lanteno.dynapp.component.ComponentActionHandler;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.fragment.Refreshable;

public class DynappActionHandler implements ActionFilter {
    private static final String logTag = "DynappActionHandler";

    /**
     * Action name to handler; one handler appears under every name its getActionNames reports.
     */
    private final Map<String, ActionFilter> handlersByAction = new HashMap<>();
    /**
     * Listeners told about each action that passes the canHandle check in isActionVisible; being a
     * HashSet, their order is unspecified.
     */
    private final Set<StatisticsActionHandler> actionListeners = new HashSet<>();

    /**
     * Registration order matters only where two handlers claim the same name: the later one wins,
     * because registerHandler overwrites the map entry.
     */
    public DynappActionHandler(Context context) {
        registerHandler(new PhoneActionHandler());
        registerHandler(new SMSActionHandler());
        registerHandler(new EmailActionHandler());
        registerHandler(new OpenUrlActionHandler());
        registerHandler(new OpenDocumentActionHandler());
        registerHandler(new DirectionsActionHandler());
        registerHandler(new OpenYoutubeActionHandler());
        registerHandler(new OpenLockActionHandler());
        registerHandler(new PlayAudioActionHandler());
        registerHandler(new ReturnToViewActionHandler());
        registerHandler(new ToastActionHandler());
        registerHandler(new BackActionHandler());
        registerHandler(new ShowDialogActionHandler());
        registerHandler(new BackendRequestActionHandler());
        registerHandler(new SequenceActionHandler());
        registerHandler(new ResetValuesActionHandler());
        registerHandler(new ResetUnreadCountActionHandler());
        registerHandler(new RefreshDataItemsActionHandler());
        registerHandler(new ContentProviderPokeActionHandler());
        registerHandler(new RestartActionHandler());
        registerHandler(new DismissDialogActionHandler());
        registerHandler(new MediaPlayerActionHandler());
        registerHandler(new LogActionHandler());
        registerHandler(new UpdateLocalContentActionHandler());
        registerHandler(new DeleteLocalContentActionHandler());
        registerHandler(new SetLanguageActionHandler());
        registerHandler(new ShareActionHandler());
        registerHandler(new SetEnvironmentVariableActionHandler());
        registerHandler(new HandleLinkActionHandler());
        registerHandler(new OpenAppActionHandler());
        registerHandler(new MarkReadActionHandler());
        registerHandler(new MarkUnreadActionHandler());
        registerHandler(new MarkAllReadActionHandler());
        registerHandler(new SetBadgeCountActionHandler());
        registerHandler(new UIBuilderActionHandler(context));
        registerHandler(new ComponentActionHandler(context));
        registerHandler(new AddCalendarEventActionHandler());
        registerHandler(new SaveObjectActionHandler());
        registerHandler(new DeleteObjectActionHandler());
        registerHandler(new DatePickerActionHandler());
        registerHandler(new RemoveBackendCacheActionHandler());
        registerHandler(new HapticActionHandler());

        // The statistics listener is added after all handlers and is the only listener registered
        // here.
        addListener(new StatisticsActionHandlerImpl());
    }

    /**
     * Returns false without building a follow-up when no handler is registered for the name;
     * otherwise the result is the handler's own answer.
     */
    public boolean handleAction(Context context, Action action) {
        ActionFilter af = handlersByAction.get(action.getAction());
        if (af == null) {
            return false;
        }

        String ca = action.getCompleteAction();
        boolean result;

        Action completeAction = null;
        // A null or empty complete-action string means there is no follow-up.
        if (!TextUtils.isEmpty(ca)) {
            try {
                JsonNode replaceData = null;
                // The complete text, when present, is parsed as a JSON object and used as
                // replacement data while the follow-up is built from its JSON.
                if (action.getComplete() != null) {
                    JSONObject completeNode = new JSONObject(action.getComplete());
                    replaceData = new JsonNode(completeNode);
                }
                JSONObject completeActionObject = new JSONObject(ca);
                Action.ActionBuilder ab = new Action.ActionBuilder();
                ab.applyJson(context, completeActionObject, replaceData, false);
                completeAction = ab.build(context);
            } catch (JSONException e) {
                Log.w(logTag, "Not a valid complete action");
            }
        }

        // Asynchronous handlers receive the follow-up and decide themselves when to run it; this
        // method does not run it for them.
        if (af instanceof AsyncCompleteAction) {
            result = ((AsyncCompleteAction) af).handleIfSupported(context, action, completeAction);
        } else {
            // For other handlers, isActionVisible is the call that handles the action, and its
            // boolean becomes the result.
            result = af.isActionVisible(context, action);
            // The follow-up runs only after success and never for an ActionMarker handler, so a
            // failed action leaves its follow-up unrun.
            if (completeAction != null && result && !(af instanceof ActionMarker)) {
                completeAction.execute(context);
            }
        }

        return result;
    }

    @Override
    public boolean isActionVisible(Context context, Action action) {
        // A null action or one with no name counts as handled and is neither dispatched nor
        // reported to listeners.
        if (action == null || TextUtils.isEmpty(action.getAction())) {
            return true;
        } else if (!canHandle(context, action.getAction())) {
            Log.w(logTag, "Can not handle action: " + action);
            return false;
        }

        // Listeners are notified before the action runs, so they see it even if the handler then
        // reports failure.
        for (StatisticsActionHandler asl : actionListeners) {
            asl.handle(context, action);
        }

        // The refresh happens before the handler runs, not after it.
        if (context instanceof Refreshable) {
            ((Refreshable) context).refresh2();
        }

        if (handleAction(context, action)) {
            return true;
        }

        // Reached only when the handler itself reports failure, since canHandle above already
        // confirmed a handler is registered.
        Log.w(logTag, "Unhandled action: " + action);
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        // Returns the map's live key set, so it reflects later registrations and lists every name
        // this dispatcher covers.
        return handlersByAction.keySet();
    }

    @Override
    public boolean canHandle(Context context, String actionName) {
        // A null name is rejected outright rather than looked up in the map.
        if (actionName == null) {
            return false;
        }

        ActionFilter af = handlersByAction.get(actionName);
        // Both a registration and the handler's own canHandle must accept the name.
        if (af != null && af.canHandle(context, actionName)) {
            return true;
        }

        return false;
    }

    /**
     * Registers the handler under each name it reports; a name already present is logged and then
     * overwritten, so the last registration wins.
     */
    protected void registerHandler(ActionFilter af) {
        for (String action : af.getActionNames()) {
            if (handlersByAction.containsKey(action)) {
                Log.d(logTag, "Overriding action: " + action);
            }
            handlersByAction.put(action, af);
        }
    }

    /**
     * Adding an equal listener twice has no effect, as the set keeps a single copy.
     */
    protected void addListener(StatisticsActionHandler asl) {
        actionListeners.add(asl);
    }
}
