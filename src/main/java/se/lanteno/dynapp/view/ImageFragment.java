/*
 * Shows one image from a content key inside the base content container and keeps a share intent
 * for it. onCreateView picks a plain ImageView for contained mode or a zoomable
 * SubsamplingScaleImageView otherwise. loadImage then resolves the key, either through the content
 * loader or as a raw URI, and feeds it to that view. The zoomable view reports back through
 * onReady, which runs applyAlignment to rescale and recenter it from the list config's "alignment"
 * value. Locale changes reload the image, and every load past the null-key check rebuilds the
 * share intent from the same key.
 */
package se.lanteno.dynapp.view;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;

/**
 * Alignment is applied only through the onReady() callback below, so only the zoomable view used outside
 * contained mode is ever aligned; the plain ImageView relies on CENTER_CROP.
 */
public class ImageFragment extends ShareMenuFragment implements LocaleListener, SubsamplingScaleImageView.OnImageEventListener {
	private static final String TAG = ImageFragment.class.getSimpleName();
	/**
	 * The FrameLayout holding the image view; its width and height set the half-extent limits in
	 * applyAlignment.
	 */
	private FrameLayout container;
	/**
	 * Either an ImageView or a SubsamplingScaleImageView, chosen once in onCreateView; loadImage
	 * and applyAlignment branch on its runtime type.
	 */
	private View imageView;

	/**
	 * Does nothing without a list config or with the plain ImageView. It records the scale and
	 * center the view reached on load and derives bounds and offsets from them. It then resets the
	 * scale limits, restores the original position and applies one alignment case. An unknown or
	 * missing alignment leaves the view at the restored scale and center.
	 */
	private void applyAlignment() {
		if (getListConfig() != null && imageView instanceof SubsamplingScaleImageView) {
			JSONObject config = getListConfig();
			SubsamplingScaleImageView subsamplingImageView = (SubsamplingScaleImageView) imageView;

			float origScale = subsamplingImageView.getScale();
			PointF origCenter = subsamplingImageView.getCenter();
			float sw = subsamplingImageView.getSWidth();
			float maxWidth = sw;
			// Half the container width in source pixels at the starting scale; a 1080 px container
			// at scale 0.5 gives 1080 / 1.0 = 1080. maxWidth ends as the smaller of this and the
			// full source width.
			float mw = container.getWidth() / (origScale * 2f);
			if (mw < maxWidth) {
				maxWidth = mw;
			}
			float sh = subsamplingImageView.getSHeight();
			float maxHeight = sh;
			float mh = container.getHeight() / (origScale * 2f);
			if (mh < maxHeight) {
				maxHeight = mh;
			}

			// Distance from the current center to the clamped half-extent; center x 1000 with
			// maxWidth 1080 gives 80. The edge cases shift the center by this amount: top and left
			// add it, bottom and right subtract it.
			float xOffset = Math.abs(origCenter.x - maxWidth);
			float yOffset = Math.abs(origCenter.y - maxHeight);

			// Apply new max and min scale factors.
			subsamplingImageView.setMinimumDpi(1);
			// After each minimum scale type change, the view's current scale is read straight
			// away. The two readings become fitWidthScale and fillScale, and the last type set
			// stays in place.
			subsamplingImageView.setMinimumScaleType(1);
			float fitWidthScale = subsamplingImageView.getScale();
			subsamplingImageView.setMinimumScaleType(2);
			float fillScale = subsamplingImageView.getScale();
			subsamplingImageView.setMinimumScaleType(3);
			// Zooming in is capped at the second reading.
			subsamplingImageView.setMaxScale(fillScale);
			// The minimum allows the starting scale and both computed scales, so none of the later
			// setScaleAndCenter calls is below it.
			subsamplingImageView.setMinScale(Math.min(origScale, Math.min(fitWidthScale, fillScale)));

			// Reset to original scale and center.
			subsamplingImageView.setScaleAndCenter(origScale, origCenter);

			// A missing key yields "", which matches no case.
			String alignment = config.optString("alignment", "");
			// Only this case enables zoom and pan, and it raises the minimum to fitWidthScale so
			// the user cannot zoom out past it.
			if (alignment.equals("zoomable")) {
				subsamplingImageView.setZoomEnabled(true);
				subsamplingImageView.setPanEnabled(true);
				subsamplingImageView.setPanLimit(1);
				subsamplingImageView.setMinScale(fitWidthScale);
				subsamplingImageView.setScaleAndCenter(fitWidthScale, origCenter);
			} else if (alignment.equals("fill")) {
				// Set image to full screen, i.e. scale one axis at a
				// time.
				// Is not actually a fill but a scale that first fits
				// one axis and then strecthes the other.
				subsamplingImageView.setScaleAndCenter(fitWidthScale, origCenter);
				// The view's own scaleX and scaleY then stretch it per axis by the unclamped
				// half-extent over the source size, times this ratio, so the two axes can end up
				// with different factors.
				float factor = fillScale / fitWidthScale;
				subsamplingImageView.setScaleX(mw / sw * factor);
				subsamplingImageView.setScaleY(mh / sh * factor);
			} else if (alignment.equals("aspectfit")) {
				subsamplingImageView.setScaleAndCenter(fitWidthScale, origCenter);
			} else if (alignment.equals("aspectfill")) {
				subsamplingImageView.setScaleAndCenter(fillScale, origCenter);
			} else if (alignment.equals("center")) {
				subsamplingImageView.setScaleAndCenter(origScale, origCenter);
			} else if (alignment.equals("top")) {
				subsamplingImageView.setScaleAndCenter(origScale, new PointF(origCenter.x, origCenter.y + yOffset));
			} else if (alignment.equals("bottom")) {
				subsamplingImageView.setScaleAndCenter(origScale, new PointF(origCenter.x, origCenter.y - yOffset));
			} else if (alignment.equals("left")) {
				subsamplingImageView.setScaleAndCenter(origScale, new PointF(origCenter.x + xOffset, origCenter.y));
			} else if (alignment.equals("right")) {
				subsamplingImageView.setScaleAndCenter(origScale, new PointF(origCenter.x - xOffset, origCenter.y));
			} else if (alignment.equals("topleft")) {
				subsamplingImageView.setScaleAndCenter(origScale, new PointF(origCenter.x + xOffset, origCenter.y + yOffset));
			} else if (alignment.equals("topright")) {
				subsamplingImageView.setScaleAndCenter(origScale, new PointF(origCenter.x - xOffset, origCenter.y + yOffset));
			} else if (alignment.equals("bottomleft")) {
				subsamplingImageView.setScaleAndCenter(origScale, new PointF(origCenter.x + xOffset, origCenter.y - yOffset));
			} else if (alignment.equals("bottomright")) {
				subsamplingImageView.setScaleAndCenter(origScale, new PointF(origCenter.x - xOffset, origCenter.y - yOffset));
			}
		}
	}

	/**
	 * A null key returns before anything else, including the share intent update. A key the
	 * content loader knows is resolved through it; if that throws, the error is logged and no
	 * image is set. Any other key is parsed directly as a URI.
	 */
	private void loadImage() {
		String content = resolveContentKey();
		if (content == null)
			return;
		Uri imageUri = null;
		if (getContentLoader().exists(content)) {
			try {
				imageUri = getContentLoader().resolveUri(content);
			} catch (IOException e) {
				Log.e(TAG, "Failed to load image.");
			}
		} else {
			// Not a local resource, use the key as a URI.
			imageUri = Uri.parse(content);

		}
		if (imageUri != null) {
			// For the zoomable view, recycle clears the previous image before setImage starts a
			// new load, and its onReady callback later runs applyAlignment.
			if (imageView instanceof ImageView) {
				// Clear first so that the same URI is loaded again.
				((ImageView) imageView).setImageURI(null);
				((ImageView) imageView).setImageURI(imageUri);
			} else if (imageView instanceof SubsamplingScaleImageView) {
				((SubsamplingScaleImageView) imageView).recycle();
				((SubsamplingScaleImageView) imageView).setImage(ImageSource.uri(imageUri));
			}
		}
		// Reached on every path past the null-key check, so the share intent follows the current
		// key even when resolution failed.
		onShareMenuReady();
	}

	@Override
	public void onLocaleChanged(String locale) {
		Log.d(TAG, "Reloading image");
		// Takes the same path as initial creation, so the share intent is refreshed too.
		loadImage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup containerLayout = v.findViewById(ViewIds.fragment_content);
		// With attachToRoot true, inflate returns the root it attached to, so container is the
		// fragment_content view itself; that view must be a FrameLayout or this cast throws.
		this.container = (FrameLayout) inflater.inflate(LayoutIds.fragment_image, containerLayout, true);

		// Contained views show a plain image, others a zoomable one.
		if (isContainedMode()) {
			ImageView defaultImageView = new ImageView(getActivity());
			defaultImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView = defaultImageView;
		} else {
			SubsamplingScaleImageView zoomableView = new SubsamplingScaleImageView(getActivity());
			// Alignment waits for this listener's onReady, when the view knows its source size and
			// scale.
			zoomableView.setOnImageEventListener(this);
			imageView = zoomableView;
		}
		imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		loadImage();
		this.container.addView(imageView);

		setupContainer(v);

		return v;
	}

	@Override
	protected boolean isShareEnabled() {
		// Depends only on the bridge finding the key locally, not on whether loadImage used the
		// content loader or a raw URI.
		return getBridge().existsLocally(resolveContentKey());
	}

	@Override
	protected void onShareMenuReady() {
		String item = resolveContentKey();
		String ext = MimeTypeMap.getFileExtensionFromUrl(item);
		Uri contentUri = Uri.parse("content://" + getActivity().getPackageName() + ".DataItemContentProvider/" + item);
		// Make an intent to share the content bound on uri
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
        // getMimeTypeFromExtension returns null for an unknown extension, and the intent then
        // carries no type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        share.setType(mimeType);
		share.putExtra(Intent.EXTRA_STREAM, contentUri);

		// Grant the receiving application temporary read access to the uri.
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		setShareIntent(share);
	}

	/**
	 * onReady() is the only callback with behaviour; the other callbacks are empty on purpose.
	 */
	@Override
	public void onReady() {
		applyAlignment();
	}

	@Override
	public void onPreviewLoadError(Exception e) {
	}

	@Override
	public void onImageLoadError(Exception e) {

	}

	@Override
	public void onPreviewReleased() {
	}

	@Override
	public void onTileLoadError(Exception e) {
	}

	@Override
	public void onImageLoaded() {
	}

	public static class ImageFragmentFactory implements FragmentFactory2 {

		private boolean fullscreen;

		/**
		 * The no-argument constructor gives a non-fullscreen factory.
		 */
		public ImageFragmentFactory() {
			this(false);
		}

		public ImageFragmentFactory(boolean fullscreen) {
			this.fullscreen = fullscreen;
		}

		@Override
		public ScreenMode getMode() {
			// Fullscreen factories request FULLSCREEN, the others DETAIL.
			return fullscreen ? ScreenMode.FULLSCREEN : ScreenMode.DETAIL;
		}

		@Override
		public ImageFragment createFragment(Action action) {
			BaseContentFragment fragment = new ImageFragment();
			BaseContentFragment.withAction(fragment, action);
			return (ImageFragment) fragment;
		}
	}

}
