/*
 * Builds a confirm dialog from four strings kept in the fragment's arguments bundle. newInstance
 * packs the message, action, parameter and content, and onCreateDialog reads them back when the
 * dialog is created. Pressing OK turns the action, parameter and content into an Action and
 * executes it against the hosting activity, then dismisses the dialog.
 */
package se.lanteno.dynapp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import se.lanteno.dynapp.Action;

/**
 * Shows a message; OK runs the given action (with its parameter and content), Cancel only closes.
 * Without an action the dialog has just an OK button.
 */
public class ConfirmDialogFragment extends DialogFragment {

    /**
     * The values go into the arguments rather than into fields because the framework recreates a
     * fragment through its no-argument constructor and restores only its arguments. A null action
     * is stored as null, which is what later produces the dialog with only an OK button.
     */
    public static ConfirmDialogFragment newInstance(String message, String action, String parameter, String content) {
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("action", action);
        data.putString("parameter", parameter);
        data.putString("content", content);
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        frag.setArguments(data);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle data = getArguments();
        // These are final so that the anonymous click listeners below can capture them.
        final String action = data.getString("action");
        final String parameter = data.getString("parameter");
        final String content = data.getString("content");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(data.getString("message"));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity() returns null once the fragment is detached from its
                        // activity. In that case the action is skipped, but the dialog is still
                        // dismissed.
                        if (action != null && getActivity() != null) {
                            Action.ActionBuilder ab = new Action.ActionBuilder();
                            ab.setAction(action);
                            ab.setParameter(parameter);
                            ab.setContent(content);
                            ab.execute(getActivity());
                        }
                        // The dialog is dismissed only after execute returns, so the action starts
                        // while the dialog is still showing.
                        dialog.dismiss();
                    }
                });
        // Cancel is added only when there is an action, because with no action both buttons would
        // simply close the dialog.
        if (action != null) {
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        return builder.create();
    }
}
