/*
 * A form row that shows a label and an optional image, both filled through a binding registry
 * built from the field's JSON config. init turns "image" and "label" into binding specs aimed at
 * the "fieldimage" and "label" views, binds them with the form's data, and can then limit the
 * image height. attachToForm applies the label colour and font, and it reads the config stored by
 * init, so init has to come first.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class ImageField extends LinearLayout
	implements FormFieldView
{
	private static final String TAG = ImageField.class.getSimpleName();

	TextView labelView;
	ImageView imageView;
	JSONObject config;

	public ImageField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflates into this layout and attaches the children, so the finds below look inside the
		// inflated content.
		inflater.inflate(LayoutIds.image_field, this, true);

		labelView = findViewById(ViewIds.label);
		imageView = findViewById(ViewIds.image);
	}

	private void applyLabelStyle(ThemeManager themeManager, TextView view)
	{
		view.setTextColor(themeManager.getColor(config.optString("labelColor", "formText")));
		themeManager.applyFont(view, config.optString("labelFont", "formText"));
	}

	@Override
	public void attachToForm(ThemeManager themeManager)
	{
		applyLabelStyle(themeManager, labelView);
	}

	@Override
	public void init(FormListener formListener, final JSONObject config, ContentNode dataContext)
	{
		this.config = config;

		try {
			JSONArray spec = new JSONArray();
			JSONObject imageSpec = config.optJSONObject("image");
			// "image" may be given as an object, used as the binding spec as is. It may instead be
			// a plain string, which is turned into a spec with a source. An empty or missing
			// string gives no image entry.
			if (imageSpec == null) {
				String imag = config.optString("image");
				if (!TextUtils.isEmpty(imag)) {
					imageSpec = new JSONObject();
					imageSpec.put("source", BindingResolver.toSource(imag));
				}
			}

			if (imageSpec != null) {
				// When "image" was an object, this writes the "view" key into that same object
				// inside the config.
				imageSpec.put("view", "fieldimage");
				spec.put(imageSpec);
			}

			// A label entry is always added, even when "label" is empty.
			JSONObject label = new JSONObject();
			String labelImpl = config.optString("label", "");
			label.put("source", BindingResolver.toSource(labelImpl));
			label.put("view", "label");
			spec.put(label);

			BindingRegistry binding = new BindingRegistry(spec);
			// Bound values can draw on the form's current data as well as on the content node
			// passed to bindAll.
			binding.setState(formListener.getData());
			binding.bindAll(getContext(), this, dataContext);
		} catch (JSONException e) {
			// On a JSON error nothing is bound, yet the size limit below still runs.
			Log.e(TAG, "Failed to bind view");
		}

		// Zero means no limit. A non-zero value is in dp and is converted to pixels before use.
		int maxheight = config.optInt("maximageheight", 0);
		if (maxheight != 0) {
			maxheight = UiHelper.dpToPxRounded(getContext(), maxheight);
			imageView.setMaxHeight(maxheight);

			Drawable dr = imageView.getDrawable();
			// Nothing to resize when binding did not set a drawable.
			if (dr == null) {
				return;
			}

			Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
			// Keeps the aspect ratio. For example, a 300×200 bitmap gives a scale of 1.5, so a 150
			// px max height yields ceil(225) = 225 px wide.
			float scale = (float) bitmap.getWidth() / (float) bitmap.getHeight();
			int maxwidth = (int) Math.ceil(maxheight * scale);

			// Replaces the drawable with a copy scaled to exactly the max height, so even a
			// smaller image is scaled up to it.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxwidth, maxheight, true);

			BitmapDrawable bmdr = new BitmapDrawable(getResources(), scaled);
			imageView.setImageDrawable(bmdr);
			imageView.setMaxWidth(maxwidth);
		}
	}

	@Override
	public FieldListener getFieldStateListener()
	{
		return null;
	}

	@Override
	public void setFieldState(FormField field)
	{

	}

	public static class ImageFieldFactory implements FieldType
	{
		@Override
		public View createView(ViewGroup container, LayoutInflater layoutInflater)
		{
			return layoutInflater.inflate(LayoutIds.form_image, container, false);
		}

		@Override
		public FormField createField(
			Context context, JSONObject json, ContentNode dataContext, FormContext formContext)
		{
			// The image row uses a ConstantField as its state and collects no input.
			return new ConstantField(context, json, dataContext);
		}

		@Override
		public Set<String> getSupportedKeys()
		{
			return CollectionUtils.setOf(new String[]{"image"});
		}
	}
}
