/*
 * Adapts a list of ContactItem objects to rows of Android's built-in two-line list layout, showing
 * each item's value on the first line and its localized label on the second. The theme is fetched
 * once in the constructor and shared by all rows. Fonts and text colors are applied once per
 * inflated row in ViewHolder. The alternating background is reapplied on every bind, because a
 * recycled row may now sit at a position of the other parity.
 */
package se.lanteno.dynapp.view.contact;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;

public class ContactAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ThemeManager styler;
    private List<ContactItem> items;
    private Context context;
    /**
     * Theme's preferred list item height in pixels, or -1 when the attribute is not set; handed to
     * setStateBackground for every row.
     */
    private final int itemHeight;

    public ContactAdapter(Context context, List<ContactItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;

        styler = ThemeManager2.getTheme(context);

        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listPreferredItemHeight});
        itemHeight = a.getDimensionPixelSize(0, -1);
        // A TypedArray must be recycled after use; the pixel size has already been copied into
        // itemHeight.
        a.recycle();
    }

    @Override
    public ContactItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows, so the list shows nothing.
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            // The holder is built only when a row is inflated, and its constructor applies the
            // theme's fonts and colors, so recycled rows keep that styling without redoing it.
            convertView.setTag(new ViewHolder(convertView));
        }

        // Even positions use "tableBackground" and odd ones "tableBackgroundAlt": positions 0, 1,
        // 2 give plain, alternate, plain.
        String backgroundStyle = (position % 2 == 0) ? "tableBackground" : "tableBackgroundAlt";

        styler.setStateBackground(context, convertView, backgroundStyle, itemHeight);

        ViewHolder holder = (ViewHolder) convertView.getTag();

        ContactItem item = getItem(position);
        holder.valueView.setText(item.getValue());
        holder.labelView.setText(item.getLabel(context));

        return convertView;
    }

    private class ViewHolder {
        private final TextView valueView;
        private final TextView labelView;

        ViewHolder(View view) {
            valueView = view.findViewById(android.R.id.text1);
            labelView = view.findViewById(android.R.id.text2);

            applyTheme();
        }

        private void applyTheme() {
            styler.applyFont(valueView, "tableText");
            if (styler.hasColor("tableText")) {
                valueView.setTextColor(styler.getColor("tableText"));
            }

            styler.applyFont(labelView, "tableDetail");
            if (styler.hasColor("tableDetail")) {
                labelView.setTextColor(styler.getColor("tableDetail"));
            }
        }
    }
}
