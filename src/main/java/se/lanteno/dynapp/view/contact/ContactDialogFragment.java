/*
 * Shows a dialog that lists contact entries (phone, mobile, email, web, address) taken from a JSON
 * config file, with each value resolved against bound content. Tapping an entry runs the matching
 * action, and an optional button passes the same values to the system's add-contact screen.
 * onCreate loads the config from the file named by the "parameter" argument, then loads content.
 * onCreateDialog shows an error dialog if either load failed, otherwise a titled list. The items
 * list built in onCreateDialog feeds the adapter and is indexed by onClick, so rows and click
 * positions line up. The nested factory packs an Action's parameter, its selection or content, and
 * its title into the fragment arguments.
 */
package se.lanteno.dynapp.view.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory;
import se.lanteno.dynapp.ResourceIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;

public class ContactDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG = ContactDialogFragment.class.getSimpleName();

    private ResourceLoader loader;

    private ContentNode content;
    private JSONObject config;
    private List<ContactItem> items;

    /**
     * Resolves the config value under key against content and adds a row only when the result is
     * non-empty, so keys that are absent or resolve to empty text produce no row.
     */
    private void addItem(List<ContactItem> items, String key, ContactItem.ItemType type) {
        String contact = config.optString(key, null);
        contact = BindingResolver.resolveTextFromString(getActivity(), contact, content);
        if (!TextUtils.isEmpty(contact)) {
            items.add(new ContactItem(contact, type));
        }
    }

    /**
     * Returns true only when an extra was actually put, so callers add primary and type flags only
     * alongside a real value.
     */
    private boolean putOptionalExtra(Intent intent, String configName, String intentName){
        String resolvedValue = config.optString(configName, null);
        resolvedValue = BindingResolver.resolveTextFromString(getActivity(), resolvedValue, content);
        if (!TextUtils.isEmpty(resolvedValue)) {
            intent.putExtra(intentName, resolvedValue);
            return true;
        }
        return false;
    }

    /**
     * Created on first use and then reused for every later read.
     */
    private ResourceLoader getLoader() {
        if (loader == null) {
            loader = new ResourceLoader(getActivity());
        }
        return loader;
    }

    /**
     * A missing "parameter" argument, an unreadable file or invalid JSON all leave config null,
     * which onCreate and onCreateDialog treat as failure; errors are only logged.
     */
    private void loadConfig(Bundle arguments) {
        String filename = arguments.getString("parameter");
        if (filename == null) {
            return;
        }
        try {
            config = new JSONObject(getLoader().readVerifiedString(filename));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse config.", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to load config", e);
        }
    }

    /**
     * Runs only after config loaded, which required loadConfig to call getLoader, so the loader
     * field is already set here. A "content" file named in the config takes precedence over the
     * JSON string passed in the arguments. Any failure leaves content null.
     */
    private void loadContent(Bundle arguments) {
        String contentName = config.optString("content", null);
        if (contentName != null) {
            try {
                content = new JsonNode(loader.readVerifiedString(contentName));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse content", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load content", e);
            }
        } else {
            String jsonStringContent = arguments.getString("content");
            if (!TextUtils.isEmpty(jsonStringContent)) {
                try {
                    content = new JsonNode(jsonStringContent);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse passed content ", e);
                }
            }
        }
    }

    /**
     * The fixed order phone, mobile, email, web, address becomes the row order, which onClick
     * relies on when mapping a position to an item.
     */
    private List<ContactItem> buildItems() {
        List<ContactItem> resultItems = new ArrayList<>();

        addItem(resultItems, "phone", ContactItem.ItemType.PHONE);
        addItem(resultItems, "mobile", ContactItem.ItemType.MOBILE);
        addItem(resultItems, "email", ContactItem.ItemType.EMAIL);
        addItem(resultItems, "web", ContactItem.ItemType.WEB);
        addItem(resultItems, "address", ContactItem.ItemType.ADDRESS);

        return resultItems;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The config failure is checked before the content failure, so a missing config always
        // shows the configuration message.
        if (config == null) {
            builder.setTitle("Error");
            builder.setMessage("Failed to load configuration");
            return builder.create();
        } else if (content == null) {
            builder.setTitle("Error");
            builder.setMessage("Failed to load content");
            return builder.create();
        }

        // Set dialog title
        String title = config.optString("title");
        title = BindingResolver.resolveTextFromString(getActivity(), title, content);
        // optString returns "" for a missing "title", so an empty resolved title falls back to the
        // title passed in the arguments, when there is one.
        if (TextUtils.isEmpty(title) && getArguments().containsKey("title")) {
            title = getArguments().getString("title");
        }
        builder.setTitle(title);

        items = buildItems();
        ContactAdapter adapter = new ContactAdapter(getActivity(), items);
        // The fragment itself is the row listener; the which value it receives is a row position
        // in items.
        builder.setAdapter(adapter, this);

        // The add-contact button is shown unless the config sets "displayaddcontact" to false.
        if(config.optBoolean("displayaddcontact", true)){
            builder.setPositiveButton(getActivity().getString(StringIds.addContact), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Example: a config with "phone" and "mobile" gives a primary work phone plus
                    // a secondary mobile phone; keys that resolve to empty are left out of the
                    // intent.
                    Intent saveContact = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);

                    ContactDialogFragment.this.putOptionalExtra(saveContact, "name", ContactsContract.Intents.Insert.NAME);
                    if(ContactDialogFragment.this.putOptionalExtra(saveContact, "email", ContactsContract.Intents.Insert.EMAIL)){
                        saveContact.putExtra(ContactsContract.Intents.Insert.EMAIL_ISPRIMARY, true);
                    }
                    if (ContactDialogFragment.this.putOptionalExtra(saveContact, "phone", ContactsContract.Intents.Insert.PHONE)){
                        saveContact.putExtra(ContactsContract.Intents.Insert.PHONE_ISPRIMARY, true);
                        saveContact.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                    }

                    ContactDialogFragment.this.putOptionalExtra(saveContact, "jobtitle", ContactsContract.Intents.Insert.JOB_TITLE);
                    if(ContactDialogFragment.this.putOptionalExtra(saveContact, "mobile", ContactsContract.Intents.Insert.SECONDARY_PHONE)){
                        saveContact.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    }

                    if (ContactDialogFragment.this.putOptionalExtra(saveContact, "address", ContactsContract.Intents.Insert.POSTAL)){
                        saveContact.putExtra(ContactsContract.Intents.Insert.POSTAL_ISPRIMARY, true);
                        saveContact.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
                    }
                    ContactDialogFragment.this.putOptionalExtra(saveContact, "company", ContactsContract.Intents.Insert.COMPANY);

                    getActivity().startActivity(saveContact);
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the adapter position, and the adapter was built from this same list.
        ContactItem item = items.get(which);

        Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
        // The item's type picks the action name (for example "phone" for both PHONE and MOBILE),
        // and the raw value becomes its parameter.
        actionBuilder.setAction(item.getAction());
        actionBuilder.setParameter(item.getValue());
        actionBuilder.execute(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, ResourceIds.ID);

        Bundle arguments = getArguments();

        loadConfig(arguments);
        // Without a config there is nothing to resolve content against; onCreateDialog will show
        // the configuration error.
        if (config == null) {
            return;
        }
        loadContent(arguments);
    }

    public static class ContactDialogFactory implements FragmentFactory {

        @Override
        public DialogFragment createFragment(Action action) {
            ContactDialogFragment fragment = new ContactDialogFragment();

            Bundle args = new Bundle();
            args.putString("parameter", action.getParameter());
            String content = action.getSelection();
            // A non-empty selection takes precedence over the action's full content.
            args.putString("content", TextUtils.isEmpty(content) ? action.getContent() : content);
            args.putString("title", action.getTitle());
            fragment.setArguments(args);

            return fragment;
        }
    }
}
