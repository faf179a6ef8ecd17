/*
 * Builds a signature container whose measurement defers to a SignatureCell, applies the themed
 * settings, and binds signature events for objectId when attached. If the layout names the cell
 * and the context is a FragmentActivity, the signature view gets that name. A stored signature
 * file is then loaded from a per-name ViewModel.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewAttachListener;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.eventbind.SignatureEventBinding;
import se.lanteno.dynapp.views.ImageUriViewModel;
import se.lanteno.dynapp.views.SignatureContainerView;

public class SignatureCellFactory implements ViewFactory {

    private static final String TAG = "i";

    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject layout, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int objectId) {
        SignatureCell cell = new SignatureCell(context, layout);
        SignatureContainerView container =  new SignatureContainerView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                Pair<Integer, Integer> dims = cell.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (null != dims) {
                    super.onMeasure(dims.first, dims.second);
                }
            }
        };

        cell.apply(container, layoutParams, ThemeManager2.getTheme(context));
        new ViewAttachListener(new SignatureEventBinding(objectId, container.getSignatureView())).bindTo(container);
        try {
            // A missing name throws JSONException, which is logged. The container is still
            // returned, only without a name or a restored signature.
            String name = layout.getString("name");
            if (context instanceof FragmentActivity) {
                container.getSignatureView().setName(name);
                // The name is the ViewModel key, so cells with different names keep separate URIs
                // in the activity's store, while two cells with the same name share one. The model
                // outlives configuration changes of the activity.
                ImageUriViewModel imageUriViewModel =
                        new androidx.lifecycle.ViewModelProvider(((FragmentActivity) context))
                                .get(name, ImageUriViewModel.class);
                if (imageUriViewModel.getUri() != null) {
                    // The URI's path is used as a file path.
                    container.getSignatureView().setSignatureFile(imageUriViewModel.getUri().getPath());
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "Drawing view without name", e);
        }
        return container;
    }
}
