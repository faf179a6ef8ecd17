/*
 * Model of a video field that keeps clips as a JSON array of objects with path, label, size and an
 * optional duration, plus a selected index. recordVideo starts camera capture into a temporary
 * file in the external cache. onResult then adds that file as a clip, selects it and notifies the
 * listener. In single mode a new clip replaces all others, and in multiple mode it is appended.
 * getValue returns the path, or a JSON array of paths when multiple.
 */
package se.lanteno.dynapp.view.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.FormatUtils;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.util.MediaPlayerUtils;
import se.lanteno.dynapp.view.form.result.ActivityResultHelper;

public class VideoField implements FormField, DirtyCheck, Detachable, ActivityResultHelper.ResultCallback {

	public interface VideoFieldListener extends FieldListener {
		void onClipsChanged(JSONArray clips);
        void onError(String error);
		void onIndexChanged(int index);
	}

	private static final String tag = "f0";

	private JSONArray clips;
	private int index;
	private VideoFieldListener listener;

	private boolean required;
	/**
	 * Passed as the capture duration limit in seconds; it is 0 when the key is missing.
	 */
	private int maxLength;
	private int quality;
	private Context context;
	private boolean multiple;

	private static final DateFormat durationFormat = new SimpleDateFormat("mm:ss.S", Locale.ENGLISH);
	private static final SimpleDateFormat labelFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private File captureFile;
	/**
	 * isDirty compares the current value with what state holds. The constructor passes a bound
	 * value to it, and recordVideo and both delete methods the value before changing anything.
	 */
	private ValueSlot state;

	@Override
	public boolean isDirty() {
		return !state.matches(getValueOrNull());
	}

	public VideoField(Context context, JSONObject json, ContentNode dataSource, FormContext formContext) {
		this.context = context;
		this.clips = new JSONArray();

		required = json.optBoolean("required", false);
		maxLength = json.optInt("maxlength", 0);
		// Any quality other than "low", including none, records in high quality.
		quality = "low".equals(json.optString("quality")) ? CamcorderProfile.QUALITY_LOW : CamcorderProfile.QUALITY_HIGH;
		multiple = json.optBoolean("multiple", false);
		state = new ValueSlot();

		// No listener exists yet, so the notify inside setValue does nothing here. The bound value
		// is what isDirty compares against.
		if (json.has("value")) {
			setValue(BindingResolver.resolveTextFromString(context, json.optString("value"), dataSource));
			state.setOnce(getValueOrNull());
		}
	}

	@Override
	public boolean isValid() {
		// Passes when the field is not required, even with no clips; any pass clears the
		// listener's error.
		if (required && (clips == null || clips.length() == 0)) {
			if (listener != null) {
				listener.onError("This field is required");
			}
			return false;
		}
		if (listener != null) {
			listener.onError(null);
		}
		return true;
	}

	/**
	 * Sends the whole array before the index, so a listener sees the new clips before the
	 * selection.
	 */
	private void notifyChanged() {
		if (listener != null) {
			listener.onClipsChanged(clips);
			listener.onIndexChanged(index);
		}
	}

	private void addClip(String path) {
		JSONObject json = new JSONObject();

		try {
			json.put("path", path);
			Uri mediaUrl = Uri.parse(path);
			String filename = mediaUrl.getPath();
			File file = new File(filename);
			json.put("label", labelFormat.format(new Date(file.lastModified())));
			json.put("size", FormatUtils.formatFileSize(file.length()));

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(filename);

				String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (time != null) {
					long timeInMillisec = Long.parseLong(time);
					json.put("duration", durationFormat.format(new Date(timeInMillisec)));
				}
			} catch (RuntimeException e) {
				Log.e(tag, "Could not read video metadata", e);
			} finally {
				retriever.release();
			}

		} catch (JSONException e) {
			Log.e(tag, "Could not save video clip", e);
			return;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

        // Example: with two clips in multiple mode, the new one goes to index 2 and becomes
        // current; otherwise the list becomes just this clip at index 0.
        if (multiple) {
            index = clips.length();
            clips.put(json);
        } else {
            clips = new JSONArray();
            index = 0;
            clips.put(json);
        }
	}

	private void selectIndex(int index) {
		this.index = index;

		if (clips.length() != 0 && clips.optJSONObject(this.index) != null && MediaPlayerUtils.isRingerNormal(context)) {
        	String mediaPath = clips.optJSONObject(this.index).optString("path", null);
        	if (mediaPath != null) {

        	}
		}
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		// 39997: request code of the video capture started in recordVideo()
		if (requestCode == 39997) {
			if (resultCode == Activity.RESULT_OK) {
				addClip(Uri.fromFile(captureFile).toString());

                // addClip has already set index to the new clip, so this selects it.
                selectIndex(index);
				notifyChanged();
			}
		}
	}

	@Override
	public void refresh() {
		notifyChanged();
	}

	@Override
	public Object getValueOrNull() {
		if (clips == null || clips.length() == 0) {
			return null;
		}
		return clips.toString();
	}

	@Override
	public void setListener(FieldListener listener2) {
		listener = (VideoFieldListener)listener2;
	}

	@Override
	public Object getValue() {
	    // Example: clips with paths /a.3gp and /b.3gp give ["/a.3gp","/b.3gp"], and no clips give
	    // [].
	    if (multiple) {
	        StringBuilder sb = new StringBuilder();
            sb.append("[");
	        for (int i = 0; i < clips.length(); i++) {
	            if (i > 0) {
	                sb.append(",");
                }
	            sb.append("\"").append(clips.optJSONObject(i).optString("path")).append("\"");
            }
            sb.append("]");
            return sb.toString();
        } else {
	        // Single mode returns the first clip's path, an empty string if it has none, or null
	        // when there are no clips.
	        JSONObject json = clips.optJSONObject(0);
	        if (json != null) {
	            return json.optString("path", "");
            } else {
	            return null;
            }
        }
	}

	/**
	 * Example: removing the current clip at index 2 selects index 1, and removing it at index 0
	 * keeps index 0.
	 */
	public void deleteCurrent() {
		state.setOnce(getValueOrNull());
		if (clips.length() == 0) {
			return;
		}
		clips = JsonUtils.removeAt(clips, index);
		index = index - 1 < 0 ? 0 : index - 1;

		notifyChanged();
	}

	public void deleteAt(int index) {
		state.setOnce(getValueOrNull());
		if (clips.length() == 0) {
			return;
		}
		clips = JsonUtils.removeAt(clips, index);
		this.index = 0;
		notifyChanged();
	}

	/**
	 * False when the list is empty or the index is past its end.
	 */
	public boolean hasCurrentClip() {
		return clips.optJSONObject(index) != null;
	}

	public void playClip(int index) {
		ActionBuilder action = new ActionBuilder();
		action.setAction("view-video");
		// The index must hold an object; otherwise optJSONObject returns null and this call
		// throws.
		action.setContent(clips.optJSONObject(index).optString("path"));
		action.execute(context);
	}

	@Override
	public void detach() {

	}

	public void recordVideo() {
		// Runs before the check for a camera app, so it happens even when no capture starts.
		state.setOnce(getValueOrNull());

		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (takeVideoIntent.resolveActivity(context.getPackageManager()) != null) {
			try {
				captureFile = File.createTempFile("tmp_video-", ".3gp", context.getExternalCacheDir());
                // The authority is the package name followed by the string resource, and it has to
                // match a FileProvider declared by the app.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + context.getString(StringIds.shared_file_provider_name), captureFile);

                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // The grant flags let the camera app write to and read from the content URI.
                takeVideoIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxLength);
				takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);

				// Requires the context to be a FragmentActivity; the result returns through
				// onResult with the same request code.
				ActivityResultHelper.launchWithMode((FragmentActivity)context, takeVideoIntent, 39997, this, true);
			} catch (IOException e) {
				Log.e(tag, "Could not create file", e);
			}
		}
	}

	@Override
	public void setValue(String newValue) {
		// In multiple mode only text starting with "[" is read. An array of objects becomes the
		// clip list as it is, while an array of strings is treated as paths, each added through
		// addClip, and selection resets to 0. Other text leaves the list unchanged.
		if (multiple) {
			if (newValue.startsWith("[")) {
				try {
					JSONArray json = new JSONArray(newValue);
					if (json.optJSONObject(0) != null) {
						clips = json;
					} else if (json.optString(0, null) != null) {
						clips = new JSONArray();
						for (int i = 0; i < json.length(); i++) {
							addClip(json.optString(i));
						}
						index = 0;
					}
				} catch (JSONException e) {
					Log.e(tag, "Could not read values", e);
				}
			}
		} else {
			// In single mode a non-empty value becomes the only clip, and empty or null text
			// leaves the clips as they are.
			if (!TextUtils.isEmpty(newValue)) {
				addClip(newValue);
			}
		}
		notifyChanged();
	}
}
