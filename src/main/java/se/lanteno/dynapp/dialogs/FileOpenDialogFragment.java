package se.lanteno.dynapp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ResultListener;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.SyncService2;

/**
 * Manages a progress dialog shown while opening a file with an external
 * application.
 */
public class FileOpenDialogFragment extends DialogFragment implements ResultListener {

    private String dataItem;
    private String title;
    /**
     * Set when the user cancels, so a result that arrives later is ignored.
     */
    private boolean cancelled = false;

    public static FileOpenDialogFragment newInstance(String dataItem, String title) {
        Bundle data = new Bundle();
        data.putString("dataItem", dataItem);
        data.putString("title", title);
        FileOpenDialogFragment frag = new FileOpenDialogFragment();
        frag.setArguments(data);
        return frag;
    }

    @Override
    public void onResult(int result, String item) {
        if ( cancelled ) {
            return;
        }
        
        // The activity may be gone by the time the result arrives; then nothing is shown.
        if (getActivity() != null) {
            // When the result is not RESULT_OK and a local copy exists, that copy is opened
            // instead.
            if (result != Activity.RESULT_OK
                    && new ResourceLoader(getActivity()).existsLocally(dataItem)) {
                Action.ActionBuilder ab = new Action.ActionBuilder();
                ab.setAction("opendocument");
                ab.setParameter(dataItem);
                ab.setTitle(title);
                
                ab.execute(getActivity());
                dismiss();
                return;

            } else {
                Toast.makeText(getActivity(),
                        LocalizationManager.getInstance().getString(
                                StringIds.OPEN_FAILED),
                        Toast.LENGTH_LONG).show();
            }
        }

        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        ProgressDialog dlg = new ProgressDialog(getActivity());
        dlg.setTitle(title);
        dlg.setMessage(
                String.format(LocalizationManager.getInstance().getString(
                                StringIds.OPENING), dataItem));
        dlg.setIndeterminate(true);
        
        return dlg;
    }

    /**
     * DialogFragment sets its own cancel listener on the dialog, so a cancel arrives here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Set before the fragment is dismissed so that any later onResult returns early.
        cancelled = true;
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        dataItem = data.getString("dataItem");
        title = data.getString("title");
        // Kept across configuration changes, so onCreate and the sync run once and the service's
        // result reaches the fragment that shows the dialog.
        setRetainInstance(true);
        // The service reports back to this fragment, so onResult can run after a cancel or after
        // the activity is gone.
        getActivity().startService(
                SyncService2.createIntent(getActivity(),
                        dataItem, this));
    }
}
