/*
 * Provides a form field that adds pictures to an ImageInputField state and lists them. The add
 * button asks for the camera permission through Dexter; granting leads to a prompt offering to
 * pick an existing image or take a picture, while denial first shows a dialog that can open the
 * app's system settings and, if declined, goes on to a pick-only prompt. The state pushes its
 * values back through updateValues, which fills the FormMediaInputList and hides it when empty,
 * and remove and preview actions from the list go back to the state by position. init has to run
 * before attachToForm, since styling reads the stored config.
 */
package se.lanteno.dynapp.view.form;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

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

/**
 * Input field that is used to capture pictures
 *
 */
public class InputImage extends FrameLayout implements FormFieldView,
													   ImageInputField.ImageFieldView,
													   FormMediaInputList.RecordActionListener
{
	// Element references
	private FormMediaInputList mediaList;
	private TextView labelView;
	/**
	 * Shares one oval drawable with backgroundImage, set in attachToForm.
	 */
	private ImageView addButton;
	private ImageView backgroundImage;
	
	// Form state
	private JSONObject config;
	// Used to add images
	private ImageInputField mediaSource;
	/**
	 * Shown only together with a non-empty media list.
	 */
	private View dividerView;
	/**
	 * Result of the last permission check; decides whether showPermissionRationale offers the
	 * camera option.
	 */
	private boolean cameraGranted;
	
	/**
	 * Create a new image capturing field
	 */
	public InputImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	/**
	 * Request permission to access the camera
	 * 
	 * If permission is not granted a dialog will open which lets the user navigate to the applications settings
	 * to grant the permission, if it is granted the user will be prompted to either take a picture or pick an existing one.
	 *
	 * If the user declines to open the settings, the user will only be prompted to pick an existing image.
	 */
	private void requestCameraPermission() {
		// Every tap on the add button runs this check again, so a permission changed in settings
		// is picked up on the next tap.
		Dexter.withContext(getContext())
			  .withPermission(Manifest.permission.CAMERA)
			  .withListener(new PermissionListener() {

				  @Override
				  public void onPermissionRationaleShouldBeShown(PermissionRequest request,
																 PermissionToken token)
				  {
					  // The request goes on without an extra explanation, so the system permission
					  // dialog appears directly.
					  token.continuePermissionRequest();					
				  }

				@Override
				public void onPermissionGranted(PermissionGrantedResponse response) {
					// Granted: the prompt that follows offers both picking and taking a picture.
					cameraGranted = true;
					showPermissionRationale();
				}
				
				@Override
				public void onPermissionDenied(PermissionDeniedResponse response) {
					// Denied: a dialog first offers to open the app settings; only its negative
					// button continues to the prompt.
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(LocalizationManager.getInstance().getString(StringIds.GOTO_SETTINGS_TITLE));
					builder.setMessage(LocalizationManager.getInstance().getString(StringIds.GOTO_SETTINGS_MESSAGE));
					builder.setPositiveButton(LocalizationManager.getInstance().getString(StringIds.GOTO_SETTINGS_YES),
											  new DialogInterface.OnClickListener() {
						
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Opens this app's details page in system settings;
										// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when
										// the context is not an Activity.
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
																   Uri.fromParts("package", getContext().getPackageName(), null));
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getContext().startActivity(intent);
									}
					});
					builder.setNegativeButton(LocalizationManager.getInstance().getString(StringIds.OK),
											  new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining the settings records the camera as unavailable, so the
							// prompt shows only the pick option.
							cameraGranted = false;
							showPermissionRationale();
						}
					});
					builder.show();
				}
		  }).check();
	}
	
	/**
	 * Show a dialog that ask user what operation to perform.
	 * 
	 * Two alternatives are displayed: pick an existing image and take a picture.
	 * 
	 * If permission is denied (cameraGranted false) only the alternative to pick an image will be shown.
	 * 
	 * A toast is shown if no picture could be taken.
	 */
	private void showPermissionRationale() {
		final LocalizationManager localization = LocalizationManager.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(localization.getString(StringIds.CAMERA_PROMPT_TITLE));
		builder.setMessage(localization.getString(StringIds.CAMERA_PROMPT_MESSAGE));
		builder.setPositiveButton(localization.getString(StringIds.CAMERA_PROMPT_IMAGE),
								  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing happens when setFieldState has not been called.
				if(mediaSource != null) {
					mediaSource.pickImage();
				}
			}
		});
		
		// The camera button is added only after the permission was granted.
		if(cameraGranted) {
			builder.setNegativeButton(localization.getString(StringIds.CAMERA_PROMPT_CAMERA), 
									  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The toast appears when there is no state or when takePicture returns false.
					if((mediaSource != null) ? !mediaSource.takePicture() : true) {
						Toast.makeText(getContext(),
									   localization.getString(StringIds.CAMERA_PROMPT_BAD_CAMERA),
									   Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		builder.show();
	}
	
	/**
	 * Initialize the view
	 */
	private void initViews() {
		// With a non-null root this inflate attaches the content to this layout.
		LayoutInflater.from(getContext()).inflate(LayoutIds.imageContent, this);
		backgroundImage = (ImageView) findViewById(ViewIds.backgroundImage);
		addButton = (ImageView) findViewById(ViewIds.addButton);
		labelView = (TextView) findViewById(ViewIds.label);
		dividerView = findViewById(ViewIds.divider);
		mediaList = (FormMediaInputList) findViewById(ViewIds.mediaList);
		addButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestCameraPermission();
			}
		});
	}
	
	@Override
	public void updateValues(JSONArray values) {
		// For null or an empty array the list and divider are GONE; setRecords still receives the
		// same value, null included.
		if(values != null && values.length() > 0) {
			mediaList.setVisibility(View.VISIBLE);
			dividerView.setVisibility(View.VISIBLE);
		} else {
			mediaList.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		}
		
		mediaList.setRecords(values);
	}
	
	@Override
	public void attachToForm(ThemeManager styler) {
		int labelColor = styler.getColor(config.optString("labelColor", "label"));
		labelView.setTextColor(labelColor);
		styler.applyFont(labelView, config.optString("labelFont", "label"));
		
		// Unlike the label keys, these two are read without a fallback theme id.
		int iconColor = styler.getColor(config.optString("iconColor"));
		int borderColor = styler.getColor(config.optString("borderColor"));
		
		// A single drawable filled with the icon colour backs both backgroundImage and addButton.
		ShapeDrawable bg = new ShapeDrawable(new OvalShape());
		bg.getPaint().setColor(iconColor);
		backgroundImage.setBackground(bg);
		addButton.setBackground(bg);
		
		
	    // The same 6 dp radius goes into all eight values, an x and y radius for each of the four
	    // corners.
	    int px = UiHelper.dpToPxRounded(getContext(), 6);			       
	    ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[]{px,px,px,px,px,px,px,px},
	    														   null,
	    														   null));
	    Paint b = shape.getPaint();
	    b.setColor(borderColor);
	    b.setStrokeWidth(UiHelper.dpToPxRounded(getContext(), 2));
	    // STROKE draws only the 2 dp border in the border colour, leaving the inside unfilled.
	    b.setStyle(Paint.Style.STROKE);
	    
	    LayerDrawable rounded = new LayerDrawable(new Drawable[]{shape});
	    // The border layer is inset by one pixel on every side of the view.
	    rounded.setLayerInset(0, 1, 1, 1, 1);
	    setBackground(rounded);
		
		dividerView.setBackgroundColor(iconColor);
		
		// Item labels read the same keys as the field label but fall back to the "itemLabel" theme
		// id.
		String itemLabelColor = config.optString("labelColor", "itemLabel");
		String itemLabelFont = config.optString("labelFont", "itemLabel");
		
		mediaList.setThemeColors(styler, itemLabelColor, itemLabelFont, iconColor);
	}
	
	@Override
	public void onRemove(int position) {
		// Forwards the list position to the state; setFieldState has to have been called.
		mediaSource.removeItemAt(position);
	}
	
	@Override
	public void onPreview(int position) {
		// Previews the image at the list position through the state.
		mediaSource.viewImage(position);
	}
	
	@Override
	public void init(FormListener formListener, JSONObject config, ContentNode content) {
		this.config = config;
		
		// Height in dp, default -1; only positive values are applied, e.g. 120 becomes
		// dpToPxRounded(120) pixels. getLayoutParams is non-null when the view came from
		// createView, which inflates with a parent.
		int givenHeight = config.optInt("height", -1);
		if(givenHeight > 0) {
			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = UiHelper.dpToPxRounded(getContext(), givenHeight);
			setLayoutParams(params);
		}
		
		labelView.setText(FieldBindingRegistry.resolveValue(getContext(),
				  										    config.optString("label", ""),
				  										    content));
		
		config.optBoolean("multiple", false);
		// Makes this view receive remove and preview actions from the list.
		mediaList.setItemSelectedListener(this);
	}
	
	@Override
	public void setError(String message) {
		// Errors show on the label, as this field has no text input.
		labelView.setError(message);
	}
	
	@Override
	public void setFieldState(FormField state) {
		// Any other FormField type throws ClassCastException here.
		this.mediaSource = (ImageInputField) state;
	}
	
	@Override
	public FieldListener getFieldStateListener() {
		return this;
	}
	
	/**
	 * Factory to create new fields and configure them
	 */
	public static class ImageFactory implements FieldType {

		@Override
		public View createView(ViewGroup parent, LayoutInflater inflater) {
			return inflater.inflate(LayoutIds.imageField, parent, false);
		}
		
		@Override
		public FormField createField(Context ctx,
									 JSONObject config,
									 ContentNode content,
									 FormContext context)
		{
			// The image state, unlike the other factories' states, gets both the content and the
			// form context.
			return new ImageInputField(ctx, config, content, context);
		}

		@Override
		public Set<String> getSupportedKeys() {
			return CollectionUtils.setOf(new String[]{"inputimage"});
		}
	}

}
