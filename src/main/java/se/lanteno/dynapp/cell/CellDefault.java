/*
 * A TableCell variant whose only specific behavior is returning the cell_default layout id from
 * getLayout.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.LayoutIds;

public class CellDefault extends TableCell {

	public CellDefault(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayout() {
		return LayoutIds.cell_default;
	}

}
