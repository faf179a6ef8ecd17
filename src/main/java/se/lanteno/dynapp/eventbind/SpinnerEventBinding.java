/*
 * Publishes the spinner's selected item to the event bus as JSON text. Each selected adapter item
 * is cast to a ContentNode, serialised with toJson, and posted with SCENE scope on the topic built
 * from the spinner's tag. start and stop attach and detach the selection listener. start posts
 * nothing itself, and onNothingSelected posts nothing.
 */
package se.lanteno.dynapp.eventbind;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.IdComponent;
import se.lanteno.dynapp.event.Scope;

public class SpinnerEventBinding extends IdComponent implements AdapterView.OnItemSelectedListener {

    private AppCompatSpinner vSpinner;
    private static final String logTag = SpinnerEventBinding.class.getSimpleName();

    public SpinnerEventBinding(AppCompatSpinner aSpinner, int aSceneId) {
        super(aSceneId);
        vSpinner = aSpinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
        // The adapter must hold ContentNode items; any other item type fails this cast.
        ContentNode contentNode = (ContentNode) parent.getAdapter().getItem(position);
        JSONObject jsonObject = null;
        try {
            jsonObject = contentNode.toJson();
        } catch (JSONException e) {
            Log.d(logTag, "Failed to resolve content as json + " + contentNode, e);
            return;
        }
        // The tag is read from the parent passed to the callback, which is the spinner this
        // binding registered on.
        if(parent.getTag() instanceof String) {
            String key = "event:view/" + (String) parent.getTag() + "/value";
            Event event = new Event(Scope.SCENE,
                    key,
                    jsonObject.toString(), true,
                    getSceneId());
            EventBus2.Companion.post(parent.getContext(), event);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    @Override
    public void start() {
        vSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void stop() {
        vSpinner.setOnItemSelectedListener(null);
    }
}
