/*
 * Adapts a list of MenuItem2 entries into rows of a caller-chosen layout, styled from the current
 * theme. Styling that is the same for every row (text colours, fonts, background, disclosure
 * image, badge setup) runs once, when a row is first inflated. Per-item content (icon, title,
 * subtitle, disclosure visibility, badge value) is rebound on every getView call, so recycled rows
 * never keep stale data. A ViewHolder stored as the row's tag caches the child lookups between
 * these two steps. An optional fixed row height overrides the layout's own height.
 */
package se.lanteno.dynapp.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import se.lanteno.dynapp.BadgeHelper;
import se.lanteno.dynapp.ResourceIdsE;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;

public class TileAdapter extends BaseAdapter
{
    private static final String TAG = TileAdapter.class.getSimpleName();

    private Context context;
    private int layoutId;
    private List<MenuItem2> items;
    private LayoutInflater inflater;
    private ResourceLoader loader;
    private ThemeManager theme;
    private String backgroundKey;
    private String titleStyleKey;
    private String detailStyleKey;
    private String titleColorKey;
    private String detailColorKey;
    
    private String style = "tile";
    /**
     * Zero means no height override. A nonzero config value is converted once, through
     * UiHelper.dpToPxRounded, into pixels.
     */
    private final int rowHeight;

    public TileAdapter(Context context, ResourceLoader loader, List<MenuItem2> items, int rowLayoutId, 
        String backgroundKey, String titleColorKey, String detailColorKey, 
        String style, String titleStyleKey, String detailStyleKey, int configHeightDp)
    {
        this.context = context;
        this.items = items;
        layoutId = rowLayoutId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loader = loader;
        theme = ThemeManager2.getTheme(context);
        this.backgroundKey = backgroundKey;
        this.titleColorKey = titleColorKey;
        this.detailColorKey = detailColorKey;
        this.style = style;
        this.titleStyleKey = titleStyleKey;
        this.detailStyleKey = detailStyleKey;
        this.rowHeight = configHeightDp != 0 ? UiHelper.dpToPxRounded(context, configHeightDp) : 0;
    }

    /**
     * Expects the ViewHolder tag to be set already, so getView sets the tag before calling this.
     * The styles do not depend on position, which is why recycled rows can skip this step.
     */
    protected void applyStyle(View view)
    {
        ViewHolder holder = (ViewHolder) view.getTag();
        BadgeHelper.initMenuBadge(view, theme);
        holder.titleView.setTextColor(theme.getColor(titleColorKey));
        holder.detailView.setTextColor(theme.getColor(detailColorKey));
        theme.applyFont(holder.titleView, titleStyleKey);
        theme.applyFont(holder.detailView, detailStyleKey);

        // Only the "tile" and "stretch_y_tile_x" styles set a state background; any other style
        // value keeps the layout's own background.
        if("tile".equals(style))
        {
            theme.setStateBackground(context, view, backgroundKey);
        }
        else if("stretch_y_tile_x".equals(style))
        {
            int h = this.rowHeight;
            // Without a configured row height, the background height comes from the
            // ResourceIdsE.ICON_ID dimension.
            if (h == 0) {
                h = context.getResources().getDimensionPixelSize(ResourceIdsE.ICON_ID);
            }
            theme.setStateBackground(context, view, backgroundKey, h);
        }

        // The disclosure view is optional in the row layout, so its absence is allowed.
        if (holder.disclosureView != null)
        {
            try
            {
                Drawable drawable = theme.getImage(context, "disclosureIndicator");
                holder.disclosureView.setImageDrawable(drawable);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Failed to load disclosure indicator", e);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are unique only within the current list.
        return position;
    }

    @Override
    public boolean isEnabled(int position)
    {
        MenuItem2 item = (MenuItem2) getItem(position);
        // A row is clickable only when its entry has a non-empty action; a null or "" action
        // disables it.
        return !TextUtils.isEmpty(item.getAction());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        MenuItem2 item = (MenuItem2) getItem(position);

        if (convertView == null) {
            row = inflater.inflate(layoutId, parent, false);
            row.setTag(new ViewHolder(row));
            applyStyle(row);
        } else {
            row = convertView;
        }

        // Applied on every bind, recycled rows included. Inflating with the parent and
        // attachToRoot false gives the row layout params to change.
        if(rowHeight > 0)
        {
            // Enforce sizing config
            ViewGroup.LayoutParams params = row.getLayoutParams();
            params.height = rowHeight;
            row.setLayoutParams(params);
        }

        final ViewHolder holder = (ViewHolder) (row.getTag());

        // Visibility is set in every branch because a recycled row may still show the previous
        // item's icon state. An icon that fails to load is hidden instead of left blank.
        if (item.getIcon() != null && item.getIcon().length() > 0) {
            holder.icon.setVisibility(View.VISIBLE);
            try {
                holder.icon.setImageURI(loader.getUri(item.getIcon()));
            } catch (IOException ioe) {
                Log.e(TAG, "Unable to set icon " + item.getIcon(), ioe);
                holder.icon.setVisibility(View.GONE);
            }
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // The text is set before the visibility check, so a null or empty title hides the view
        // instead of leaving old text visible.
        holder.titleView.setText(item.getTitle());
        if (item.getTitle() != null && item.getTitle().length() > 0) {
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }

        holder.detailView.setText(item.getSubtitle());
        if (item.getSubtitle() != null && item.getSubtitle().length() > 0) {
            holder.detailView.setVisibility(View.VISIBLE);
        } else {
            holder.detailView.setVisibility(View.GONE);
        }

        if (holder.disclosureView != null) {
            // The indicator tracks isEnabled, so rows without an action show no disclosure.
            holder.disclosureView.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
        }

        // Badge content is rebound on every call, after the one-time badge setup in applyStyle.
        BadgeHelper.populateBadge(row, item.getBadgeType(), item.getBadgeValue(), item.getBadgeOverride());

        return row;
    }

    /**
     * Holds the child views found once per inflated row; getView reads them back from the row's
     * tag.
     */
    private class ViewHolder {
        protected ImageView icon;
        protected TextView titleView;
        protected TextView detailView;
        protected ImageView disclosureView;

        ViewHolder(View row) {
            icon = (ImageView) row.findViewById(ViewIds.icon);
            titleView = (TextView) row.findViewById(ViewIds.title);
            detailView = (TextView) row.findViewById(ViewIds.detail);
            disclosureView = (ImageView) row.findViewById(ViewIds.disclosure);
            
            View v = row.findViewById(ViewIds.badge);
            ImageView i = (ImageView) row.findViewById(ViewIds.badge_icon);
            TextView t = (TextView) row.findViewById(ViewIds.badge_text);
        }
    }

}
