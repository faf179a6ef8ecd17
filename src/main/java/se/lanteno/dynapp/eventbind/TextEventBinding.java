/*
 * Publishes an EditText's full text to the event bus on every change. The topic is keyed by the
 * view's string tag or, when no string tag is set, by the fallback tag given at construction.
 * start adds the watcher and posts the current text once, and stop removes the watcher. Each
 * change posts the whole current text, not just the changed range.
 */
package se.lanteno.dynapp.eventbind;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.IdComponent;
import se.lanteno.dynapp.event.Scope;

public class TextEventBinding extends IdComponent implements TextWatcher {

    private String fallbackTag;
    private EditText editText;

    public TextEventBinding(EditText aEditText, int aSceneId, String aFallbackTag) {
        super(aSceneId);
        editText = aEditText;
        fallbackTag = aFallbackTag;
    }

    /**
     * With neither a string tag nor a fallback, the text is dropped. Example: a null tag with
     * fallback "name" gives the topic "event:view/name/value".
     */
    private void publishText(String aText) {
        String tag;
        if(editText.getTag() instanceof String) {
            tag = (String) editText.getTag();
        } else if(fallbackTag != null) {
            tag = fallbackTag;
        } else {
            return;
        }

        String topic = "event:view/" + tag + "/value";
        Event textEvent = new Event(Scope.SCENE, topic, aText, true, getSceneId());
        EventBus2.Companion.post(editText.getContext(), textEvent);
    }

    @Override
    public void afterTextChanged(Editable e) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // onTextChanged is the hook that posts, since it receives the new text in s; the before
        // and after hooks stay empty.
        publishText(s.toString());
    }

    @Override
    public void start() {
        editText.addTextChangedListener(this);
        publishText(editText.getText().toString());
    }

    @Override
    public void stop() {
        editText.removeTextChangedListener(this);
    }
}
