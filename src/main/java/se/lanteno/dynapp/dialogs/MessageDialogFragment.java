/*
 * Shows a message in an alert dialog with a single OK button and runs an optional Action when the
 * fragment detaches. The message argument is either a JSON object whose title and message fields
 * fill the dialog, or plain text shown as it is.
 */
package se.lanteno.dynapp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;

public class MessageDialogFragment extends DialogFragment {
    private Action callback;

    public static MessageDialogFragment newInstance(String message) {
        Bundle data = new Bundle();

        // A null message leaves the key unset, and onCreateDialog then falls back to an empty
        // string.
        if (message != null) {
            data.putString("message", message);
        }
        
        MessageDialogFragment frag = new MessageDialogFragment();
        frag.setArguments(data);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = "";
        
        if (getArguments().containsKey("message") ) {
            message = getArguments().getString("message");
        }
        
        // Plain text or the empty string throws JSONException and is shown raw by the catch; a
        // JSON object without a message field, such as one holding only a title, gives a dialog
        // with a title and no body.
        try {
            JSONObject mess = new JSONObject(message);
            
            if (mess.has("title")) {
                builder.setTitle(mess.optString("title"));
            }
            
            if (mess.has("message")) {
                builder.setMessage(mess.optString("message"));
            }
        } catch (JSONException e) {
            builder.setMessage(message);
        }
        
        // All dialogs have an OK button
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, 
                            int which) {
                        dialog.dismiss();
                    }
                });
        
        AlertDialog dlg = builder.create();
        // Touches outside do not close the dialog; only OK or the back key do.
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }


    /**
     * Set a callback to be executed when the fragment is detached.
     * 
     * @param callback
     *            action to execute.
     */
    public void setCallback(Action callback) {
        this.callback = callback;
    }

    
    @Override
    public void onDetach() {
        // Runs before super.onDetach while the host context is still reachable; without a context
        // the callback is skipped.
        if (callback != null && getContext() != null) {
            callback.execute(getContext());
        }
        super.onDetach();
    }
}
