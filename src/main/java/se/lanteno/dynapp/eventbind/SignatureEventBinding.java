/*
 * Posts the location of a saved signature image to the event bus, on a topic built from the view's
 * name and scoped to this binding's scene. start registers as the view's signature listener and
 * stop clears it. The Base64 callback is left empty, so only a saved file produces an event, and
 * nothing is posted on start.
 */
package se.lanteno.dynapp.eventbind;

import android.net.Uri;

import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.IdComponent;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.views.SignatureView;

public class SignatureEventBinding extends IdComponent implements SignatureView.SignatureListener {

    private SignatureView signatureView;

    public SignatureEventBinding(int aSceneId, SignatureView aView)
    {
        super(aSceneId);
        signatureView = aView;
    }

    @Override
    public void onSignatureEncoded(String aSignatureBas64) { }

    @Override
    public void onSignatureFileSaved(Uri aUri)
    {
        // Null when the view has no name or the file could not be saved; there is nothing to post.
        if (aUri == null) return;
        // The topic uses the view's name rather than its tag, so no string-tag check applies here.
        // The URI's string form becomes the event value.
        String topic = "event:view/" + signatureView.getName() + "/value";
        Event lE = new Event(Scope.SCENE, topic, aUri.toString(), true, getSceneId());
        EventBus2.Companion.post(signatureView.getContext(), lE);
    }

    @Override
    public void start() {
        signatureView.setSignatureUpdatedListener(this);
    }

    @Override
    public void stop() {
        signatureView.setSignatureUpdatedListener(null);
    }
}
