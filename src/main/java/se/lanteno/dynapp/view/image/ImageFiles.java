/*
 * Saves bitmaps as JPEG files and loads images from a content or file Uri, upright per their EXIF
 * orientation; BitmapScaleTask uses the loader before scaling. Both methods log failures and
 * return false or null instead of throwing.
 */
package se.lanteno.dynapp.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import se.lanteno.dynapp.IoUtils;

public class ImageFiles {
	private static final String TAG = "a";

	/**
	 * quality is the JPEG quality passed to compress. The method returns false for a null bitmap,
	 * an unopenable path, or a failed compress.
	 */
	public static boolean saveBitmap(Bitmap bitmap, int quality, Uri imageFileUri) {
		if (bitmap == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			// Only the Uri's path is used, so the Uri must point to a local file.
			fos = new FileOutputStream(imageFileUri.getPath());

			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality,
					fos);
		} catch (FileNotFoundException e) {
			Log.d(TAG, "Failed to persist image", e);
			return false;
		} finally {
			IoUtils.closeQuietly(fos);
		}
	}

	public static Bitmap loadRotatedBitmap(Context context, Uri imageFileUri) {
		Bitmap result;
		try {
			result = MediaStore.Images.Media.getBitmap(
					context.getContentResolver(), imageFileUri);
		} catch (Exception e) {
			Log.e(TAG, "No image to rotate.", e);
			return null;
		}

		// The image is decoded once for the bitmap and the stream is opened a second time to read
		// its EXIF tags.
		int rotationDegrees_ = 0;
		InputStream in_ = null;
		try {
			in_ = context.getContentResolver().openInputStream(imageFileUri);
			final androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(in_);
			final int orientation = exif.getAttributeInt("Orientation", 1);
			// EXIF orientation values
			switch (orientation) {
				case 6:
					rotationDegrees_ = 90;
					break;
				case 3:
					rotationDegrees_ = 180;
					break;
				case 8:
					rotationDegrees_ = 270;
					break;
			}
			Matrix matrix = new Matrix();
			matrix.preRotate(rotationDegrees_);
			// The bitmap is rebuilt through the matrix even at 0 degrees.
			result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
		} catch (Exception e) {
			Log.e(TAG, "Failed to rotate image " + rotationDegrees_ + " degrees", e);
		} finally {
			IoUtils.closeQuietly(in_);
		}

		return result;
	}
}
