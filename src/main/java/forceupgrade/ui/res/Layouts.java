package forceupgrade.ui.res;

import se.lanteno.dynapp.R;

/**
 * Layout of the force upgrade screen.
 */
public final class Layouts {
    public static final int FORCE_UPGRADE = R.layout.force_upgrade;
}
