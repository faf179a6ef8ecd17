/*
 * Asks the user for a username, password and domain for one realm and hands them to a
 * CredentialProvider. The dialog fills in what the provider already knows for the realm and locks
 * the username field when one is stored. Both the positive button and the Done key on the domain
 * field store the values and dismiss the dialog, while cancelling sends an all-null store call
 * instead. The provider lives only in the fragment instance, not in its arguments, so the instance
 * is retained, and a recreated dialog without a provider closes itself.
 */
package se.lanteno.dynapp.view.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.ViewIds;

public class CredentialsDialog extends DialogFragment implements EditText.OnEditorActionListener {

    private CredentialProvider provider;
    private TextView usernameLabel;
    private TextView passwordLabel;
    private TextView domainLabel;
    private EditText usernameField;
    private EditText passwordField;
    private EditText domainField;
    private ImageView toggleButton;
    private String realm;

    /**
     * Empty fields give empty strings, not null. The keyboard is hidden through the domain field's
     * window token before the dialog is dismissed.
     */
    private void submitCredentials() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String domain = domainField.getText().toString();

        provider.store(username, password, domain, realm);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(domainField.getWindowToken(), 0);
        dismiss();
    }


    /**
     * The provider is kept as a field, not in the arguments bundle. A null realm is left out of
     * the bundle and reads back as null.
     */
    public static CredentialsDialog newInstance(CredentialProvider provider, String realm) {
        CredentialsDialog credentialsDialog = new CredentialsDialog();
        credentialsDialog.setProvider(provider);
        Bundle args = new Bundle();
        if (realm != null) {
            args.putString("realm", realm);
        }
        credentialsDialog.setArguments(args);
        return credentialsDialog;

    }

    private void setProvider(CredentialProvider provider) {
        this.provider = provider;
    }

    /**
     * The label texts come from LocalizationManager when the dialog is built, not from the layout.
     */
    private void bindLabels() {

        usernameLabel.setText(LocalizationManager.getInstance().getString(StringIds.username));
        passwordLabel.setText(LocalizationManager.getInstance().getString(StringIds.password));
        domainLabel.setText(LocalizationManager.getInstance().getString(StringIds.domain));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
        builder2.setTitle(LocalizationManager.getInstance().getString(StringIds.login_title));
        builder2.setPositiveButton(LocalizationManager.getInstance().getString(StringIds.login_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitCredentials();
            }
        });
        builder2.setNegativeButton(LocalizationManager.getInstance().getString(StringIds.login_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the dialog leads to onCancel, which sends the all-null store call.
                getDialog().cancel();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View login = inflater.inflate(LayoutIds.credentials_dialog, null);
        usernameLabel = login.findViewById(ViewIds.username_label);
        passwordLabel = login.findViewById(ViewIds.password_label);
        domainLabel = login.findViewById(ViewIds.domain_label);
        usernameField = login.findViewById(ViewIds.username_field);
        passwordField = login.findViewById(ViewIds.password_field);
        domainField = login.findViewById(ViewIds.domain_field);
        // Done on the last field submits like the positive button.
        domainField.setOnEditorActionListener(this);
        toggleButton = login.findViewById(ViewIds.username_lock);
        bindLabels();
        // Read after the views are found and before the provider is asked, because both lookups
        // below need it.
        realm = getArguments().getString("realm");


        // A stored username is shown and locked, and the lock button can unlock it for editing.
        // The password is filled either way; CredentialStore gives an empty text when nothing is
        // stored.
        if (!TextUtils.isEmpty(provider.getUsername(realm))) {
            usernameField.setText(provider.getUsername(realm));
            usernameField.setEnabled(false);
            toggleButton.setImageResource(DrawableIds.ic_locked);
        }
        passwordField.setText(provider.getPassword(realm));

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between editable and locked and keeps the icon in step with the field's
                // state.
                if (usernameField.isEnabled()) {
                    usernameField.setEnabled(false);
                    toggleButton.setImageResource(DrawableIds.ic_locked);
                } else {
                    usernameField.setEnabled(true);
                    toggleButton.setImageResource(DrawableIds.ic_unlocked);
                }

            }
        });

        builder2.setView(login);
        AlertDialog dialog = builder2.create();
        // Asks for the keyboard to show as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With CredentialStore as the provider this stores nothing, because a null realm hint
        // returns at once.
        provider.store(null, null, null, null);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(domainField.getWindowToken(), 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the provider field, across configuration changes.
        setRetainInstance(true);
        // Restored after the process was gone, the dialog has no provider and nothing waits for
        // the credentials, so it closes without showing.
        if (provider == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 6 is EditorInfo.IME_ACTION_DONE. Other actions return false, so their default handling
        // goes on.
        if (6 == actionId) {
            submitCredentials();
            return true;
        }
        return false;
    }
}
