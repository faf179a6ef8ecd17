/*
 * Form view for a video field, made of a label, an icon, a record button and a thumbnail list of
 * recorded clips. It does no recording itself. The record button checks camera and microphone
 * permissions, requests any that are missing, and then asks the attached VideoField state to
 * record. Thumbnail taps are forwarded to that state to play or delete a clip. The state reports
 * errors, the selected clip and the clip list back through the VideoFieldListener methods, which
 * this view mirrors. init must run before attachToForm because theming reads the stored spec.
 */
package se.lanteno.dynapp.view.form;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.views.FormMediaInputList;

public class InputVideo extends LinearLayout implements FormFieldView, VideoField.VideoFieldListener, FormMediaInputList.RecordActionListener {

    @SuppressWarnings("unused")
    private static final SimpleDateFormat formatter = new SimpleDateFormat("mm:ss.S", Locale.ENGLISH);

    private TextView label;
    private ImageView icon;
    private ImageView record;
    private View divider;
    private FormMediaInputList thumbs;

    /**
     * Spec handed to init and read again by attachToForm for colour and font keys.
     */
    private JSONObject config;
    /**
     * Recording state; while it is null, record, preview and remove taps do nothing.
     */
    private VideoField state;
    /**
     * Taken from the spec's multiple flag; when false, a new recording must replace the existing
     * clip after confirmation.
     */
    private boolean multiple;

    public InputVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    public FieldListener getFieldStateListener() {
        // The view is its own listener, so the VideoField paired with it reports clip changes,
        // selection and errors straight into this view.
        return this;
    }

    @Override
    public void setFieldState(FormField field) {
        // The cast throws ClassCastException if any other FormField type is passed.
        state = (VideoField) field;
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.I0, this);

        thumbs = findViewById(ViewIds.q4);
        // Thumbnail actions come back through onPreview and onRemove, and the list is told its
        // URIs point to video.
        thumbs.setItemSelectedListener(this);
        thumbs.setUriIsVideo(true);
        record = findViewById(ViewIds.g);
        icon = findViewById(ViewIds.p4);
        label = findViewById(ViewIds.D2);
        divider = findViewById(ViewIds.K2);

        record.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int audioPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
                int cameraPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);

                // Capture starts directly only when both camera and microphone are already
                // granted.
                if (audioPermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED) {
                    startCapture();
                } else {
                    // Only the permissions still denied are requested, so if just the camera is
                    // missing the list holds CAMERA alone.
                    List<String> requests = new ArrayList<>();
                    if (audioPermission == PackageManager.PERMISSION_DENIED) {
                        requests.add(Manifest.permission.RECORD_AUDIO);
                    }
                    if (cameraPermission == PackageManager.PERMISSION_DENIED) {
                        requests.add(Manifest.permission.CAMERA);
                    }

                    Dexter.withContext(getContext())
                            .withPermissions(requests).withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // Capture starts only if every requested permission was granted; any
                            // denial leaves the tap without effect.
                            if (report.areAllPermissionsGranted()) {
                                startCapture();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // No rationale is shown; the system request simply proceeds.
                            token.continuePermissionRequest();
                        }
                    }).check();
                }
            }
        });
    }

    @Override
    public void onPreview(int index) {
        if (this.state != null) {
            // The index comes from the thumbnail list and is passed to the state as is.
            this.state.playClip(index);
        }
    }

    @Override
    public void onRemove(int index) {
        if (this.state != null) {
            this.state.deleteAt(index);
        }
    }

    @Override
    public void init(FormListener listener, JSONObject spec, ContentNode content) {
        this.config = spec;

        String label2 = config.optString("label", "");
        // The label may be a binding, which is resolved against the content node before display.
        label2 = FieldBindingRegistry.resolveValue(getContext(), label2, content);
        label.setText(label2);
        multiple = config.optBoolean("multiple", false);
    }

    @Override
    public void attachToForm(ThemeManager theme) {
        // Colour and font tokens come from the spec and default to the theme's label entries.
        int labelColor = theme.getColor(config.optString("labelColor", "label"));
        label.setTextColor(labelColor);
        String labelFont = config.optString("labelFont", "label");
        theme.applyFont(label, labelFont);

        // These two have no defaults, so a missing key passes an empty token to the theme.
        int iconColor = theme.getColor(config.optString("iconColor"));
        int borderColor = theme.getColor(config.optString("borderColor"));

        // round background in the icon color for the icon and record buttons
        ShapeDrawable roundBack = new ShapeDrawable(new OvalShape());
        Paint paint = roundBack.getPaint();
        paint.setColor(iconColor);

        // One oval drawable instance backs both the icon and the record button.
        icon.setBackground(roundBack);
        record.setBackground(roundBack);

        int radius = UiHelper.dpToPxRounded(getContext(), 6);
        // RoundRectShape takes an x and a y radius for each of the four corners, hence eight
        // values, all 6dp here.
        RoundRectShape fieldBorder = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);
        ShapeDrawable fieldBox = new ShapeDrawable(fieldBorder);
        Paint paint1 = fieldBox.getPaint();
        paint1.setColor(borderColor);
        paint1.setStrokeWidth(UiHelper.dpToPxRounded(getContext(), 2));
        // Stroke style draws only a 2dp outline in the border colour and leaves the inside
        // unpainted.
        paint1.setStyle(Paint.Style.STROKE);

        LayerDrawable layerBox = new LayerDrawable(new Drawable[]{fieldBox});
        // Insets the border by 1px from each edge of the view.
        layerBox.setLayerInset(0, 1, 1, 1, 1);

        this.setBackground(layerBox);

        // divider line
        divider.setBackgroundColor(iconColor);

        // item label
        String itemLabelColor = config.optString("labelColor", "itemLabel");
        String itemLabelFont = config.optString("labelFont", "itemLabel");
        // The thumbnail list receives the item label colour and font tokens plus the icon colour
        // for its own styling.
        thumbs.setThemeColors(theme, itemLabelColor, itemLabelFont, iconColor);
    }

    private void startCapture() {
        if (this.state != null) {
            // When a single-clip field already has a clip, the user must first confirm deleting
            // it, and the dialog then calls back here to record.
            if (this.state.hasCurrentClip() && !multiple) {
                showConfirmDialog(true);
            } else {
                this.state.recordVideo();
            }
        }
    }

    @Override
    public void onError(String uri) {
        // The message is shown as the label's error indicator.
        label.setError(uri);
    }

    @Override
    public void onIndexChanged(int selectedIndex) {
        // Selection is shown only in multiple mode; a single-clip field has no selection to
        // highlight.
        if (multiple) {
            thumbs.setSelectedPosition(selectedIndex);
        }
    }

    @Override
    public void onClipsChanged(JSONArray clips) {
        // A null or empty clip list hides the thumbnails and the divider without replacing the
        // list's earlier records.
        if (clips != null && clips.length() > 0) {
            thumbs.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
            thumbs.setRecords(clips);
        } else {
            thumbs.setVisibility(GONE);
            divider.setVisibility(GONE);
        }
    }

    /**
     * Every call in this class passes true. Confirming deletes the current clip and immediately
     * starts a new recording, while cancel closes the dialog and changes nothing.
     */
    private void showConfirmDialog(final boolean startCaptureAfter) {

        LocalizationManager lm = LocalizationManager.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(lm.getString(StringIds.P));
        builder.setMessage(lm.getString(StringIds.O));
        builder.setPositiveButton(lm.getString(StringIds.h), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                state.deleteCurrent();
                if (startCaptureAfter) {
                    startCapture();
                }
            }
        });
        builder.setNegativeButton(lm.getString(StringIds.g), null);
        builder.show();
    }

    /**
     * Registers this field type under the spec key inputvideo. The view comes from a layout
     * resource and the state is a VideoField built from the same spec.
     */
    public static class InputVideoFieldFactory implements FieldType {

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(LayoutIds.H0, parent, false);
        }

        @Override
        public FormField createField(Context context, JSONObject item, ContentNode content, FormContext formContext) {
            return new VideoField(context, item, content, formContext);
        }

        @Override
        public Set<String> getSupportedKeys() {
            return CollectionUtils.setOf("inputvideo");
        }
    }
}
