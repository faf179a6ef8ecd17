/*
 * Image attachment field that collects pictures from the camera or a picker, saves them as JPEG
 * temp files in the external cache, and keeps them as a JSON array of objects with "path", "label"
 * and "size". pickImage and takePicture launch an activity through ActivityResultHelper; onResult
 * hands the returned URI or clip data to AsyncTasks that load and downscale in the background and
 * then update values and the view on the main thread. The initial value is resolved from the
 * config asynchronously and decoded from a JSON path array, a single path or base64 data.
 * valueTracker is handed the current value before each change, and isDirty asks whether the value
 * still matches it.
 */
package se.lanteno.dynapp.view.form;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.FormatUtils;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.view.image.ImageFiles;
import se.lanteno.dynapp.view.form.result.ActivityResultHelper;

public class ImageInputField implements FormField, ActivityResultHelper.ResultCallback, DirtyCheck {

    private static final String TAG = "y";

    /**
     * Upper bound in pixels for either side, applied after any "maxsize" scaling.
     */
    private static final int MAX_DIM = 2000;

    /**
     * Request codes tell onResult which launch it is answering.
     */
    private static final int SELECT_PHOTO_IMAGE = 5232;
    private static final int CAPTURE_IMAGE = 5233;
    private static final int SELECT_MULTIPLE_PHOTOS = 5234;

    /**
     * SimpleDateFormat is not thread-safe and describeFile runs on background threads, hence the
     * synchronized block around its use.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Temp file the camera app writes into, held between takePicture and the CAPTURE_IMAGE result.
     */
    private File cameraFile;
    private int jpegQuality;
    private boolean multiple;
    /**
     * Taken from the form context's editability; together with single mode it makes getValue
     * return base64 JPEG data instead of a path.
     */
    private boolean base64Mode;
    /**
     * -1 (the default) means no limit beyond MAX_DIM.
     */
    private int maxSize;

    private ImageFieldView view;
    private boolean required;

    /**
     * null means no images; each entry is an object produced by describeFile.
     */
    private JSONArray values;

    private Context context;

    private String error;

    private ValueSlot valueTracker;

    public ImageInputField(Context context, JSONObject config, ContentNode contentNode, FormContext formContext) {
        this.context = context;
        this.valueTracker = new ValueSlot();
        this.required = config.optBoolean("required", false);

        // "low" maps to 45, "medium" to 67, missing or "high" to 90, and a number from 0 to 100 is
        // used as is; for example "80" gives 80 while "150" or "abc" fall back to 90.
        String quality = config.optString("quality", "");
        if(quality.equals("low"))
            this.jpegQuality = 45;
        else if(quality.equals("medium"))
            this.jpegQuality = 67;
        else if(TextUtils.isEmpty(quality) || quality.equals("high"))
            this.jpegQuality = 90;
        else {
            try {
                int jpegQuality = Integer.parseInt(quality);
                if(jpegQuality >= 0 && jpegQuality <= 100)
                    this.jpegQuality = jpegQuality;
                else
                    this.jpegQuality = 90;
            } catch(NumberFormatException nfe) {
                this.jpegQuality = 90;
            }
        }

        this.maxSize = config.optInt("maxsize", -1);
        this.multiple = config.optBoolean("multiple", false);
        this.base64Mode = formContext.isEditable();


        // The bound value is resolved off the main thread and applied later through setValue, so
        // values is still null right after construction.
        new ResolveValueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config, contentNode);
    }

    private static Bitmap scaleDown(Bitmap realImage) {
        // Each factor is a side length over 2000. If both sides are under 2000 the bitmap is
        // returned unchanged; otherwise the side with the larger factor becomes 2000 and the other
        // is divided by that factor, so 1500 wide by 3000 high (factors 0.75 and 1.5) becomes 750
        // by 2000.
        double heightFactor = realImage.getHeight() / (double) MAX_DIM;
        double widthFactor = realImage.getWidth() / (double) MAX_DIM;
        if (heightFactor < 1 && widthFactor < 1) {
            return realImage;
        }
        int newHeight, newWidth;
        if (heightFactor > widthFactor) {
            newHeight = MAX_DIM;
            newWidth = (int) (realImage.getWidth() / heightFactor);

        } else {
            newHeight = (int) (realImage.getHeight() / widthFactor);
            newWidth = MAX_DIM;
        }
        return Bitmap.createScaledBitmap(realImage, newWidth, newHeight, false);
    }

    private void showError(String error) {
        this.error = error;
        if(this.view != null)
            this.view.setError(error);
    }

    private void startIntent(Intent intent, int requestCode) {
        // Results are routed back through a FragmentActivity; with any other context nothing is
        // launched and onResult is never called.
        if(context instanceof FragmentActivity) {
            FragmentActivity act = (FragmentActivity) context;
            ActivityResultHelper.launch(act, intent, requestCode, this);
        } else {
            Log.e(TAG, "Could not start activity");
        }
    }

    private boolean isExistingFile(String path) {
        if(path == null)
            return false;

        // Uri.getPath yields the file part of a "file:" URI and leaves a plain absolute path as it
        // is, so both forms can be checked.
        Uri uri = Uri.parse(path);
        File file = new File(uri.getPath());
        return file.exists();
    }

    private String encodeImage(Uri imageUri) {
        if(imageUri == null)
            return null;

        // The image is decoded, recompressed as JPEG at jpegQuality and base64-encoded without
        // line breaks; a missing or undecodable image gives null.
        try(InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if(bitmap == null)
                return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
            // The bitmap is released right after compressing because only the encoded bytes are
            // needed.
            bitmap.recycle();

            byte[] buffer = baos.toByteArray();
            return Base64.encodeToString(buffer, Base64.NO_WRAP);
        } catch(FileNotFoundException x) {
            Log.e(TAG, "File not found for inputimage");
            return null;
        } catch(IOException x) {
            Log.e(TAG, "Could not read inputimage", x);
            return null;
        }
    }

    private Uri saveBitmap(Bitmap bitmap) {
        try {
            File tmpFile = createTempFile();
            Uri uri = Uri.fromFile(tmpFile);
            // The temp copy is written at quality 100; jpegQuality is applied only when getValue
            // encodes to base64.
            ImageFiles.saveBitmap(bitmap, 100, uri);
            return uri;
        } catch(IOException x) {
            Log.e(TAG, "Could not create file", x);
            return null;
        }
    }

    private JSONObject describeFile(Uri uri) {
        JSONObject json = new JSONObject();

        try {
            // The label is the file's last-modified time and the size a formatted byte count; a
            // JSONException leaves whichever keys were already set.
            json.put("path", uri.toString());

            File file = new File(uri.getPath());

            synchronized(DATE_FORMAT) {
                json.put("label", DATE_FORMAT.format(new Date(file.lastModified())));
            }
            json.put("size", FormatUtils.formatFileSize(file.length()));
        } catch(JSONException x) {
            Log.e(TAG, "", x);
        }

        return json;
    }

    private File createTempFile() throws IOException {
        File directory = getCacheDirectory();
        return File.createTempFile("temp", ".jpg", directory);
    }

    /**
     * Scaling happens in two steps. First the longer side is fitted to maxsize, then scaleDown
     * caps it at MAX_DIM. For example, maxsize 1000 turns 4000x3000 into 1000x750. Returns null
     * when the image cannot be loaded.
     */
    private Bitmap loadBitmap(Uri uri) {
        Bitmap bitmap = ImageFiles.loadRotatedBitmap(context, uri);
        if (bitmap == null) {
            Log.e(TAG, "Failed to load image");
            return null;
        }

        if(maxSize > 0 && maxSize < Math.max(bitmap.getHeight(), bitmap.getWidth())) {
            double factor = maxSize / (double) Math.max(bitmap.getHeight(), bitmap.getWidth());

            int imageWidth = (int)(bitmap.getWidth() * factor);
            int imageHeight = (int)(bitmap.getHeight() * factor);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    imageWidth, imageHeight, true);

            bitmap.recycle();
            bitmap = scaledBitmap;
        }

        return scaleDown(bitmap);
    }

    private File getCacheDirectory() {
        // When this returns null, File.createTempFile falls back to the system temporary
        // directory.
        return context.getExternalCacheDir();
    }

    public interface ImageFieldView extends FieldListener {
        void setError(String error);

        void updateValues(JSONArray values);
    }

    /**
     * Index -1 clears all images; any other index removes that one entry. The tracker sees the
     * value before the change.
     */
    public void removeItem(int index) {
        valueTracker.setOnce(getValueOrNull());

        if(index == -1)
            this.values = null;
        else
            this.values = JsonUtils.removeAt(values, index);

        if(this.view != null)
            this.view.updateValues(this.values);
    }

    public void viewImage(int index) {
        Action.ActionBuilder builder = new Action.ActionBuilder();
        builder.setAction("view-image");
        // Opens the stored path of the entry at this index through a "view-image" action.
        builder.setContent(values.optJSONObject(index).optString("path"));
        builder.execute(context);
    }

    @Override
    public boolean isDirty() {
        // Compares the path-array string, so base64 encoding is never triggered by a dirty check.
        return !valueTracker.matches(getValueOrNull());
    }

    @Override
    public boolean isValid() {
        // A required field fails when values is null or empty; success also clears any earlier
        // error.
        if(required && (this.values == null || this.values.length() == 0)) {
            showError("This field is required");
            return false;
        } else {
            showError(null);
        }

        return true;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Runs before any result is checked, so a cancelled pick still hands the current value to
        // the tracker but changes nothing else.
        valueTracker.setOnce(getValueOrNull());

        if(SELECT_PHOTO_IMAGE == requestCode) {
            if(resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                new LoadImageTask().execute(uri);
            }
        } else if(SELECT_MULTIPLE_PHOTOS == requestCode) {
            if(resultCode == Activity.RESULT_OK) {
                // With EXTRA_ALLOW_MULTIPLE a picker may return either clip data or a single data
                // URI, so both are handled.
                ClipData clipData = data.getClipData();
                if(clipData != null) {
                    new LoadClipDataTask().execute(clipData);
                } else {
                    Uri uri = data.getData(); // single image picked
                    new LoadImageTask().execute(uri);
                }
            }
        } else if(CAPTURE_IMAGE == requestCode) {
            if(resultCode == Activity.RESULT_OK) {
                // Wait until the captured file has data before loading it
                Uri imageUri = Uri.fromFile(cameraFile);
                // The camera app may not have finished writing the file yet, so loading waits for
                // it to have content; cameraFile is cleared because the URI already holds its
                // path.
                new WaitForFileTask().execute(imageUri);
                this.cameraFile = null;
            }
        }
    }

    @Override
    public void refresh() {
        // Expects setListener to have been called before refresh.
        view.setError(error);
        view.updateValues(values);
    }

    @Override
    public Object getValueOrNull() {
        // Unlike getValue this always produces the JSON string of paths, whatever the mode, and
        // entries that are not objects are skipped.
        if(values == null)
            return null;

        JSONArray strippedArray = new JSONArray();
        for(int i = 0; i < values.length(); ++i) {
            JSONObject json = values.optJSONObject(i);
            if(json != null)
                strippedArray.put(json.optString("path", ""));
        }
        return strippedArray.toString();
    }

    @Override
    public void setListener(FieldListener fieldListener) {
        this.view = (ImageFieldView) fieldListener;
    }

    @Override
    public Object getValue() {
        // Need to map the list (item/path) to simply (path only)

        if(this.values == null) {
            return null;
        } else if(base64Mode && !multiple) {
            // Reads the first image from storage and encodes it on the caller's thread.
            JSONObject json = this.values.optJSONObject(0);
            if(json == null)
                return null;

            Uri fileUri = Uri.parse(json.optString("path"));
            return encodeImage(fileUri);
        } else if(!multiple) {
            JSONObject json = this.values.optJSONObject(0);
            if(json == null)
                return null;
            else
                return json.optString("path", null);
        } else {
            JSONArray strippedArray = new JSONArray();
            for(int i = 0; i < values.length(); ++i) {
                JSONObject json = values.optJSONObject(i);
                if(json != null)
                    strippedArray.put(json.optString("path", ""));
            }
            return strippedArray.toString();
        }
    }

    @Override
    public void setValue(String value) {
        // Empty or null text clears all images; anything else is decoded off the main thread.
        if(TextUtils.isEmpty(value))
            removeItem(-1);
        else
            new DecodeValueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, value);
    }

    public JSONArray getValues() {
        return this.values;
    }

    public boolean takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Cleared first so a failed file creation does not leave an older file in place.
            this.cameraFile = null;
            try {
                cameraFile = createTempFile();
                if(cameraFile == null)
                    return false;
            } catch(IOException iox) {
                Log.w(TAG, "Could not create file", iox);
                return false;
            }

            // The authority is the package name plus a suffix from a string resource, and it must
            // match a FileProvider declared in the manifest.
            Uri photoURI = FileProvider.getUriForFile(context,
                    context.getPackageName() + context.getString(StringIds.file_provider_authority),
                    cameraFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // The grant flags let the camera app write to the provider URI.
            takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startIntent(takePictureIntent, CAPTURE_IMAGE);
            return true;
        } else {
            return false;
        }
    }


    public boolean pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        // Multiple selection uses GET_CONTENT with EXTRA_ALLOW_MULTIPLE; single selection uses
        // ACTION_PICK.
        if(multiple) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            intent.setAction(Intent.ACTION_PICK);
        }

        if(intent.resolveActivity(context.getPackageManager()) != null) {
            startIntent(intent, multiple ? SELECT_MULTIPLE_PHOTOS : SELECT_PHOTO_IMAGE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike removeItem, it does not hand the current value to valueTracker and has no -1 case.
     */
    public void removeItemAt(int index) {
        JSONArray newValues = JsonUtils.removeAt(this.values, index);

        this.values = newValues;
        if(this.view != null)
            this.view.updateValues(newValues);
    }





    private class LoadImageTask extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            // Loading and scaling run in the background; saving in onPostExecute runs on the main
            // thread.
            Uri imageUri = uris[0];
            return loadBitmap(imageUri);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(bitmap == null)
                return;
            Uri uri = saveBitmap(bitmap);

            // In single mode each new image replaces the previous one; in multiple mode it is
            // appended.
            if(!multiple || values == null) {
                values = new JSONArray();
            }

            if(uri != null)
                values.put(describeFile(uri));
            if(view != null)
                view.updateValues(values);
        }
    }

    private class LoadClipDataTask extends AsyncTask<ClipData, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(ClipData... clipDatas) {
            // Each item is loaded, scaled and saved here in the background; items that fail to
            // load or save are left out.
            ClipData clipData = clipDatas[0];
            if(clipData == null) {
                return new JSONArray();
            }

            JSONArray newArray = new JSONArray();
            for(int i = 0; i < clipData.getItemCount(); ++i) {
                ClipData.Item item = clipData.getItemAt(i);
                Bitmap bitmap = loadBitmap(item.getUri());
                if(bitmap != null) {
                    Uri uri = saveBitmap(bitmap);
                    if(uri != null)
                        newArray.put(describeFile(uri));
                }
            }

            return newArray;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            // apend to current values
            if(values == null) {
                // A null list adopts the new array; otherwise the new entries are appended, and
                // the view is told only when at least one image was added.
                values = jsonArray;
            } else {
                for(int i = 0; i < jsonArray.length(); ++i)
                    values.put(jsonArray.optJSONObject(i));
            }

            if(jsonArray.length() > 0 && view != null)
                view.updateValues(getValues());
        }
    }

    private class WaitForFileTask extends AsyncTask<Uri, Void, Uri> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Uri doInBackground(Uri... uris) {
            File file = new File(uris[0].getPath());

            // Polls up to 100 times at 100 ms, about ten seconds at most, and passes the URI on
            // whether or not the file ever gained data.
            for(int i = 0; i < 100; ++i) {
                if(file.length() > 0)
                    break;

                try {
                    Thread.sleep(100);
                } catch(InterruptedException x) {

                }
            }

            return uris[0];
        }

        @Override
        protected void onPostExecute(Uri uri) {
            new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }
    }

    private class ResolveValueTask extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... objects) {
            JSONObject config = (JSONObject) objects[0];
            ContentNode contentNode = (ContentNode) objects[1];

            // Binding resolution runs in the background; setValue on the main thread then clears
            // the field for empty text or starts decoding.
            String value = BindingResolver.resolveTextFromString(context, config.optString("value", null), contentNode);
            return value;
        }

        @Override
        protected void onPostExecute(String s) {
            setValue(s);
        }
    }

    private class DecodeValueTask extends AsyncTask<String, Void, Void> {

        /**
         * Built on the background thread and only assigned to values in onPostExecute, so values
         * changes on the main thread.
         */
        private JSONArray decoded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {
            String imageContent = strings[0];

            // values is replaced on the main thread after parsing, so any previous images
            // are dropped.
            decoded = new JSONArray();
            // For a JSON array only the first entry is checked for an existing file; single mode
            // keeps that entry, while multiple mode keeps every entry unchecked.
            if(imageContent.startsWith("[")) {
                try {
                    JSONArray array = new JSONArray(imageContent);
                    String s0 = array.optString(0, null);
                    if(isExistingFile(s0)) {
                        // note: currently not checking if it is an image file

                        if(!multiple) {
                            decoded.put(describeFile(Uri.parse(s0)));
                        } else {
                            for (int i = 0; i < array.length(); ++i) {
                                Uri uri = Uri.parse(array.optString(i));
                                decoded.put(describeFile(uri));
                            }
                        }
                    } else {
                        Log.e(TAG, "Bad data");
                    }
                } catch(JSONException jx) {
                    Log.e(TAG, "Do not have any way to interpret content");
                }
            } else {
                // Text under 4000 characters that names an existing file is taken as a path;
                // anything else is treated as base64 image data and saved to a temp file.
                if(imageContent.length() < 4000 && isExistingFile(imageContent)) {
                    Uri uri = Uri.parse(imageContent);
                    decoded.put(describeFile(uri));
                } else {
                    try {
                        byte[] blob = Base64.decode(imageContent, Base64.NO_WRAP);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        if(bitmap != null) {
                            Uri uri = saveBitmap(bitmap);
                            if(uri != null)
                                decoded.put(describeFile(uri));
                        }
                    } catch(IllegalArgumentException iax) {
                        Log.e(TAG, "Do not have any way to interpret content");
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Replaces values even when nothing could be decoded, leaving an empty array.
            values = decoded;
            if(view != null)
                view.updateValues(values);
        }
    }
}
