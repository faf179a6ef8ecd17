/*
 * Groups a list of content items into days by parsing a configured date field, then serves the
 * items of one selected day to a list view, sorted by time. The constructor reads the JSON list
 * config, builds the day map and calls selectDate once. Later selectDate calls swap the current
 * list, sort it in place and notify the view. getView binds each item through the binding registry
 * and alternates row backgrounds, isEnabled asks the action handler whether the resolved detail
 * action can be handled, and onItemClick builds and runs that action for the tapped item.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.ActionHandlerProvider2;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

/**
 * Adapter providing all events for a particular day
 */
public class DayEventsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final String TAG = DayEventsAdapter.class.getSimpleName();

    /** All events for a day */
    private Map<String, ArrayList<ContentNode>> eventsByDate = new HashMap<>();

    /** The format used to index days */
    private SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyy-MM-dd");

    /** The currently selected day */
    private ArrayList<ContentNode> currentItems = null;

    /**
     * Stored for the binding, view creation and action calls made after construction.
     */
    private Context context;
    /**
     * Stays null when the config has no itembindings; getView then leaves cells unbound and
     * onItemClick falls back to the detailTitle template.
     */
    private BindingRegistry bindings = null;
    /**
     * Stays null unless the config has a layout object; it is passed to createNamedView together
     * with LayoutIds.listCell.
     */
    private String cellLayout = null;
    /**
     * The detail fields are templates resolved against the tapped item in onItemClick. Action,
     * parameter and confirm default to an empty string, while config, content and title default to
     * null. An empty detailAction makes isEnabled return false for every row.
     */
    private String detailAction;
    private String detailParameter;
    private String detailConfirm;
    private String detailConfig;
    private String detailContent;
    private String detailTitle;
    /**
     * When true, a tap forwards the whole contentList instead of resolving detailContent against
     * the item.
     */
    private boolean forwardContent;
    /**
     * Field name read from each item to place it on a day; sortItems also looks up its resolver
     * source from it.
     */
    private String dateSource;
    private String dateFormatPattern;
    /**
     * Starts as the constructor argument and is replaced by the itemcontentkey array when
     * listContent is given.
     */
    private ContentArray contentList;
    private ThemeManager themeStyler;

    /**
     * Reads every setting from listConfig. With a null config nothing is parsed, no day is
     * selected and getCount returns zero.
     */
    public DayEventsAdapter(
            Context context,
            JSONObject listConfig,
            ContentNode listContent,
            ContentArray contentList,
            Date day,
            ScreenMode selectedMode) {
        this.context = context;
        themeStyler = ThemeManager2.getTheme(context);

        this.contentList = contentList;
        if (listConfig != null) {
            // An exception caught at the end of this block stops parsing at that step, so settings
            // after it keep their defaults and no day is selected.
            try {
                if (listContent != null) {
                    // Without an itemcontentkey entry, the array named items is read from
                    // listContent.
                    String key = listConfig.optString("itemcontentkey", "items");
                    this.contentList = listContent.getArray(key);
                }

                // Parse component bindings
                if (listConfig.has("itembindings")) {
                    JSONArray bindingList = listConfig.getJSONArray("itembindings");
                    bindings = new BindingRegistry(bindingList);
                    bindings.setState(selectedMode);
                }

                if (listConfig.has("layout")) {
                    JSONObject layout = listConfig.optJSONObject("layout");
                    if (layout!=null)
                        this.cellLayout = layout.optString("cell");
                }

                // Parse details action
                detailAction = listConfig.optString("detailaction");
                detailParameter = listConfig.optString("detailparameter");
                detailConfirm = listConfig.optString("detailconfirm");
                // Passing null as the fallback keeps these three null rather than empty when the
                // key is absent.
                detailConfig = listConfig.optString("detailconfig", null);
                detailContent = listConfig.optString("detailcontent", null);
                detailTitle = listConfig.optString("detailtitle", null);
                forwardContent = listConfig.optBoolean("forwardcontent");

                // Parse date parsing rules
                dateSource = listConfig.optString("datesource");
                // The grouping format below also applies the app locale, while sortItems builds
                // its own format from the same pattern without one.
                dateFormatPattern = listConfig.optString("dateformat", "yyy-MM-dd HH:mm:ss ZZZ");

                // Only runs when an item array exists; otherwise currentItems stays null and the
                // list is empty.
                if (this.contentList != null && dateSource != null) {
                    // Add each element to a list indexed by their date
                    SimpleDateFormat sourceDateFormat = new SimpleDateFormat(
                            dateFormatPattern, LocalizationManager.getInstance().getLocale());

                    // ParseException and ContentNotFoundException are caught per item, so one bad
                    // item is skipped and the loop and selectDate still run.
                    for (int i = 0; i < this.contentList.size(); i++) {
                        try {
                            ContentNode item = this.contentList.get(i);
                            // Prepare key in list of eventsByDate
                            String dateString = item.requireString(dateSource);
                            Date eventDate = sourceDateFormat.parse(dateString);
                            // Reformatting the parsed date with the day pattern drops the time, so
                            // events at 09:00 and 18:30 on the same day land under one key.
                            String key = dayKeyFormat.format(eventDate);
                            // Items are appended in source order; sortItems orders them by time
                            // when their day is selected.
                            if (eventsByDate.get(key) != null)
                                eventsByDate.get(key).add(item);
                            else {
                                ArrayList<ContentNode> listItems = new ArrayList<>();
                                listItems.add(item);
                                eventsByDate.put(key, listItems);
                            }
                        } catch (ParseException ex) {
                            Log.e(TAG, "Failed to parse date key: "
                                    + dateSource + " format: " + dateFormatPattern);
                        } catch (ContentNotFoundException ex) {
                            // An item without the date field is left out of every day.
                            Log.e(TAG, "Missing date key: " + dateSource, ex);
                        }
                    }

                    // Show the supplied day
                    selectDate(day);
                }
            } catch (ContentNotFoundException ex) {
                Log.e(TAG, "Could not get content", ex);
            } catch (JSONException ex) {
                // Thrown when itembindings is not an array or the registry cannot parse it; the
                // layout, detail and date settings after it are then left unset.
                Log.e(TAG, "Could not parse configuration");
            }
        }
    }

    /**
     * Sort the items of the currently selected day by date
     *
     * @param items the list to sort   */
    private void sortItems(List<ContentNode> items) {
        // Sorts in place, so it reorders the list stored in eventsByDate, and later selections of
        // the same day start from the sorted order.
        if (dateFormatPattern == null || dateSource == null) {
            Log.e(TAG, "Can not sort events without valid configuration");
            return;
        }

        if (items == null || items.size() == 0) {
            return;
        }

        // Created once per sort so the comparator reuses it across all comparisons.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
        // The comparator resolves date text through the binding resolver from this source, rather
        // than reading the field directly as the constructor does.
        final JSONObject source = BindingResolver.lookupSource(dateSource);
        // Items without date text go last, then items whose text does not parse, and the rest
        // ascend by date. For example, texts 10:00, null and 08:00 order as 08:00, 10:00, null.
        Collections.sort(items, new Comparator<ContentNode>() {
            @Override
            public int compare(ContentNode item1, ContentNode item2) {
                String text1 = BindingResolver.resolveTextFromSource(
                        context, source, item1);
                String text2 = BindingResolver.resolveTextFromSource(
                        context, source, item2);

                // Check if either date is null
                if (text1 == null && text2 != null) {
                    return 1;
                }
                if (text1 != null && text2 == null) {
                    return -1;
                }
                if (text1 == null && text2 == null) {
                    return 0;
                }

                // Parse dates
                Date date1 = null;
                // A parse failure leaves the date null, so the item falls into the unparsed group
                // instead of aborting the sort.
                try {
                    date1 = dateFormat.parse(text1);
                } catch (Exception ex) {
                }
                Date date2 = null;
                try {
                    date2 = dateFormat.parse(text2);
                } catch (ParseException ex) {
                }

                // Check if either date could not be parsed
                if (date1 == null && date2 != null) {
                    return 1;
                }
                if (date1 != null && date2 == null) {
                    return -1;
                }
                if (date1 == null && date2 == null) {
                    return 0;
                }

                return date1.compareTo(date2);
            }
        });
    }

    //***************************************************************************
    // Day selection
    //***************************************************************************

    /**
     * Check if there are any events on the supplied date
     *
     * @param date the date to check
     * @return true if there are events for this date
     */
    public boolean hasEventsOn(Date date) {
        // Uses the same day key as grouping, so any time on the given day matches. Days with no
        // parsed items have no map entry and return false.
        String key = dayKeyFormat.format(date);
        return eventsByDate.get(key) != null;
    }

    /**
     * Update the currently displayed day
     *
     * @param date a new selected date
     */
    public void selectDate(Date date) {
        // A day with no events sets currentItems to null, which getCount and getItem treat as an
        // empty list.
        String key = dayKeyFormat.format(date);
        currentItems = eventsByDate.get(key);
        sortItems(currentItems);
        // Needed so an attached list view redraws with the new day's rows.
        notifyDataSetChanged();
    }

    //***************************************************************************
    // List adapter logic
    //***************************************************************************

    @Override
    public int getCount() {
        return currentItems != null ? currentItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return currentItems != null ? currentItems.get(position) : null;
    }

    @Override
    public long getItemId(int position){
        // The position doubles as the id, so ids shift when the day or the sort order changes.
        return position;
    }

    @Override
    public View getView(int position, View reusedView, ViewGroup parent) {
        View view = reusedView;
        if(view == null) {
            // A new cell is created only when no recycled view is passed in. Its holder is stored
            // in the tag, so recycled cells skip the view lookups.
            view = ActionHandlerProvider.getActionHandler(context).createNamedView(context, parent,
                    cellLayout, LayoutIds.listCell,
                    null, null, null);
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            view.setTag(viewHolder);
        }

        // Update view with list item data
        ContentNode content = (ContentNode) getItem(position);
        if (content != null) {
            if (bindings != null) {
                bindings.bindAll(context, view, content);
            }
        } else {
            Log.e(TAG, "Failed to parse item: " + getItem(position));
        }

        // Figure out what height to provide each item in the list
        TypedArray typedArray = context.obtainStyledAttributes(
                new int[] { android.R.attr.listPreferredItemHeight });
        // Falls back to -1 when the theme lacks the attribute; the value is passed unchanged to
        // the background styler.
        int itemHeight = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();

        // Even positions get tableBackground and odd ones the alternate key, so rows 0, 1 and 2
        // show normal, alt, normal.
        String key = (position % 2 == 0) ? "tableBackground" : "tableBackgroundAlt";
        themeStyler.setStateBackground(context, view, key, itemHeight);

        final ItemViewHolder viewHolder = (ItemViewHolder)view.getTag();
        if (viewHolder.icon != null) {
            // The icon shows only on rows whose detail action can be handled, so it mirrors
            // isEnabled.
            viewHolder.icon.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
        }
        return view;

    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled when no detail action is configured. Otherwise the action template
        // is resolved against the row's item and the handler decides. A ListView does not deliver
        // clicks on disabled rows to onItemClick.
        if (detailAction != null && detailAction.length() > 0) {
            ContentNode content = (ContentNode) getItem(position);
            String action = BindingResolver.resolveTextFromString(
                    context, detailAction, content);
            return ActionHandlerProvider2.getHandler(context).canHandle(context, action);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentNode item = (ContentNode) parent.getItemAtPosition(position);
        // Every detail template is resolved against the tapped item before the action runs.
        final Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
        actionBuilder.setActionResolved(context, detailAction, item);
        actionBuilder.setParameterResolved(context, detailParameter, item);
        actionBuilder.setConfirm(context, detailConfirm, item);
        actionBuilder.setConfigResolved(context, detailConfig, item);
        if (forwardContent) {
            actionBuilder.setContentList(contentList);
        }
        else {
            actionBuilder.setContentResolved(context, detailContent, item);
        }
        // A non-empty bound title takes precedence over detailTitle. Without bindings, or with an
        // empty bound value, the detailTitle template is used.
        String title = bindings != null ? bindings.getBoundValue(context, "title", item) : null;
        if (TextUtils.isEmpty(title)) {
            actionBuilder.setTitleResolved(context, detailTitle, item);
        }
        else {
            actionBuilder.setTitle(title);
        }
        // Set regardless of forwardContent, so the receiver gets the tapped item even when the
        // whole list is forwarded.
        actionBuilder.setSelectionContent(item);

        actionBuilder.execute(context);
    }

    /**
     * Caches the cell's icon view, which is null when the layout has none; getView checks for that
     * before changing its visibility.
     */
    private class ItemViewHolder {
        private ImageView icon;

        ItemViewHolder(final View view) {
            TextView title = view.findViewById(ViewIds.title);
            TextView description = view.findViewById(ViewIds.description);
            TextView time = view.findViewById(ViewIds.time);
            icon = view.findViewById(ViewIds.icon);
        }
    }
}
