/*
 * Base listener for a single Dexter permission request. A denial shows the settings dialog for
 * this listener's permission, and a rationale request simply continues without asking the user.
 * Subclasses still have to supply the granted callback.
 */
package se.lanteno.dynapp.permission;

import android.content.Context;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public abstract class PermissionListenerBase implements PermissionListener
{

    private final Context context;
    private final String permission;

    public PermissionListenerBase(Context context, String permission)
    {
        this.context = context;
        this.permission = permission;
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response)
    {
        PermissionDialogs.getInstance().showDialog(context, permission);
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token)
    {
        // Continuing the token shows the system prompt again, with no explanation first.
        token.continuePermissionRequest();
    }

}
