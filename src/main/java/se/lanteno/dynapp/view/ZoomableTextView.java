/*
 * Text view whose text size follows pinch gestures, clamped to 35 to 65 pixels; the normal text
 * view touch handling still runs after the detector sees each event.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import se.lanteno.dynapp.cell.dynamic.camera.MeasureMarker;

public class ZoomableTextView extends androidx.appcompat.widget.AppCompatTextView implements MeasureMarker {

	ScaleGestureDetector scaleDetector;

	public ZoomableTextView(Context context) {
		super(context);
		initDetector(context);
	}

	private void initDetector(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		scaleDetector.onTouchEvent(motionEvent);

		return super.onTouchEvent(motionEvent);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float scaleFactor = detector.getScaleFactor();
			float textSize = getTextSize() * scaleFactor;
			// Growing is capped at 65 and shrinking is floored at 35; for example 60 px with a
			// factor of 1.2 gives 72, which becomes 65.
			if (scaleFactor > 1 && textSize > 65) {
				textSize = 65;
			} else if (scaleFactor < 1 && textSize < 35) {
				textSize = 35;
			}

			// getTextSize is in pixels; dividing by the display density gives the value passed to
			// setTextSize(float), which takes scaled-pixel units.
			setTextSize(textSize / getResources().getDisplayMetrics().density);

			return true;
		}
	}
}
