/*
 * Image view that lets the user pan with one finger and pinch to zoom, keeping the image inside
 * the view. All drawing goes through one Matrix. onMeasure fits and centres the image and records
 * its fitted size. The touch listener feeds events to a ScaleGestureDetector and applies drag
 * deltas, and fixTranslation clamps the offset after every scale or pan. currentZoom is relative
 * to the fitted size and ranges from minZoom to maxZoom.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomImageView extends AppCompatImageView {

	Matrix matrix;

	// Touch states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * The scale listener sets touchMode to ZOOM, so drag moves stop during a pinch.
	 * ACTION_POINTER_UP then sets NONE, so the remaining finger does not pan until a new
	 * ACTION_DOWN.
	 */
	int touchMode = NONE;

	// Remember some things for zooming
	PointF lastTouch = new PointF();
	PointF startTouch = new PointF();
	float minZoom = 1f, maxZoom = 3f;
	float[] values;
	ScaleGestureDetector scaleDetector;
	int viewWidth, viewHeight, prevWidth, prevHeight;
	/**
	 * The image size in pixels at zoom 1, after fitting in onMeasure. Multiplying by currentZoom
	 * gives its on-screen size.
	 */
	protected float contentWidth, contentHeight;
	float currentZoom = 1;

	public ZoomImageView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		super.setClickable(true);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		matrix = new Matrix();
		values = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The detector sees every event first, so onScaleBegin can switch touchMode before
				// the switch below reads it.
				scaleDetector.onTouchEvent(event);

				PointF curr = new PointF(event.getX(), event.getY());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouch.set(curr);
					startTouch.set(lastTouch);
					touchMode = DRAG;
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode == DRAG) {
						float deltaX = curr.x - lastTouch.x;
						float deltaY = curr.y - lastTouch.y;
						// Panning on an axis is blocked while the zoomed image fits within the
						// view on that axis.
						deltaX = limitDelta(deltaX, viewWidth, contentWidth
								* currentZoom);
						deltaY = limitDelta(deltaY, viewHeight, contentHeight
								* currentZoom);
						matrix.postTranslate(deltaX, deltaY);
						fixTranslation();
						lastTouch.set(curr.x, curr.y);
					}
					break;

				case MotionEvent.ACTION_UP:
					touchMode = NONE;
					int dx = (int) Math.abs(curr.x - startTouch.x);
					int dy = (int) Math.abs(curr.y - startTouch.y);
					// Movement under 3 px on both axes between down and up counts as a tap.
					if (dx < 3 && dy < 3)
						// We assume this is a click
						performClick();
					break;

				case MotionEvent.ACTION_POINTER_UP:
					touchMode = NONE;
					break;
				}

				setImageMatrix(matrix);
				invalidate();
				return true;
			}
		});
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();
			float origScale = currentZoom;
			// Example: with currentZoom 2.5, maxZoom 3 and factor 1.5, the zoom would become 3.75.
			// It is clamped to 3 with factor 3/2.5 = 1.2, so the matrix scales exactly up to the
			// limit.
			currentZoom *= mScaleFactor;
			if (currentZoom > maxZoom) {
				currentZoom = maxZoom;
				mScaleFactor = maxZoom / origScale;
			} else if (currentZoom < minZoom) {
				currentZoom = minZoom;
				mScaleFactor = minZoom / origScale;
			}

			// If the image fits the view on either axis, it scales about the view centre;
			// otherwise it scales about the pinch focus point.
			if (contentWidth * currentZoom <= viewWidth
					|| contentHeight * currentZoom <= viewHeight)
				matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2,
						viewHeight / 2);
			else
				matrix.postScale(mScaleFactor, mScaleFactor,
						detector.getFocusX(), detector.getFocusY());

			fixTranslation();
			return true;
		}
	}

	void fixTranslation() {
		matrix.getValues(values);
		float transX = values[Matrix.MTRANS_X];
		float transY = values[Matrix.MTRANS_Y];

		float fixTransX = getCorrection(transX, viewWidth, contentWidth
				* currentZoom);
		float fixTransY = getCorrection(transY, viewHeight, contentHeight
				* currentZoom);
		if (fixTransX != 0 || fixTransY != 0)
			matrix.postTranslate(fixTransX, fixTransY);
	}

	float limitDelta(float delta, float viewSize, float contentSize) {
		return contentSize <= viewSize ? 0 : delta;
	}

	/**
	 * Returns the shift that moves trans into the allowed range. Content smaller than the view
	 * must stay inside it, within [view−content, 0] reversed as [0, view−content]. Larger content
	 * must cover the view, within [view−content, 0]. Example: view 100, content 150 and trans −70
	 * give a minimum of −50, so the correction is +20.
	 */
	float getCorrection(float trans, float viewSize, float contentSize) {
		float minTrans, maxTrans;
		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;
		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}
		if (trans < minTrans)
			return -trans + minTrans;
		if (trans > maxTrans)
			return -trans + maxTrans;
		return 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		// Rescales image when the view size changes
		if ((prevWidth != viewWidth || prevHeight != viewHeight)
				&& viewWidth != 0 && viewHeight != 0) {
			// The image is refitted only at zoom 1. When zoomed, a new size only triggers a clamp,
			// and prevWidth is left unchanged.
			if (currentZoom == 1) {
				Drawable drawable = getDrawable();
				if (drawable == null
						|| drawable.getIntrinsicWidth() == 0
						|| drawable.getIntrinsicHeight() == 0)
					return; // nothing to measure
				prevWidth = viewWidth;
				prevHeight = viewHeight;

				int bmWidth = drawable.getIntrinsicWidth();
				int bmHeight = drawable.getIntrinsicHeight();

				float scaleX = (float) viewWidth / (float) bmWidth;
				float scaleY = (float) viewHeight / (float) bmHeight;
				// Example: a 1000×500 view with a 200×200 image gives scales 5 and 2.5. The
				// minimum, 2.5, makes the content 500×500, with 250 px spare on each side
				// horizontally and none vertically.
				float scale = Math.min(scaleX, scaleY);
				matrix.setScale(scale, scale);

				// Center the image
				float redundantYSpace = (float) viewHeight
						- (scale * (float) bmHeight);
				float redundantXSpace = (float) viewWidth
						- (scale * (float) bmWidth);
				redundantYSpace /= (float) 2;
				redundantXSpace /= (float) 2;

				matrix.postTranslate(redundantXSpace, redundantYSpace);

				contentWidth = viewWidth - 2 * redundantXSpace;
				contentHeight = viewHeight - 2 * redundantYSpace;
				setImageMatrix(matrix);
			}
			fixTranslation();
		}
	}

	public void setMaxZoom(float x) {
		// A new maxZoom applies only from the next scale gesture. A current zoom above it is not
		// reduced.
		maxZoom = x;
	}
}
