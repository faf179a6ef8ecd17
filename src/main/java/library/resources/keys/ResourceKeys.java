package library.resources.keys;

import se.lanteno.dynapp.R;

/**
 * Strings of the upgrade dialogs.
 */
public final class ResourceKeys {
    public static final int BUTTON_OK = R.string.ok;
    public static final int ERROR_MESSAGE = R.string.upgrade_error_message;
    public static final int ERROR_TITLE = R.string.upgrade_error_title;
}
