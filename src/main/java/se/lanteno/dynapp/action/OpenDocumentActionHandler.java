/*
 * Opens a document named by the action's parameter. A parameter without a URI scheme is treated as
 * a local data item. If that item exists locally it is viewed through the app's own content
 * provider, with a MIME type guessed from its extension; otherwise a file-open dialog is shown for
 * it. A parameter with a scheme is offered to viewer apps as a PDF, and when none accepts it the
 * URL is encoded and passed to an online document viewer.
 */
package se.lanteno.dynapp.action;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.dialogs.FileOpenDialogFragment;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.ViewUtils;

public class OpenDocumentActionHandler extends BaseActionHandler {
    private static final String logTag = OpenDocumentActionHandler.class.getSimpleName();

    private static final Set<String> supportedActions = CollectionUtils.setOf("opendocument");

    /**
     * Shows the file-open dialog for a data item that is not stored locally. The dialog needs a
     * FragmentActivity to host it, so any other context only logs and returns false, and
     * handleAction passes that false on.
     */
    private boolean openDocument(Context context, String id, String title) {
        if (!(context instanceof FragmentActivity)) {
            Log.e(logTag, "Non activity context can not open document");
            return false;
        }
        FileOpenDialogFragment openDialog = FileOpenDialogFragment.newInstance(id, title);
        ViewUtils.showDialog((FragmentActivity)context, openDialog);
        return true;
    }

    @Override
    protected boolean handleAction(final Context context, Action action) {
        // An empty or null parameter leaves nothing to open, so the action is reported as not
        // handled.
        if (TextUtils.isEmpty(action.getParameter())) {
            return false;
        }
        Uri uri = Uri.parse(action.getParameter());
        if (TextUtils.isEmpty(uri.getScheme())) {
            //This is not a web url. Assume it points to a local resource instead.
            ResourceLoader loader = new ResourceLoader(context);
            if (!loader.existsLocally(action.getParameter())) {
                return openDocument(context, action.getParameter(), action.getTitle());
            }
            // Local items are served by the app's own provider, whose authority is the package
            // name plus ".DataItemContentProvider"; the parameter is appended as the path.
            Uri actualUri = Uri.parse("content://" + context.getPackageName() + ".DataItemContentProvider/" + action.getParameter());

            String extension = MimeTypeMap.getFileExtensionFromUrl(action.getParameter());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The MIME type is looked up from the extension, e.g. "manual.pdf" gives "pdf" and
            // then "application/pdf". An unknown extension yields null, which the failure message
            // then leaves out.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent.setDataAndType(actualUri, mimeType);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // No app can view this type, so the user gets a localized dialog whose message is
                // filled with the parameter and, when it is known, the MIME type in parentheses.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(LocalizationManager.getInstance().getString(StringIds.openDocumentFailedTitle));
                builder.setMessage(String.format(LocalizationManager.getInstance().getString(StringIds.openDocumentFailedMessage), action.getParameter(), mimeType != null ? "(" + mimeType + ")" : ""));
                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Remote documents are always offered as PDF, whatever the URL points to.
            intent.setDataAndType(uri, "application/pdf");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                String url = action.getParameter();
                try {
                    // The whole URL is encoded so it can travel as a single query value of the
                    // viewer URL, e.g. "a b" becomes "a+b" and "/" becomes "%2F".
                    url = URLEncoder.encode(url, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    //Silently treat as unencoded
                }
                String gdocUrl = "https://docs.google.com/gview?embedded=true&url="+url;
                Intent gdocIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gdocUrl));
                context.startActivity(gdocIntent);
            }
        }
        // Every path that reaches here reports the action as handled, including the one where only
        // the failure dialog was shown.
        return true;
    }


    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }
}
