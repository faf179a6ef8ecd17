package forceupgrade.ui.res;

import se.lanteno.dynapp.R;

/**
 * Strings of the force upgrade screen.
 */
public final class ResourceKeys {
    public static final int DETAIL_TEXT = R.string.upgrade_detail_text;
    public static final int MESSAGE_TEXT = R.string.upgrade_message_text;
    public static final int UPGRADE_BUTTON_TEXT = R.string.upgrade_button_text;
}
