/*
 * Provides a form field that fills a text value from a barcode read by the camera. Tapping the
 * view toggles scanning: it shows the SurfaceView preview and starts the CameraScanner, or, when
 * the surface does not exist yet, leaves the start to the surface callback, which checks the
 * scanning flag. Barcodes reach accept as the scanner's BarcodeFilter; in an editable field the
 * raw value is written into the TextField3 state on the UI thread and scanning stops. init has to
 * run before attachToForm, because attachToForm reads styling keys from the config that init
 * stores. The nested factory pairs this layout with a TextField3 state under the key
 * "inputbarcode".
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.CameraScanner;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.resources.IdRes;
import se.lanteno.dynapp.resources.LayoutRes;
import se.lanteno.dynapp.util.CollectionUtils;

/**
 * A view to read barcodes with the built-in camera.
 * 
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class InputGMSBarCode extends RelativeLayout implements FormFieldView,
															   CameraScanner.BarcodeFilter,
															   TextField3.TextFieldView
{
	private static final String TAG = InputGMSBarCode.class.getSimpleName();

	/**
	 * Field state given by setFieldState; accept writes scanned values into it, so it has to be
	 * set before a scan in an editable field.
	 */
	private TextField3 barcodeState;
	
	/**
	 * True between surfaceCreated and surfaceDestroyed; toggleScanning starts the scanner only
	 * while this is true.
	 */
	private boolean surfaceReady;
	private SurfaceView surfaceView;
	private CameraScanner scanner;
	private JSONObject config;
	/**
	 * The user's request to scan, read by surfaceCreated so that a scan asked for before the
	 * surface existed still starts.
	 */
	private boolean scanning;
	/**
	 * From config "editable" (default true); when false, scanned barcodes are ignored and the
	 * value view is disabled.
	 */
	private boolean editable;
	/**
	 * From config "secret" (default false); switches the value view to a password input type in
	 * init.
	 */
	private boolean secret;
	
	private TextView valueView;

	private TextView labelView;
	
	public InputGMSBarCode(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	/**
	 * Stop the camera feed
	 */
	private void stopScanning() {
		// The flag is cleared so that a later surfaceCreated does not restart the scanner.
		scanning = false;
		scanner.stop();
		surfaceView.setVisibility(View.GONE);
	}
	
	/**
	 * Initialize the view
	 * 
	 * - Inflate the layout and find all sub-views
	 * - Create the camera preview
	 * - Make the label and value views non-clickable if a camera is available
	 * 
	 */
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(LayoutRes.barcodeContent, this, true);
		
		// A click anywhere on this layout toggles scanning.
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleScanning();
			}
		});
				
		surfaceView = (SurfaceView) findViewById(IdRes.surface);
		scanner = new CameraScanner(getContext(), surfaceView);
		
		// The surface callback is registered only when hasFrontCamera returns true; without it
		// surfaceReady stays false and toggleScanning never starts the scanner.
		if(CameraScanner.hasFrontCamera(getContext())) {
			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					Log.d(TAG, "Surface not available");
					surfaceReady = false;
				}
				
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					surfaceReady = true;
					// Starts a deferred scan, e.g. toggleScanning set scanning to true while
					// surfaceReady was still false.
					if(scanning) {
						scanner.start(surfaceView, InputGMSBarCode.this);
					}
				}
				
				@Override
				public void surfaceChanged(SurfaceHolder holder,
										   int format,
										   int width,
										   int height) {
					
				}
			});
		}
		
		labelView = (TextView) findViewById(IdRes.label);
		valueView = (TextView) findViewById(IdRes.value);

		// Under the same camera check the label and value views are made non-clickable, so they do
		// not take clicks for themselves.
		if(CameraScanner.hasFrontCamera(getContext())) {
			labelView.setClickable(false);
			valueView.setClickable(false);
		}
	}
	
	@Override
	public void attachToForm(ThemeManager styler) {
		// Each colour and font key falls back to a theme id, "label" or "value", when missing from
		// the config.
		labelView.setTextColor(styler.getColor(config.optString("labelColor", "label")));
		styler.applyFont(labelView, config.optString("labelFont", "label"));
		valueView.setTextColor(styler.getColor(config.optString("valueColor", "value")));
		styler.applyFont(valueView, config.optString("valueFont", "value"));
		
		// Rounded background with a 5 dp corner radius, converted to whole pixels.
		UiHelper.setViewBackground(this, ViewStyler.createRoundedBackground(getContext(),
																			styler.getColor("inputBackground"),
																			styler.getColor("inputBorder"), 
																			UiHelper.dpToPxRounded(getContext(), 5)));
	}
	
	/**
	 * Toggle scanning (and update the UI)
	 * 
	 * - On: Show the video-feed and start scanning
	 * - Off: Hide the video-feed and stop scanning
	 */
	private void toggleScanning() {
		if(scanning) {
			scanner.stop();
			surfaceView.setVisibility(View.GONE);
			scanning = false;
		} else {
			scanning = true;
			surfaceView.setVisibility(View.VISIBLE);
			// With no surface yet, scanning stays true and the preview visible; surfaceCreated
			// then starts the scanner.
			if(surfaceReady) {
				scanner.start(surfaceView, this);
			}
		}
		
		// The soft keyboard is hidden in both directions of the toggle, using the label's window
		// token.
		InputMethodManager imm = (InputMethodManager) getContext().
																  getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(labelView.getWindowToken(), 0);
	}

	@Override
	public void clear() {
		// Stops and releases the camera and resets the flag, so the next toggle starts a fresh
		// scan.
		scanner.stop();
		scanner.releaseCamera();
		scanning = false;
	}

	@Override
	public boolean accept(final Barcode barcode) {
		// A non-editable field ignores the barcode but still returns true below.
		if(editable) {
			Context ctx = getContext();
			// The value is applied only when the context is an Activity, because runOnUiThread
			// needs one; otherwise the barcode is dropped.
			if(ctx instanceof Activity) {
				final Activity activity = (Activity) ctx;
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						barcodeState.setValue(barcode.rawValue);
						stopScanning();
					}
				});				
			}
		}
		// Returns true in every case, whether or not the barcode was used.
		return true;
	}

	@Override
	public void init(FormListener listener,
					 JSONObject config,
					 ContentNode content)
	{
		this.config = config;
		
		this.editable = config.optBoolean("editable", true);
		
		// A read-only field disables the value view and keeps it from taking focus.
		if(!editable) {
			valueView.setEnabled(false);
			valueView.setFocusable(false);
		}
		
		this.secret = config.optBoolean("secret", false);
		// Label, value and hint are each resolved through FieldBindingRegistry against the
		// content, with "" when the key is missing.
		labelView.setText(FieldBindingRegistry.resolveValue(getContext(),
															config.optString("label", ""),
															content));
		valueView.setText(FieldBindingRegistry.resolveValue(getContext(),
															config.optString("value", ""),
															content));
		valueView.setHint(FieldBindingRegistry.resolveValue(getContext(),
				 											config.optString("hint", ""),
				 											content));
		
		// The password variation is combined with the text class, as InputType requires a class.
		if(secret) {
			valueView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
								   InputType.TYPE_CLASS_TEXT);
		}
	}
	
	@Override
	public void setError(String message) {
		valueView.setError(message);
	}
	
	@Override
	public void setFieldState(FormField state) {
		// Any other FormField type throws ClassCastException here.
		this.barcodeState = (TextField3) state;
	}
	
	@Override
	public void setText(String text) {
		valueView.setText(text);
	}

	@Override
	public FieldListener getFieldStateListener() {
		// The view itself is the listener through which the state calls setText and setError.
		return this;
	}
	
	/**
	 * Factory to create and configure new instances of barcode scanners
	 */
	public static class BarCodeFactory implements FieldType {

		@Override
		public View createView(ViewGroup parent, LayoutInflater inflater) {
			return inflater.inflate(LayoutRes.barcodeField, parent,false);
		}
		
		@Override
		public FormField createField(Context ctx,
									 JSONObject config,
									 ContentNode content,
									 FormContext context)
		{
			// The factory gives each barcode field a plain TextField3 state built from its config.
			return new TextField3(ctx, config);
		}

		@Override
		public Set<String> getSupportedKeys() {
			return CollectionUtils.setOf(new String[]{"inputbarcode"});
		}
	}
}
