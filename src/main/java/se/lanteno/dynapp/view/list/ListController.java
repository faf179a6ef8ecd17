/*
 * Supplies list views with their context, JSON list config, items, screen mode and content source,
 * and exposes filtering through Filterable.
 */
package se.lanteno.dynapp.view.list;

import android.content.Context;
import android.widget.Filterable;

import org.json.JSONObject;

import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.content.ContentArray;

public interface ListController extends Filterable {
    int getItemCount();

    Context getContextForListView();

    JSONObject getItem(int position);

    JSONObject getListConfig();

    ScreenMode getApp();

    ContentArray getContentSource();
}
