/*
 * A CenterTitleCell variant whose only specific behavior is returning the center_cell_inverse
 * layout id from getLayout.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.LayoutIds;

public class CenterCellInverse extends CenterTitleCell {

	public CenterCellInverse(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayout() {
		return LayoutIds.center_cell_inverse;
	}
}
