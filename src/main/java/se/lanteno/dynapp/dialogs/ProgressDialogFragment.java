/*
 * Builds a wait dialog that the user cannot close: a ProgressDialog with an indeterminate spinner
 * when a message is given, otherwise a plain dialog using the PROGRESS_DIALOG layout. It goes away
 * only when code dismisses it, as ProgressDialogManager does.
 */
package se.lanteno.dynapp.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import se.lanteno.dynapp.LayoutIds;

/**
 * Show a progress dialog while waiting for actions in the background not
 * directly related to the UI.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String message) {
        Bundle data = new Bundle();
        
        // A null message leaves the key unset, so getString returns null and onCreateDialog uses
        // the layout branch.
        if (message != null) {
            data.putString("message", message);
        }
        
        ProgressDialogFragment frag = new ProgressDialogFragment();
        frag.setArguments(data);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) { 
        String message = getArguments().getString("message");
        Dialog dlg;
                
        // isEmpty treats both null and an empty string as no message.
        if (!TextUtils.isEmpty(message)) {
            ProgressDialog pdlg = new ProgressDialog(getActivity());
            dlg = pdlg;            
            pdlg.setMessage(message);
            pdlg.setIndeterminate(true);
            
        } else {
            dlg = new Dialog(getActivity());
            dlg.setContentView(LayoutIds.PROGRESS_DIALOG);
        }

        // Neither cancel calls nor outside touches close the dialog.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        // Consume the back key so the dialog cannot be dismissed with it
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Returning true only for back marks it consumed; every other key keeps its
                // default handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        
        return dlg;
    }
}
