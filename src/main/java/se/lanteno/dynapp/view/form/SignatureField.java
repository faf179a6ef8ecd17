/*
 * State for a signature form field backed by a SignatureView. The view reports encoded signatures
 * and saved files through SignatureListener. Those updates set the value, and an encoding also
 * stamps the time of change that isDirty compares against a ValueSlot. attachSignatureView must
 * run before isDirty because the slot is created there, and setListener must run before refresh.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.views.SignatureView;

public class SignatureField implements FormField, SignatureView.SignatureListener, DirtyCheck {

    private SignatureFieldListener listener;

    private String key;
    private String value;

    private SignatureView signatureView;
    private boolean readOnly;
    private ValueSlot valueHolder;
    private Date lastChanged;

    public SignatureField(Context context, JSONObject spec, ContentNode content, FormContext formContext) {
        key = spec.optString("key", null);
        readOnly = formContext.isEditable();
    }

    private String randomFileName() {
        Random r = new Random();
        StringBuilder sb = new StringBuilder(8);
        // Builds eight lowercase letters: 97 is 'a', and the scaled float adds an offset from 0 to
        // 25.
        for (int i = 0; i < 8; i++) sb.append((char) (97 + (int) (r.nextFloat() * 26)));
        return sb.toString();
    }

    @Override
    public boolean isDirty() {
        // The fresh slot made in attachSignatureView holds null, so this stays false until
        // onSignatureEncoded stamps lastChanged, and then turns true.
        return !valueHolder.matches(lastChanged);
    }

    public interface SignatureFieldListener extends FieldListener {
        void setValue(String uri);
    }

    @Override
    public void onSignatureEncoded(String encoded) {
        value = encoded;
        lastChanged = new Date();
    }

    @Override
    public void onSignatureFileSaved(Uri uri) {
        if (uri == null) return;
        // Rebuilds a file URI from the path alone, so only the path of the reported URI survives;
        // a null URI leaves the value unchanged.
        value = Uri.fromFile(new File(uri.getPath())).toString();
    }

    @Override
    public void refresh() {
        listener.setValue(value);
    }

    @Override
    public Object getValueOrNull() {
        return value;
    }

    @Override
    public void setListener(FieldListener listener) {
        this.listener = (SignatureFieldListener) listener;
    }

    @Override
    public Object getValue() {
        String retVal = null;
        if (readOnly && signatureView != null) {
            return signatureView.getSignature();
        } else if (signatureView != null) {
            // save to a file named after the key, or a random name
            String name = key != null ? key : randomFileName();
            // The file name is the spec key or, without one, a new random name. A URI is returned
            // only when a file already exists at the view's saved path for that name; otherwise
            // the result is null, as it is with no view attached.
            String path = signatureView.getSavedPath(name);
            File f = new File(path);
            if (f.exists()) {
                retVal = Uri.fromFile(f).toString();
            }
        }
        return retVal;
    }

    public void attachSignatureView(SignatureView v) {
        valueHolder = new ValueSlot();
        signatureView = v;
        signatureView.setName(key);
    }

    public void setValue(String uri) {
        value = uri;
        if (listener != null) {
            listener.setValue(value);
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
