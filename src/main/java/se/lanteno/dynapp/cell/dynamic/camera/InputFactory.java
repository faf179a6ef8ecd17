/*
 * Creates the camera input view. The cell is parsed from the JSON, and an InputView is built that
 * holds the cell for measuring. The cell then styles and configures the view with the context's
 * theme. No event binding is attached here.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public final class InputFactory implements ViewFactory {

	@Override
	public View create(CellProvider cellProvider, Context context, JSONObject configuration, ViewGroup container, ViewGroup.LayoutParams layoutParams, int section) {

		final InputCell cell = new InputCell(context, configuration);
		// The same context is passed for both context parameters of InputView.
		final InputView inputView = new InputView(cell, context, context);
		ThemeManager theme = ThemeManager2.getTheme(context);
		cell.apply(inputView, layoutParams, theme);
		return inputView;
	}
}
