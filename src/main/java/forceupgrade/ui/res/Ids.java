package forceupgrade.ui.res;

import se.lanteno.dynapp.R;

/**
 * View ids of the force upgrade screen.
 */
public final class Ids {
    public static final int APP_NAME = R.id.app_name;
    public static final int DETAIL = R.id.detail;
    public static final int EXTRA_TEXT = R.id.extra_text;
    public static final int MESSAGE = R.id.message;
    public static final int PROGRESS = R.id.progress;
    public static final int UPGRADE_BUTTON = R.id.upgrade_button;
}
