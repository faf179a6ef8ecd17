/*
 * Builds a dropdown spinner from a JSON node. The SpinnerCell config is created first because
 * DropdownSpinner takes it for measuring. The config is then applied with the current theme, and
 * finally a SpinnerEventBinding with the given type is bound through a ViewAttachListener.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewAttachListener;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.eventbind.SpinnerEventBinding;

public class DropdownCellFactory implements ViewFactory {
  @Override
  public View create(CellProvider cellProvider, Context context, JSONObject node, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int type) {

    final ViewConfig spinnerCell = new SpinnerCell(context, node);
    DropdownSpinner spinnerView = new DropdownSpinner(context, spinnerCell);
    spinnerCell.apply(spinnerView, layoutParams, ThemeManager2.getTheme(context));

    new ViewAttachListener(new SpinnerEventBinding(spinnerView, type)).bindTo(spinnerView);

    return spinnerView;
  }
}
