/*
 * A camera view that lets its InputCell adjust measuring: after the normal pass, non-null specs
 * from the cell trigger a second pass with those specs.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Pair;

public final class InputView extends CameraView {

	/**
	 * Set once in the constructor and read on every measure pass.
	 */
	final InputCell cell;

	InputView(InputCell cell, Context cellContext, Context context) {
		super(context);
		this.cell = cell;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Pair<Integer, Integer> newMeasureSpecs = cell.measure(this, widthMeasureSpec, heightMeasureSpec);
		if (newMeasureSpecs != null) {
			super.onMeasure(newMeasureSpecs.first, newMeasureSpecs.second);
		}
	}
}
