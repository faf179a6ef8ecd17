/*
 * Reads a verified JSON lock configuration and answers questions about it: the expected secret,
 * the prompt texts, the keyboard type and the action to run after unlocking. Entered secrets are
 * compared with the "secret" value. A secret stored under the config's "realm" name in preferences
 * can be checked later with isSavedSecretValid. runUnlockAction builds an Action from the
 * "unlockaction" object and executes it.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockConfig {
    private Context context;
    private final JSONObject config;

    /**
     * Throws IOException when the file cannot be read through the verified read, and JSONException
     * when its content is not a JSON object.
     */
    public UnlockConfig(Context context, String configFile) throws IOException, JSONException {
        this.context = context;

        ResourceLoader loader = new ResourceLoader(context);

        config = new JSONObject(loader.readVerifiedString(configFile));
    }

    /**
     * Without a realm there is no key to read under, so it returns null.
     */
    private String getSavedSecret() {
        String realm = config.optString("realm");
        if (realm != null && realm.length() != 0) {
            SharedPreferences prefs = context.getSharedPreferences("DynappLocks",
                    Context.MODE_PRIVATE);
            return prefs.getString(realm, null);
        }
        return null;
    }

    public boolean checkSecret(String secret) {
        String correctSecret = config.optString("secret");
        // An exact, case-sensitive string comparison.
        return correctSecret != null && correctSecret.equals(secret);
    }

    public String getErrorMessage() {
        // The fallback is built before optString runs, so LocalizationManager must be initialized
        // even when "errormessage" is present.
        return config.optString("errormessage", LocalizationManager.getInstance().getString(
                StringIds.UNLOCK_ERROR_MESSAGE));
    }

    public String getPlaceholder() {
        return config.optString("placeholder", "");
    }

    /**
     * Returns int that can be sent to the setInputType method on editTexts
     */
    public int getInputFlags() {
        // e.g. keyboard "numeric" with inputtype "password" gives TYPE_CLASS_NUMBER |
        // TYPE_TEXT_FLAG_NO_SUGGESTIONS. Any other keyboard value keeps the text class.
        int flags = InputType.TYPE_CLASS_TEXT;

        boolean numeric = "numeric".equals(config.optString("keyboard", null));
        if (numeric) {
            flags = InputType.TYPE_CLASS_NUMBER;
        }

        boolean password = isPassword();
        if (password) {
            flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        return flags;
    }

    public String getMessage() {
        return config.optString("message", "");
    }

    public boolean isUnlockDevice() {
        return "unlockdevice".equals(config.optString("inputtype"));
    }

    public boolean isSavedSecretValid() {
        String correctSecret = config.optString("secret");
        return correctSecret != null && correctSecret.equals(getSavedSecret());
    }

    public boolean isPassword() {
        return "password".equals(config.optString("inputtype", null));
    }

    public boolean runUnlockAction(String title, String content, Bundle extras)
            throws JSONException {
        // getJSONObject throws JSONException when "unlockaction" is missing or is not an object.
        JSONObject jsonObject = config.getJSONObject("unlockaction");

        Action.ActionBuilder builder = new Action.ActionBuilder();
        builder.applyLegacyJson(context, jsonObject, null);
        // Title, content and extras are set after the JSON has been applied to the builder.
        builder.setTitle(title);
        builder.setContent(content);
        builder.setExtras(extras);
        Action action = builder.build(context);

        // Returns the execute result of the built Action.
        return action.execute(context);
    }

    public void saveSecret(String secret) {
        String realm = config.optString("realm");
        // Without a realm the secret is not stored; with one, commit writes it synchronously.
        if (realm != null && realm.length() != 0) {
            SharedPreferences prefs = context.getSharedPreferences("DynappLocks",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(realm, secret);
            editor.commit();
        }
    }
}
