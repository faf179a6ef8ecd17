package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BadgeHelper;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UnreadBroadcastReceiver;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellChangeReceiver;
import se.lanteno.dynapp.cell.dynamic.CellNotFoundException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ActionHandlers;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProvider2;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.event.ActionSubscriber;
import se.lanteno.dynapp.event.CollectionSubscriber;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.ListCollector;
import se.lanteno.dynapp.util.CellConfig;
import se.lanteno.dynapp.util.JsonUtils;

/**
 * Cell that lays out a collection of item cells in a grid
 */
public class CellCollectionView extends ViewGroup implements LocaleListener, CellChangeReceiver.Listener, ContentLoader.LoadListener {

    private int columns;
    private int orientation;
    private int rows;
    /**
     * Gap between rows (vertical distance), despite the name. It is also added to header and
     * footer heights and placed before the footer.
     */
    private int horizontalSpacing;
    /**
     * Gap between columns (horizontal distance), despite the name.
     */
    private int verticalSpacing;
    /**
     * Top-left offset of each item relative to the grid origin, indexed like itemViews and rebuilt
     * on every measure. A null entry or (-1, -1) means the item is not shown, and onLayout sets
     * such views GONE. While measuring with only one axis fixed, that axis holds a lane index
     * instead of pixels: y holds the row index when only rows is set, and x holds the column index
     * when only columns is set. layoutItems replaces it with the lane's pixel start.
     */
    private Point[] positions;
    private ArrayList<View> itemViews = new ArrayList<>(); // item views that shall be aligned along the grid
    private View headerView; // optional header that will be placed above the grid if provided
    private View footerView; // optional footer that will be placed below the grid if provided
    // cell-builder related
    private JSONObject config; // cell config as JSONObject
    private BindingRegistry bindings; // binding registry, if available
    private String configName; // name of the config resource, when configured with a "config-" reference
    private boolean ownsConfig = false; // if this instance owns the config-resource, the flag will be true
    private final String instanceId = UUID.randomUUID().toString(); // ID linked to config for saving resources per instance
    private ContentLoader contentHelper;
    private String detailAction;
    private String detailParameter;
    private String detailConfig;
    private String detailConfirm;
    private String detailTitle;
    private String detailTarget;
    private String detailAffinity;
    private String detailContent;
    private String detailStatistics;
    private boolean forwardContent;
    private String content;
    private JSONObject itemBadge;
    // content source related
    private String configKey;
    private ContentProvider2 contentSource;
    /**
     * Any added, changed or removed item rebuilds the whole collection.
     */
    private final UnreadBroadcastReceiver dataListener = new UnreadBroadcastReceiver() {

        @Override
        public void onUnreadCountsChanged(final Set<String> supportedActions) {
            rebuild();
        }

        @Override
        public void onItemStateChanged(final String str) {
            rebuild();
        }

        @Override
        public void onItemsStateChanged(final Set<String> supportedActions) {
            rebuild();
        }

    };
    private CellChangeReceiver cellManager;
    private ListCollector collectionEvent;
    private JSONObject itemBindingsKey;
    private List<CollectionSubscriber> itemEventListeners;
    private List<ActionSubscriber> eventListeners;
    private JSONObject longPressAction;
    private ScreenMode originAffinity;
    private Map<String, BindingRegistry> itemBindingsCache;

    public CellCollectionView(final Context context) {
        super(context);
        this.initialize();
    }

    /**
     * Measure the size of a view and return it as a point with the size represented as
     * x -> width and y -> height
     *
     * @param widthMeasureSpec  Spec as received by onMeasure
     * @param heightMeasureSpec Spec as received by onMeasure
     * @param child             The child view to measure
     * @return point with size
     */
    private Point measureChildSize(final int widthMeasureSpec, final int heightMeasureSpec, final View child) {
        final Point childDimensions = new Point(0, 0);
        if (child != null && child.getVisibility() == View.VISIBLE) {
            int childHeight = 0;
            int childWidth = 0;
            // measure child
            final ViewGroup.LayoutParams childParams = child.getLayoutParams();
            if (childParams instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) childParams;
                childHeight = margin.bottomMargin + margin.topMargin;
                childWidth = margin.leftMargin + margin.rightMargin;
                this.measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            } else {
                this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            childDimensions.y = childHeight
                    + child.getMeasuredHeight()
                    + horizontalSpacing; // Spacing applied to rows

            childDimensions.x = childWidth
                    + child.getMeasuredWidth();
        }
        return childDimensions;
    }

    /**
     * Despite its name, heightMeasureSpec receives the size part of the spec, not a packed spec.
     * With rows fixed, example: size 320, 3 rows, spacing 10 gives (320 - 20) / 3 = 100 per item.
     * With rows derived from columns, example: 7 items in 3 columns gives 3 rows and 100 each,
     * plus ceil(2 * 8 / 3) = 6 for 8 px of vertical padding, so 106.
     */
    private int computeHeightLimit(final int heightMeasureSpec, final Point headerDimensions, final Point footerDimensions) {
        int heightLimit = heightMeasureSpec - headerDimensions.y - footerDimensions.y; // default is the constraint's upper bound that is not overridden by a more restrictive value
        if (rows > 0) { // number of rows is explicitly set
            heightLimit = (heightMeasureSpec - (rows - 1) * horizontalSpacing) / rows;
        } else if (rows == 0 && columns > 0) { // dynamic set wrt number of columns
            final int nbrRows = (int) Math.ceil(itemViews.size() / (double) columns);
            if (nbrRows > 0) {
                final int childHeightLimit = (heightMeasureSpec - (nbrRows - 1) * horizontalSpacing) / nbrRows; // reduce single view limit to take spacing into account
                final int paddingAddition = (int) Math.ceil((nbrRows - 1) * (getPaddingTop() + getPaddingBottom()) / (double) nbrRows); // addition per view to account for the padding
                heightLimit = childHeightLimit + paddingAddition;
            }
        }
        return heightLimit;
    }

    /**
     * Width a single item may use; the parameter is a plain size. Example: 1000 px, 4 columns,
     * spacing 8 gives (1000 - 24) / 4 = 244, plus ceil(3 * 16 / 4) = 12 for 16 px of horizontal
     * padding, so 256. With no columns and no rows, the whole width is allowed.
     */
    private int computeWidthLimit(final int widthMeasureSpec) {
        int widthLimit;
        if (columns > 0) { // number of columns is explicitly set
            final int childWidthLimit = (widthMeasureSpec - (columns - 1) * verticalSpacing) / columns; // reduce single view limit to take spacing into account
            final int paddingAddition = (int) Math.ceil((columns - 1) * (getPaddingLeft() + getPaddingRight()) / (double) columns); // addition per view to account for the padding
            widthLimit = childWidthLimit + paddingAddition;
        } else if (columns == 0 && rows > 0) {//dynamic set wrt number of rows
            final int nbrColumns = (int) Math.ceil(itemViews.size() / (double) rows);
            if (nbrColumns > 0) {
                final int childWidthLimit = (widthMeasureSpec - (nbrColumns - 1) * verticalSpacing) / nbrColumns; // reduce single view limit to take spacing into account
                final int paddingAddition = (int) Math.ceil((nbrColumns - 1) * (getPaddingLeft() + getPaddingRight()) / (double) nbrColumns); // addition per view to account for the padding
                widthLimit = childWidthLimit + paddingAddition;
            } else {
                widthLimit = widthMeasureSpec;
            }
        } else {
            widthLimit = widthMeasureSpec; // default is the constraints upper bound that is not overridden by a more restrictive value
        }
        return widthLimit;
    }

    /**
     * Turns what placeItem recorded into pixel offsets and sets childrenSize to the grid's extent,
     * without padding, header or footer. With rows and columns both fixed, every lane gets its
     * natural size from the tracker extents. With only one fixed, that axis still holds a lane
     * index, which is swapped for the lane's start.
     */
    private void layoutItems(final int nbrItems, final MeasuredSize childrenSize,
                             final FlexLineTracker flexLine, final int[] rowExtents, final int[] columnExtents) {
        if (rows > 0 && columns > 0) { // Set natural sizes for both rows and columns
            final int[] rowPositions = new int[rows];
            int rowStart = 0;
            for (int i = 0; i < rows; i++) {
                rowPositions[i] = rowStart;
                rowStart = rowStart + (orientation == LinearLayout.HORIZONTAL ? flexLine.getMaxSize(i) : flexLine.getLineSize(i)) + horizontalSpacing;
            }
            childrenSize.height = rowStart - horizontalSpacing; // Remove last horizontal spacing
            final int[] columnPositions = new int[columns];
            int columnStart = 0;
            for (int i = 0; i < columns; i++) {
                columnPositions[i] = columnStart;
                columnStart = columnStart + (orientation == LinearLayout.HORIZONTAL ? flexLine.getLineSize(i) : flexLine.getMaxSize(i)) + verticalSpacing;
            }
            childrenSize.width = columnStart - verticalSpacing; // Remove last vertical spacing
            // Place views at the adequate place
            flexLine.setColumnCount(0);
            flexLine.setRowCount(0);
            for (int i = 0; i < nbrItems; i++) {
                positions[i] = new Point(columnPositions[flexLine.getColumnCount()], rowPositions[flexLine.getRowCount()]);
                if (orientation == LinearLayout.HORIZONTAL) {
                    flexLine.addColumn();
                    if (flexLine.getColumnCount() >= columns) { // line wrap-around
                        flexLine.setColumnCount(0);
                        flexLine.addRow();
                    }
                } else {
                    flexLine.addRow();
                    if (flexLine.getRowCount() >= rows) { // line wrap-around
                        flexLine.setRowCount(0);
                        flexLine.addColumn();
                    }
                }
                // A lane start plus an item can reach past the summed extents, so the size grows
                // to cover the farthest item.
                if ((positions[i].y + itemViews.get(i).getMeasuredHeight()) > childrenSize.height) {
                    childrenSize.height = positions[i].y + itemViews.get(i).getMeasuredHeight();
                }
                if ((positions[i].x + itemViews.get(i).getMeasuredWidth()) > childrenSize.width) {
                    childrenSize.width = positions[i].x + itemViews.get(i).getMeasuredWidth();
                }
            }
        } else if (rows > 0) { //Set only natural row heights
            final int[] rowPositions = new int[rows];
            int rowStart = 0;
            for (int i = 0; i < rows; i++) {
                rowPositions[i] = rowStart;
                // Empty rows take no space. Example: extents 40, 0, 50 with spacing 10 give starts
                // 0, 50, 50 and a height of 100.
                if (rowExtents[i] != 0) { // This row is not empty
                    rowStart = rowStart + rowExtents[i] + horizontalSpacing; // + whitespace
                }
            }
            childrenSize.height = rowStart - horizontalSpacing; // Remove last vertical spacing
            // Place views at the adequate place
            for (int i = 0; i < nbrItems; i++) {
                // (-1, -1) marks an item that did not fit within the fixed number of rows. It
                // keeps that marker so onLayout hides it.
                if (positions[i].x == -1 || positions[i].y == -1) {
                    // Do not move invisible views
                } else {
                    positions[i].y = rowPositions[positions[i].y];
                    if ((positions[i].x + itemViews.get(i).getMeasuredWidth()) > childrenSize.width) {
                        childrenSize.width = positions[i].x + itemViews.get(i).getMeasuredWidth();
                    }
                }
            }
        } else if (columns > 0) { //Set only natural column widths
            final int[] columnPositions = new int[columns];
            int columnStart = 0;
            for (int i = 0; i < columns; i++) {
                columnPositions[i] = columnStart;
                if (columnExtents[i] != 0) { // This column is not empty
                    columnStart = columnStart + columnExtents[i] + verticalSpacing; // + whitespace
                }
            }
            childrenSize.width = columnStart - verticalSpacing; // Remove last horizontal spacing
            // Place views at the adequate place
            flexLine.setColumnCount(0);
            flexLine.setRowCount(0);
            for (int i = 0; i < nbrItems; i++) {
                if (positions[i].x == -1 || positions[i].y == -1) {
                    // Do not move invisible views
                } else {
                    positions[i].x = columnPositions[positions[i].x];
                    if ((positions[i].y + itemViews.get(i).getMeasuredHeight()) > childrenSize.height) {
                        childrenSize.height = positions[i].y + itemViews.get(i).getMeasuredHeight();
                    }
                }
            }
        }
    }

    private int[] createColumnExtents(final FlexLineTracker flexLine) {
        int[] columnExtents = new int[]{};
        if (columns > 0) {
            columnExtents = new int[columns];
            if (orientation == LinearLayout.VERTICAL) {
                flexLine.allocateMaxSizes(columns); // each tracker column will influence one column
            } else {
                flexLine.allocateLineSizes(columns); // Each tracker line will influence one column
            }
        }
        return columnExtents;
    }

    private int[] createRowExtents(final FlexLineTracker flexLine) {
        int[] rowExtents = new int[]{};
        if (rows > 0) {
            rowExtents = new int[rows];
            if (orientation == LinearLayout.HORIZONTAL) {
                flexLine.allocateMaxSizes(rows); // each tracker column will influence one row
            } else {
                flexLine.allocateLineSizes(rows); // Each tracker line will influence one row
            }
        }
        return rowExtents;
    }

    /**
     * Records item i in the tracker and the extent arrays. Margins are passed in separately and
     * counted into every extent. With both counts fixed, only the tracker extents are updated; the
     * positions are assigned later in layoutItems. With one count fixed, positions[i] receives
     * (main, cross) lane data. An item whose lane falls beyond the fixed count is marked (-1, -1).
     */
    private void placeItem(final View child, final int i, final int widthMeasureSpec,
                           final int heightMeasureSpec, final FlexLineTracker flexLine, final int[] rowExtents,
                           final int[] columnExtents, final int horizontalMargin, final int verticalMargin) {
        if (orientation == LinearLayout.HORIZONTAL) {
            if (rows > 0) {
                if (columns > 0) { // Constraint (rows==m,columns==n), when layouting see if m and n actually fits, otherwise make invisible
                    flexLine.updateMaxSize(flexLine.getRowCount(), child.getMeasuredHeight() + verticalMargin);
                    flexLine.updateLineSize(flexLine.getColumnCount(), child.getMeasuredWidth() + horizontalMargin);
                    flexLine.addColumn();
                    if (flexLine.getColumnCount() >= columns) { // line wrap-around
                        flexLine.setColumnCount(0);
                        flexLine.addRow();
                    }
                } else { // Constraint (rows==m,columns==0)
                    // Wraps along the width available to the whole view. This width is
                    // Integer.MAX_VALUE when the parent leaves width unspecified, so every item
                    // then stays in the first row.
                    flexLine.placeItem(child.getMeasuredHeight() + verticalMargin, child.getMeasuredWidth() + horizontalMargin, verticalSpacing, widthMeasureSpec);
                    if (flexLine.getCurrentLine() < rows) { // The view shall be visible, find a place for it
                        if (rowExtents[flexLine.getCurrentLine()] < child.getMeasuredHeight() + verticalMargin) { // set row extent to include child
                            rowExtents[flexLine.getCurrentLine()] = child.getMeasuredHeight() + verticalMargin;
                        }
                        positions[i] = new Point(flexLine.getCurrentPosition(), flexLine.getCurrentLine());
                    } else { // This is contrary to the constrained number of rows, make invisible
                        positions[i] = new Point(-1, -1);
                    }
                }
            } else {
                if (columns > 0) { // Constraint (rows==0,columns==n)
                    flexLine.moveToShortestLine(child.getMeasuredHeight() + verticalMargin, horizontalSpacing);
                    if (columnExtents[flexLine.getCurrentPosition()] < child.getMeasuredWidth() + horizontalMargin) { // set column extent to include child
                        columnExtents[flexLine.getCurrentPosition()] = child.getMeasuredWidth() + horizontalMargin;
                    }
                    positions[i] = new Point(flexLine.getCurrentPosition(), flexLine.getCurrentLine());
                } else { // Constraint (rows==0,columns==0)
                    // This case should not ever occur. During on-measure a very large thin strip is used (Integer.MAX_VALUE)
                    Timber.w("This case should not occur, something may appear in the future");
                }
            }
        } else { //orientation == LinearLayout.VERTICAL
            if (columns > 0) {
                if (rows > 0) { // Constraint (rows==m,columns==n), when layouting see if m and n actually fits, otherwise make invisible
                    flexLine.updateLineSize(flexLine.getRowCount(), child.getMeasuredHeight() + verticalMargin);
                    flexLine.updateMaxSize(flexLine.getColumnCount(), child.getMeasuredWidth() + horizontalMargin);
                    flexLine.addRow();
                    if (flexLine.getRowCount() >= rows) { // line wrap-around
                        flexLine.setRowCount(0);
                        flexLine.addColumn();
                    }
                } else { // Constraint (rows==0,columns==n)
                    flexLine.placeItem(child.getMeasuredWidth() + horizontalMargin, child.getMeasuredHeight() + verticalMargin, horizontalSpacing, heightMeasureSpec);
                    if (flexLine.getCurrentLine() < columns) { // The view shall be visible, find a place for it
                        if (columnExtents[flexLine.getCurrentLine()] < child.getMeasuredWidth() + horizontalMargin) { // set column extent to include child
                            columnExtents[flexLine.getCurrentLine()] = child.getMeasuredWidth() + horizontalMargin;
                        }
                        positions[i] = new Point(flexLine.getCurrentLine(), flexLine.getCurrentPosition());
                    } else { // This is contrary to the constrained number of columns, make invisible
                        positions[i] = new Point(-1, -1);
                    }
                }

            } else {
                if (rows > 0) { // Constraint (rows==m,columns==0)
                    flexLine.moveToShortestLine(child.getMeasuredWidth() + horizontalMargin, verticalSpacing);
                    if (rowExtents[flexLine.getCurrentPosition()] < child.getMeasuredHeight() + verticalMargin) { // set row extent to include child
                        rowExtents[flexLine.getCurrentPosition()] = child.getMeasuredHeight() + verticalMargin;
                    }
                    // Also feeds the tracker's line sizes, in addition to rowExtents.
                    flexLine.updateLineSize(flexLine.getCurrentPosition(), child.getMeasuredHeight() + verticalMargin);
                    positions[i] = new Point(flexLine.getCurrentLine(), flexLine.getCurrentPosition());
                } else { // Constraint (rows==0,columns==0)
                    // This case should not ever occur. During on-measure a very large thin strip is used (Integer.MAX_VALUE)
                    Timber.w("This case should not occur, something may appear in the future");
                }

            }
        }
    }

    private void shiftColumns(final int startIndex, final int nbrItems, final int index) {
        for (int i = startIndex; i < nbrItems; i++) {
            if (isShifted(i, index, columns)) {
                positions[i].x++;
            }
        }
    }

    private void shiftRows(final int startIndex, final int nbrItems, final int index) {
        for (int i = startIndex; i < nbrItems; i++) {
            if (isShifted(i, index, rows)) {
                positions[i].y++;
            }
        }
    }

    /**
     * modulo must be positive; applySpacing only calls this with a positive count.
     */
    private boolean isShifted(final int i, final int index, final int modulo) {
        return i % modulo > index;
    }

    /**
     * Unregister the collectors for rebuilding the collection view
     */
    private void unregisterEventListeners() {
        // Removing through the iterator leaves the list empty, so repeated calls register nothing
        // twice and unregister nothing twice.
        final Iterator<ActionSubscriber> subscriberIterator = eventListeners.iterator();
        while (subscriberIterator.hasNext()) {
            final ActionSubscriber subscriber = subscriberIterator.next();
            EventBus2.Companion.unsubscribe(getContext(), subscriber);
            subscriberIterator.remove();
        }
    }

    private void unregisterItemEventListeners() {
        final Iterator<CollectionSubscriber> subscriberIterator = itemEventListeners.iterator();
        while (subscriberIterator.hasNext()) {
            final CollectionSubscriber subscriber = subscriberIterator.next();
            EventBus2.Companion.unsubscribe(getContext(), subscriber);
            subscriberIterator.remove();
        }
    }

    private void applyBadgeStyle(final View badgeView, final ContentNode item) {
        BadgeHelper.populateBadge(badgeView,
                BadgeType.fromValue(BindingResolver.resolveTextFromString(getContext(),
                itemBadge.optString("type"), item)),
                BindingResolver.resolveTextFromString(getContext(), itemBadge.optString("value"), item),
                BindingResolver.resolveTextFromString(getContext(), itemBadge.optString("override"), item));
    }

    // Cell-builder
    /**
     * Load cell configuration from the attached configuration file.
     */
    private void reloadConfig() {
        // Reads the named resource stored for this instance. A read or parse failure sets config
        // to null, and rebuild then shows nothing.
        final ResourceLoader loader = new ResourceLoader(getContext(), instanceId);
        JSONObject cellConfig;
        try {
            final String cell = loader.readVerifiedString(configName);
            cellConfig = new JSONObject(cell);
        } catch (IOException e) {
            Timber.e(e, "Could not get hold of resource");
            cellConfig = null;
        } catch (JSONException e) {
            Timber.e(e, "Could not get valid JSON configuration");
            cellConfig = null;
        }
        // The old cell watcher is dropped so that rebuild registers a fresh one for the cells of
        // the new config.
        if (cellManager != null) {
            cellManager.unregister();
            cellManager = null;
        }
        this.config = cellConfig;
        // Cached item bindings were built from the previous config, so they are cleared.
        itemBindingsCache.clear();
        this.dataListener.unregister(getContext());
        // The content source must be updated before reloadContent, which loads through it.
        this.updateContentSource();
        this.reloadContent();
        this.rebuild();
    }

    /**
     * Content set with setContent takes precedence. The config's "content" is used only when none
     * was set, and once copied it stays even across config reloads. The loader reports back
     * through onLoaded, which rebuilds.
     */
    private void reloadContent() {
        // reload content from config
        if (config != null && content == null) {
            // If this cell has no content attached, check config for content
            content = config.optString("content", null);
        }
        // load content through the content helper
        contentHelper.loadFromString(getContext(), content, contentSource, config, this);
    }

    /**
     * Keeps the current source while the provider key is unchanged. The old source is closed
     * before a new one is created, and the new one reports its changes to this view.
     */
    private void updateContentSource() {
        // if configKey has been configured, no point in reconfiguring if nothing has changed
        if (configKey != null) {
            final String potentialKey = CellConfig.getContentProvider(config);
            if (configKey.equals(potentialKey)) {
                return;
            }

        }

        // create/recreate local content source if necessary
        if (contentSource != null) {

            contentSource.close();
            contentSource = null;
        }
        configKey = CellConfig.getContentProvider(config);
        contentSource = ContentProviderFactory.create(getContext(), configKey);
        contentSource.setListener(this);
    }

    /**
     * Clearing first makes the listener track only the current config and content.
     */
    private void bindContent(final JSONObject config, final ContentArray content) {
        dataListener.clearCounts();
        dataListener.collectBadges(getContext(), config, content);
        dataListener.register(getContext());
    }

    /**
     * Wraps the item view in a badge frame. The configured badge cell is used if it exists and
     * builds; otherwise the default frame is inflated. The frame takes over the item's layout
     * params, which must be MarginLayoutParams, and the item then fills the frame.
     */
    private View createBadge(final String defaultCell, final ContentNode item, final View child) {
        FrameLayout badgeView = null;
        final CellProvider cellProvider = ActionHandlers.getHandler(getContext());
        if (!TextUtils.isEmpty(defaultCell) && cellProvider.hasCell(defaultCell)) {
            try {
                badgeView = (FrameLayout) cellProvider.createCell(getContext(), defaultCell, this);
            } catch (CellNotFoundException e) {
                Timber.w(e, "No cell configuration for badge");
            } catch (CellBuildException e) {
                Timber.w(e, "Invalid badge configuration");
            }
        }
        if (badgeView == null) {
            badgeView = (FrameLayout) LayoutInflater.from(getContext()).inflate(LayoutIds.badge_frame, this, false);
            BadgeHelper.initMenuBadge(badgeView, ThemeManager2.getTheme(getContext()));
        }
        badgeView.setLayoutParams((MarginLayoutParams) child.getLayoutParams());
        // Elevation is moved to the frame so that the shadow belongs to the outer view. Elevation
        // exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            badgeView.setElevation(child.getElevation());
            child.setElevation(0);
        }
        child.setLayoutParams(new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 places the item below any badge content already in the frame.
        badgeView.addView(child, 0);
        applyBadgeStyle(badgeView, item);
        return badgeView;
    }

    /**
     * Nothing is attached unless the section config has an "action". The content node and content
     * array are read at click time.
     */
    private void attachClickAction(final View view, final JSONObject config) {
        if (config != null && config.has("action")) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Action.ActionBuilder builder = new Action.ActionBuilder();
                    builder.applyJson(getContext(), config, contentHelper.getCurrentItem(), true);
                    if (forwardContent) {
                        builder.setContentList(contentHelper.getContent());
                    }
                    builder.execute(getContext());
                }
            });
        }
    }

    /**
     * The parameter and content array are captured now. The other detail settings are fields read
     * at click time, so they reflect the latest rebuild. A "title" from the item bindings wins
     * over detailtitle.
     */
    private void attachDetailClick(final ContentNode item, final View itemView) {
        final Context context = getContext();
        final String parameter = BindingResolver.resolveTextFromString(context, detailParameter, item);
        final ContentArray content = this.contentHelper.getContent();
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Action.ActionBuilder builder = new Action.ActionBuilder();
                builder.setAffinityResolved(context, detailAffinity, item);
                builder.setContentResolved(context, detailContent, item);
                builder.setConfirm(context, detailConfirm, item);
                builder.setConfigResolved(context, detailConfig, item);
                builder.setActionResolved(context, detailAction, item);
                builder.setTargetResolved(context, detailTarget, item);
                builder.setStatisticsResolved(context, detailStatistics, item);
                builder.setParameter(parameter);
                builder.setSelectionContent(item);
                builder.setDefaultAffinity(originAffinity);
                String title = getItemBindings(item).getBoundValue(context, "title", item);
                if (TextUtils.isEmpty(title)) {
                    builder.setTitleResolved(context, detailTitle, item);
                } else {
                    builder.setTitle(title);
                }
                if (forwardContent) {
                    builder.setContentList(content);
                }
                builder.execute(context);
            }
        });
    }

    /**
     * The message text is resolved against the content string parsed as JSON, or without content
     * if that fails. If the message itself parses as a JSON object, it also serves as the click
     * action. The view is added to itemViews so that it is laid out as a grid item.
     */
    private void addEmptyMessage() {
        final TextView emptyMessageView = new TextView(getContext());
        emptyMessageView.setId(ViewIds.empty_message);
        JsonNode cellBinder = null;
        try {
            if (content != null) {
                cellBinder = new JsonNode(content);
            }
        } catch (JSONException e) {
            // Be quiet
        }
        final String message = config.optString("emptymessage");
        emptyMessageView.setText(BindingResolver.resolveTextFromString(getContext(), message, cellBinder));
        if (message != null) {
            try {
                final JSONObject action = new JSONObject(message);
                emptyMessageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final Action.ActionBuilder builder = new Action.ActionBuilder();
                        builder.applyJson(getContext(), action, null, true);
                        builder.setDefaultAffinity(originAffinity);
                        builder.execute(getContext());
                    }
                });
            } catch (JSONException e) {
                // Not valid action, do not set onClick-listener
            }
        }
        addView(emptyMessageView);
        itemViews.add(emptyMessageView);

        // apply style to new empty message
        final ThemeManager theme = ThemeManager2.getTheme(getContext());
        new ViewStyler(getContext(), theme, emptyMessageView).styleText(ViewIds.empty_message, "emptyMessage");

    }

    private void attachLongPress(final ContentNode item, final View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
                actionBuilder.applyJson(getContext(), longPressAction, item, true);
                actionBuilder.execute(getContext());
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }


    /**
     * A malformed entry is logged and skipped, and the remaining entries still register.
     */
    private void registerEventListeners() {
        if (config != null && config.has("eventlisteners")) {
            try {
                final JSONArray triggers = config.getJSONArray("eventlisteners");
                for (int i = 0; i < triggers.length(); ++i) {
                    try {
                        final ActionSubscriber subscriber = ActionSubscriber.create(getContext(), triggers.getJSONObject(i), contentHelper.getCurrentItem());
                        EventBus2.Companion.subscribe(getContext(), subscriber, subscriber.getTopic());
                        eventListeners.add(subscriber);
                    } catch (JSONException e) {
                        Timber.e(e, "Could not create event listener");
                    }
                }
            } catch (JSONException e) {
                Timber.e(e, "Invalid %s configuration", "eventlisteners");
            }
        }
    }

    /**
     * Requires the collection event from the view's String tag. A malformed entry throws out of
     * the loop, so the entries after it are not registered.
     */
    private void registerItemEventListeners() {
        if (collectionEvent == null) return;
        if (config != null && config.has("itemeventlisteners")) {
            try {
                final JSONArray triggers = config.getJSONArray("itemeventlisteners");
                for (int i = 0; i < triggers.length(); ++i) {
                    final CollectionSubscriber subscriber = CollectionSubscriber.create(getContext(), triggers.getJSONObject(i), contentHelper.getContent(), collectionEvent);
                    EventBus2.Companion.subscribe(getContext(), subscriber, subscriber.getTopic());
                    itemEventListeners.add(subscriber);
                }
            } catch (JSONException e) {
                Timber.e(e, "Invalid %s configuration", "eventlisteners");
            }
        }
    }

    /**
     * A section may be an object with a "cell" name or just a cell name string. The cell watcher
     * must exist, which rebuild ensures. The view is added as a child but not to itemViews, so it
     * takes no grid slot.
     */
    private View createSection(final String configKey) {
        final JSONObject sectionConfig = this.config.optJSONObject(configKey);
        String actionId;
        if (sectionConfig != null && sectionConfig.has("cell")) {
            actionId = BindingResolver.resolveTextFromString(getContext(), sectionConfig.optString("cell"), contentHelper.getCurrentItem());
        } else {
            actionId = BindingResolver.resolveTextFromString(getContext(), this.config.optString(configKey), contentHelper.getCurrentItem());
        }
        cellManager.watchCell(actionId);
        final View view = ActionHandlerProvider.getActionHandler(getContext()).createNamedView(getContext(), this, actionId, LayoutIds.dynamic_cell, bindings, contentHelper.getCurrentItem(), null);
        attachClickAction(view, sectionConfig);
        addView(view);
        return view;
    }

    /**
     * The view's tag must be a String id. Any other tag leaves item event listeners disabled.
     */
    private void loadCollectionEvent() {
        try {
            final Object tag = getTag();
            if (tag instanceof String) {
                final String id = (String) tag;
                collectionEvent = new ListCollector(getContext(), id, contentHelper.getContent());
            } else {
                Timber.w("TAG not a String:%s", tag);
                collectionEvent = null;
            }
        } catch (final JSONException e) {
            Timber.e(e, "Can not read content, no collection event");
            collectionEvent = null;
        }
    }

    /**
     * The bindings key is resolved per item and cached by its resolved value. A missing key or
     * array returns EMPTY, which is not cached and is looked up again each time. A cached registry
     * keeps the origin affinity in effect when it was built.
     */
    private BindingRegistry getItemBindings(final ContentNode item) {
        final String unresolvedKey = BindingResolver.resolveTextFromSource(getContext(), itemBindingsKey, item);
        if (TextUtils.isEmpty(unresolvedKey)) {
            Timber.d("No item bindings key for item %s", item);
            return BindingRegistry.EMPTY;
        }
        BindingRegistry bindings = itemBindingsCache.get(unresolvedKey);
        if (bindings != null) return bindings;
        JSONArray jsonBindings = JsonUtils.getJSONArrayByPath(config, unresolvedKey);
        if (jsonBindings == null) {
            Timber.d("No item bindings for item %s", item);
            return BindingRegistry.EMPTY;
        }
        bindings = new BindingRegistry(jsonBindings);
        bindings.setState(this.originAffinity);
        itemBindingsCache.put(unresolvedKey, bindings);
        return bindings;
    }

    /**
     * Spreads spare space inside the bounding box one pixel per pass. Each pass of the width loop
     * moves every item from index i onward whose index modulo columns is greater than currentRow
     * one pixel to the right. It then advances i and currentRow, and currentRow wraps at columns.
     * The height loop does the same with rows and y. There is spare space only when the limit
     * exceeds the used size. Both loops also need a positive spacing and a positive count, which
     * keeps the modulo in isShifted away from zero. The work grows with spare pixels times items.
     */
    private void applySpacing(final int nbrItems, final int widthLimit, final int usedWidth, final int heightLimit, final int usedHeight) {
        // When columns are set and num columns is > 0:
        // 1. calculate how much width (per column) and height (per row) is needed to make all items visible
        // 2. if this value is lower/higher than height-/widthLimit shift views by the difference so that we get homogeneous views
        // When columns are set and num columns is 0 (columns are dynamically set in relation of the number of rows):
        // nothing can be done (the complication here would be that one would have to gradually change the varying widths). Happy view-wrapping ;-)
        // Expect: just like above with "hardcoded" # columns + var number of rows, but then with shift on width instead of height:
        // 1. calculate how much width (per column) and height (per row) is needed to make all items visible
        // 2. if this value is lower/higher than height-/widthLimit shift views by the difference so that we get homogeneous views
        if (widthLimit > usedWidth && verticalSpacing > 0 && columns > 0) {
            // Example: columns 3, six items, 2 spare pixels. Pass one (i 1, currentRow 0) moves
            // items 1, 2, 4 and 5. Pass two (i 2, currentRow 1) moves items 2 and 5. So column 1
            // ends up 1 px further right and column 2 ends up 2 px further right.
            int currentRow = 0;
            int remainingColumnWidth = widthLimit - usedWidth;
            for (int i = 1; remainingColumnWidth > 0; ) {
                shiftColumns(i, nbrItems, currentRow);
                i++;
                remainingColumnWidth--;
                currentRow++;
                if (currentRow == columns) {
                    currentRow = 0;
                }
            }
        }
        if (heightLimit > usedHeight && horizontalSpacing > 0 && rows > 0) {
            int currentColumn = 0;
            int remainingRowHeight = heightLimit - usedHeight;
            for (int i = 1; remainingRowHeight > 0; ) {
                shiftRows(i, nbrItems, currentColumn);
                i++;
                remainingRowHeight--;
                currentColumn++;
                if (currentColumn == rows) {
                    currentColumn = 0;
                }
            }
        }
    }

    /**
     * These collections must exist before any setter or callback runs.
     */
    private void initialize() {
        itemBindingsCache = new HashMap<>();
        itemEventListeners = new ArrayList<>();
        eventListeners = new ArrayList<>();
        setContentHelper(new ContentLoader());
    }


    @Override
    public void onLoaded() {
        rebuild();
    }

    /**
     * Updates are ignored once the hosting activity is destroyed. The own instance id means this
     * view's config resource changed; any other id reloads content only.
     */
    @Override
    public void onLocaleChanged(final String id) {
        final Context context = getContext();
        // ignore updates while the activity is destroyed
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            if (activity.isDestroyed()) {
                return;
            }
        }
        // reload config|content if triggered
        if (!TextUtils.isEmpty(id) && id.equals(instanceId)) {
            reloadConfig();
        } else {
            reloadContent();
        }
    }

    /**
     * Rebuild the collection view using current config and contentHelper
     */
    protected void rebuild() {
        // The header, footer and item list are reset first. A null config then leaves the view
        // empty but still watching for cell changes.
        headerView = null;
        footerView = null;
        itemViews = new ArrayList<>();

        if (this.cellManager == null) {
            this.cellManager = new CellChangeReceiver(getContext(), this);
            this.cellManager.register();
        }
        removeAllViews();
        if (config == null) {
            return;
        }

        final JSONArray bindingsArray = config.optJSONArray("bindings");
        bindings = null;
        if (bindingsArray != null) {
            bindings = new BindingRegistry(bindingsArray);
        }

        // Listeners are unregistered before they are registered again, so repeated rebuilds do not
        // stack subscribers. The collection event must be loaded before the item listeners, which
        // need it.
        unregisterItemEventListeners();
        unregisterEventListeners();
        loadCollectionEvent();
        registerItemEventListeners();
        registerEventListeners();
        // Read config
        int numItems = -1;
        if (config != null) {
            String itemBindingKeyString = config.optString("itembindingskey", "itembindings");
            itemBindingsKey = BindingResolver.toSource(itemBindingKeyString);
            detailAction = config.optString("detailaction");
            detailParameter = config.optString("detailparameter");
            detailConfig = config.optString("detailconfig");
            detailConfirm = config.optString("detailconfirm");
            detailContent = config.optString("detailcontent");
            detailAffinity = config.optString("detailaffinity");
            detailTitle = config.optString("detailtitle");
            detailTarget = config.optString("detailtarget");
            detailStatistics = config.optString("detailstatistics");
            forwardContent = config.optBoolean("forwardcontent");
            longPressAction = config.optJSONObject("longpressaction");
            itemBadge = config.optJSONObject("itembadge");

            if (config.has("header")) {
                headerView = createSection("header");
            }
            if (config.has("footer")) {
                footerView = createSection("footer");
            }
            // -1 means no item limit.
            numItems = config.optInt("itemlimit", -1);
        }

        // Rows and columns both explicitly set? Then at most rows * columns items are shown
        if (rows > 0 && columns > 0 && ((rows * columns) < numItems || numItems == -1)) {
            numItems = rows * columns;
        }

        if (config != null && contentHelper.getContent() != null && contentHelper.getContent().size() > 0) {
            bindContent(config, contentHelper.getContent());
            if (numItems > contentHelper.getContent().size()) {
                numItems = contentHelper.getContent().size();
            }
            // no itemlimit, just set the number of items to the size of the content
            if (numItems == -1) {
                numItems = contentHelper.getContent().size();
            }

            final JSONObject layout = config.optJSONObject("layout");
            // Items are built only when a "layout" object is configured. Otherwise only the header
            // and footer appear.
            if (layout != null) {
                // get badge cell if configured
                final String defaultBadgeCell = layout.optString("badgecell", null);

                for (int i = 0; i < numItems; i++) {
                    final ContentNode item = contentHelper.getContent().get(i);
                    final String cell = BindingResolver.resolveTextFromString(getContext(), layout.optString("cell"), item);
                    // Watching the cell makes a change to its definition trigger onCellsChanged and
                    // a full rebuild.
                    cellManager.watchCell(cell);
                    View view = ActionHandlerProvider.getActionHandler(getContext()).createViewWithStyle(getContext(), this,
                            cell, LayoutIds.dynamic_cell, getItemBindings(item), item, null, i);
                    if (!TextUtils.isEmpty(detailAction)) {
                        attachDetailClick(item, view);
                    }
                    if (longPressAction != null) {
                        attachLongPress(item, view);
                    }
                    if (itemBadge != null) {
                        // The badge frame replaces the item view in the grid and becomes the entry
                        // in itemViews.
                        view = createBadge(defaultBadgeCell, item, view);
                    }
                    addView(view);
                    itemViews.add(view);

                }
            }
        } else if (config != null && config.has("emptymessage")) {
            addEmptyMessage();
        }

        invalidate();
    }

    @Override
    public void onCellsChanged() {
        rebuild();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // register actionListeners
        unregisterItemEventListeners();
        unregisterEventListeners();
        registerEventListeners();
        registerItemEventListeners();
    }

    /**
     * The sync entry is removed only for a config this instance registered. The cell watcher is
     * nulled so that a later rebuild registers a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // if non-argument configuration was used, remove the configFile entry from ResourceLoader
        if (ownsConfig) {
            ResourceLoader.removeSyncEntry(getContext(), instanceId);
        }

        // close contentSource
        if (contentSource != null) {
            contentSource.close();
        }

        if (this.cellManager != null) {
            this.cellManager.unregister();
            this.cellManager = null;
        }

        // unregister actionListeners
        unregisterItemEventListeners();
        unregisterEventListeners();
        this.dataListener.unregister(getContext());
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        int currentLeft = getPaddingLeft();
        int currentTop = getPaddingTop();

        if (headerView != null) {
            int childLeft = currentLeft;
            int childTop = currentTop;
            int childRight = childLeft + headerView.getMeasuredWidth();
            int childBottom = childTop + headerView.getMeasuredHeight();
            final ViewGroup.LayoutParams childParams = headerView.getLayoutParams();
            if (childParams instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) childParams;
                childLeft = childLeft + margin.leftMargin;
                childTop = childTop + margin.topMargin;
                childRight = childLeft + headerView.getMeasuredWidth();
                childBottom = childTop + headerView.getMeasuredHeight();
                // Header margins push the grid down by the full top and bottom margin.
                currentTop = currentTop + margin.topMargin + margin.bottomMargin;
            }
            // Place the child
            headerView.layout(childLeft, childTop, childRight, childBottom);
            // Items are placed below the header
            currentTop = currentTop + headerView.getMeasuredHeight() + horizontalSpacing;
        }

        int bottomMostItem = currentTop;
        int nbrChildren = 0;
        if (itemViews != null) {
            nbrChildren = itemViews.size();
        }
        // Bounded by positions as well, since rebuild can replace itemViews after the last
        // measure.
        for (int i = 0; i < nbrChildren && i < positions.length; i++) {
            final View child = itemViews.get(i);
            if (positions[i] == null || positions[i].x == -1 || positions[i].y == -1) {
                // Do not draw invisible views
                child.setVisibility(View.GONE);
            } else {
                int childLeft = currentLeft + positions[i].x;
                int childTop = currentTop + positions[i].y;
                int childRight = childLeft + child.getMeasuredWidth();
                int childBottom = childTop + child.getMeasuredHeight();
                // Add any margins to the measurements
                int verticalMargins = 0;
                final ViewGroup.LayoutParams childParams = child.getLayoutParams();
                if (childParams instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) childParams;
                    childLeft = childLeft + margin.leftMargin;
                    childTop = childTop + margin.topMargin;
                    childRight = childLeft + child.getMeasuredWidth();
                    childBottom = childTop + child.getMeasuredHeight();
                    verticalMargins = margin.bottomMargin;
                }
                // Place the child
                child.layout(childLeft, childTop, childRight, childBottom);
                // The footer goes below the lowest item including its bottom margin, plus one row
                // gap.
                int childBottomMostPoint = childBottom + verticalMargins;
                if (bottomMostItem < childBottomMostPoint) {
                    bottomMostItem = childBottomMostPoint; // new extremity found
                }
            }
        }

        if (footerView != null) {
            int childLeft = currentLeft;
            int childTop = bottomMostItem + this.horizontalSpacing;
            int childRight = childLeft + footerView.getMeasuredWidth();
            int childBottom = childTop + footerView.getMeasuredHeight();
            final ViewGroup.LayoutParams childParams = footerView.getLayoutParams();
            if (childParams instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) childParams;
                childLeft = childLeft + margin.leftMargin;
                childTop = childTop + margin.topMargin;
                childRight = childLeft + footerView.getMeasuredWidth();
                childBottom = childTop + footerView.getMeasuredHeight();
            }
            // Place the child
            footerView.layout(childLeft, childTop, childRight, childBottom);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int nbrItems;
        if (itemViews != null) {
            nbrItems = itemViews.size();
        } else {
            nbrItems = 0;
        }

        final MeasuredSize size = new MeasuredSize();
        final int viewWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int viewWidthUpperConstraint = MeasureSpec.getSize(widthMeasureSpec);
        final int viewHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int viewHeightUpperConstraint = MeasureSpec.getSize(heightMeasureSpec);

        /** Per view constraints**/
        final Point headerSize = measureChildSize(widthMeasureSpec, heightMeasureSpec, headerView);
        final Point footerSize = measureChildSize(widthMeasureSpec, heightMeasureSpec, footerView);
        // Items are measured with the parent's mode but with the per-item limit as the size.
        final int childWidthSpecMode = viewWidthMode;
        int childHeightSpecMode = viewHeightMode;

        int widthLimit;
        int heightLimit;
        if (viewWidthMode == MeasureSpec.EXACTLY || viewWidthMode == MeasureSpec.AT_MOST) { // The parent wants an exact size or a maximum, pass it to the child as a constraint
            widthLimit = computeWidthLimit(viewWidthUpperConstraint);
        } else {
            // Let the view's children be unconstrained by width
            widthLimit = Integer.MAX_VALUE; // these constraints are just used when measuring, they never become the view's actual size
            viewWidthUpperConstraint = Integer.MAX_VALUE;
        }
        if (viewHeightMode == MeasureSpec.EXACTLY || viewHeightMode == MeasureSpec.AT_MOST) { // The parent wants an exact size or a maximum, pass it to the child as a constraint
            heightLimit = computeHeightLimit(viewHeightUpperConstraint, headerSize, footerSize);
        } else {
            // Let the view's children be unconstrained by height
            heightLimit = Integer.MAX_VALUE;// these constraints are just used when measuring, they never become the view's actual size
            viewHeightUpperConstraint = Integer.MAX_VALUE;
        }
        // Fresh each pass; every item needs a slot even if it ends up hidden. The extent arrays
        // are sized here from rows and columns.
        positions = new Point[nbrItems]; // All items needs a position, even if it is not visible
        final FlexLineTracker flexLine = new FlexLineTracker();
        final int[] rowExtents = createRowExtents(flexLine);
        final int[] columnExtents = createColumnExtents(flexLine);
        // Read measurements from child
        boolean requestedHeightMatchParent = false;
        boolean requestedWidthMatchParent = false;
        try {
            for (int i = 0; i < nbrItems; i++) {
                final View child = itemViews.get(i);
                int childWidthSpec = MeasureSpec.makeMeasureSpec(widthLimit, childWidthSpecMode);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(heightLimit, childHeightSpecMode);
                int childHorizontalAddition = 0;
                int childVerticalAddition = 0;
                final ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
                if (childLayoutParams instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) childLayoutParams;
                    childHorizontalAddition = margin.leftMargin + margin.rightMargin;
                    childVerticalAddition = margin.topMargin + margin.bottomMargin;
                    this.measureChildWithMargins(child, childWidthSpec, 0, childHeightSpec, 0);
                } else {
                    this.measureChild(child, childWidthSpec, childHeightSpec);
                }
                if (childLayoutParams.height == LayoutParams.MATCH_PARENT) {
                    requestedHeightMatchParent = true;
                }
                if (childLayoutParams.width == LayoutParams.MATCH_PARENT) {
                    requestedWidthMatchParent = true;
                }
                placeItem(child, i, viewWidthUpperConstraint, viewHeightUpperConstraint, flexLine, rowExtents, columnExtents, childHorizontalAddition, childVerticalAddition);
            }
            layoutItems(nbrItems, size, flexLine, rowExtents, columnExtents);
        } catch (final IndexOutOfBoundsException e) {
            Timber.e(e, "This should not happen, error in algorithm or wrong number of views");
        }
        // Add header and footer
        size.height = size.height + headerSize.y + footerSize.y;
        size.height = size.height + getPaddingTop() + getPaddingBottom();
        if (headerView != null && size.width < headerSize.x) {
            size.width = headerSize.x;
        }
        if (footerView != null && size.width < footerSize.x) {
            size.width = footerSize.x;
        }
        size.width = size.width + getPaddingLeft() + getPaddingRight();
        boolean compressedWidth = false;
        // The view takes the parent's full width when the parent demands it exactly. It also does
        // so under AT_MOST when any item asked for MATCH_PARENT; otherwise it wraps its items. The
        // height is handled the same way below.
        if ((MeasureSpec.AT_MOST == viewWidthMode && requestedWidthMatchParent) || MeasureSpec.EXACTLY == viewWidthMode) { // The view itself needs to be constrained
            compressedWidth = true;
        }
        boolean compressedHeight = false;
        if ((MeasureSpec.AT_MOST == viewHeightMode && requestedHeightMatchParent) || MeasureSpec.EXACTLY == viewHeightMode) { // The view itself needs to be constrained
            compressedHeight = true;
        }
        // Check if it's possible to shift views so that they fill the bounding box
        applySpacing(nbrItems,
                compressedWidth ? viewWidthUpperConstraint : size.width, size.width,
                compressedHeight ? viewHeightUpperConstraint : size.height, size.height);
        /** Take the view's size as what the parent wanted if it wanted us to have exact size, otherwise take children's size! **/
        final int resultWidth = compressedWidth ? viewWidthUpperConstraint : size.width;
        final int resultHeight = compressedHeight ? viewHeightUpperConstraint : size.height;
        final int width = MeasureSpec.makeMeasureSpec(resultWidth, viewWidthMode);
        final int height = MeasureSpec.makeMeasureSpec(resultHeight, viewHeightMode);
        // Set measured dimension as the one that was used for layout
        setMeasuredDimension(width, height);
    }

    // --- PROPERTY SETTERS ---
    public void setColumns(final int columns) {
        this.columns = columns;
    }

    /**
     * A "config-" name is loaded as a resource and registered for sync under this instance's id.
     * onLocaleChanged with that id reloads it, and detaching removes the entry. Inline JSON is
     * applied without a rebuild here. If it does not parse, the previous config stays. config is
     * never null afterwards; it falls back to an empty object.
     */
    public void setConfig(final String config) {
        if (config != null) {
            if (config.startsWith("config-")) {
                // non-argument configuration
                this.configName = config;
                ResourceLoader.recordSyncFile(getContext(), this, instanceId);
                ResourceLoader.recordSyncEntry(getContext(), instanceId, config);
                ownsConfig = true;
                reloadConfig();
            } else {
                try {
                    JSONObject obj = new JSONObject(config);
                    this.config = obj;
                    this.updateContentSource();
                    this.reloadContent();
                } catch (JSONException e) {
                    Timber.e(e, "Configuration not a valid JSONObject");
                }
            }
        }
        if (this.config == null) {
            this.config = new JSONObject();
        }
    }

    /**
     * Must be called before setConfig to take precedence over the config's "content".
     */
    public void setContent(final String content) {
        this.content = content;
    }

    protected void setContentHelper(final ContentLoader helper) {
        this.contentHelper = helper;
    }

    public void setHorizontalSpacing(final int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public void setOrientation(final int orientation) {
        this.orientation = orientation;
    }

    public void setOriginAffinity(ScreenMode screenMode) {
        this.originAffinity = screenMode;
    }

    public void setRows(final int rows) {
        this.rows = rows;
    }

    public void setVerticalspacing(final int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    /**
     * Grid size only, before header, footer and padding are added.
     */
    private static class MeasuredSize {
        private int height = 0;
        private int width = 0;
    }
}
