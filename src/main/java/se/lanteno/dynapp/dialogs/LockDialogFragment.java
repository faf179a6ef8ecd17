/*
 * Asks for a secret and unlocks content when it matches. onCreate reads the arguments and loads an
 * UnlockConfig for the lock parameter, and onCreateDialog then builds the input from that config.
 * Pressing OK calls onClick, which checks the entered text and, on a match, saves it and runs the
 * unlock action with the stored title, content and extras. The fragment lifecycle runs onCreate
 * before onCreateDialog, so the config is ready when the view is built.
 */
package se.lanteno.dynapp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;

import org.json.JSONException;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.UnlockConfig;
import se.lanteno.dynapp.ViewIds;

/**
 * Handles lock password fragment
 */
public class LockDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

    private static final String TAG = LockDialogFragment.class.getSimpleName();

    private String lockParameter;
    private String content;
    private String title;
    private Bundle extra;

    /**
     * Stays null when reading or parsing the configuration fails in onCreate, and onCreateDialog
     * then shows only an error message.
     */
    private UnlockConfig lockConfig;

    /**
     * Set in onCreateDialog and read in onClick; the OK button that leads to onClick is only added
     * once this input exists.
     */
    private EditText input;

    /**
     * The argument keys here must match the ones onCreate reads back.
     */
    public static LockDialogFragment newInstance(String lockParameter,
            String content, String title, Bundle extra) {
        LockDialogFragment frag = new LockDialogFragment();
        Bundle data = new Bundle();
        data.putString("LockParameter", lockParameter);
        data.putString("content", content);
        data.putString("title", title);
        data.putBundle("Extra", extra);
        frag.setArguments(data);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Without a config there is no input field and no OK button, so onClick cannot be reached
        // from this dialog.
        if (lockConfig == null) {
            builder.setMessage("Failed to read lock configuration");
            return builder.create();
        }

        View v = getActivity().getLayoutInflater()
                .inflate(LayoutIds.LOCK_DIALOG, null);
        input = (EditText) v.findViewById(ViewIds.INPUT);
        // The input type flags and hint come from the config, so the keyboard and placeholder
        // follow the lock's settings.
        input.setInputType(lockConfig.getInputFlags());
        input.setHint(lockConfig.getPlaceholder());
        if (lockConfig.isPassword()) {
            input.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
        }


        builder.setMessage(lockConfig.getMessage());
        // The fragment itself is the click listener, so pressing OK calls onClick below.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the soft keyboard before the secret is checked and the dialog closes.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

        String secret = input.getText().toString();

        // A matching secret is saved before the unlock action runs; a wrong one only shows the
        // config's error text, and the AlertDialog still closes on OK.
        if (lockConfig.checkSecret(secret)) {
            lockConfig.saveSecret(secret);
            try {
                // A parse failure in the unlock action is only logged, so the user gets no
                // feedback in that case.
                lockConfig.runUnlockAction(title, content, extra);
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse aciton", ex);
            }

        } else {
            Toast.makeText(getActivity(), lockConfig.getErrorMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();

        lockParameter = data.getString("LockParameter");
        content = data.getString("content");
        title = data.getString("title");
        extra = data.getBundle("Extra");

        // Both failures are logged and leave lockConfig null, which onCreateDialog checks.
        try {
            lockConfig = new UnlockConfig(getActivity(), lockParameter);
        } catch (IOException ex) {
            Log.e(TAG, "Could not read configuration", ex);
        } catch (JSONException ex) {
            Log.e(TAG, "Could not parse configuration", ex);
        }
    }

}
