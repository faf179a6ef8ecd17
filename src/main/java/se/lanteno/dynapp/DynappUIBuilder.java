/*
 * Maps action and view names to the factories and layout ids that build screens, dialogs and
 * cells. Three registries are filled in the constructor: views holds fragment factories, layoutIds
 * holds layout resources, and dialogCreators holds dialog factories. Subclasses add entries
 * through addView and addDialog; a later entry replaces an earlier one with the same name.
 * Fragment requests use views. Dialog requests try dialogCreators first, then wrap a views entry
 * in an action host. View requests try a dynamic cell from the CellProvider before inflating a
 * layout id.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.ActionHandlers;
import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellNotFoundException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.menu.GridMenuFragment;
import se.lanteno.dynapp.menu.ListMenuFragment;
import se.lanteno.dynapp.view.AudioFragment;
import se.lanteno.dynapp.view.CalendarFragment;
import se.lanteno.dynapp.view.CarouselFragment;
import se.lanteno.dynapp.view.DetailFragment;
import se.lanteno.dynapp.view.DetailFragment2;
import se.lanteno.dynapp.view.GridFragment;
import se.lanteno.dynapp.view.ImageFragment;
import se.lanteno.dynapp.view.MasterFragment;
import se.lanteno.dynapp.view.PagerFragment;
import se.lanteno.dynapp.view.PagerFragment2;
import se.lanteno.dynapp.view.SectionedListFragment;
import se.lanteno.dynapp.view.SlideshowFragment;
import se.lanteno.dynapp.view.SplitFragment;
import se.lanteno.dynapp.view.StackFragment;
import se.lanteno.dynapp.view.TablePageFragment;
import se.lanteno.dynapp.view.ViewsFragment;
import se.lanteno.dynapp.view.VoiceRecordFragment;
import se.lanteno.dynapp.view.WeatherDetailFragment;
import se.lanteno.dynapp.view.auth.DynamicListFragment;
import se.lanteno.dynapp.view.auth.FormFragment;
import se.lanteno.dynapp.view.booking.FormDialogFragment;
import se.lanteno.dynapp.view.contact.ContactDialogFragment.ContactDialogFactory;
import se.lanteno.dynapp.view.SummaryFragment.SummaryFragmentFactory;
import se.lanteno.dynapp.view.MainMenuFragment.MainMenuFragmentFactory;
import se.lanteno.dynapp.view.InfoFragment.InfoFragmentFactory;
import se.lanteno.dynapp.view.container.LayoutFragment.LayoutFragmentFactory;
import se.lanteno.dynapp.view.LicensesFragment.LicensesFragmentFactory;
import se.lanteno.dynapp.view.PopupFragment.PopupFragmentFactory;
import se.lanteno.dynapp.view.tab.TabNavigationFragment;
import se.lanteno.dynapp.view.tab.TabPagerFragment;
import se.lanteno.dynapp.view.ToolbarFragment;
import se.lanteno.dynapp.view.VideoFragment.VideoFactory;
import se.lanteno.dynapp.view.WeatherFragment.WeatherFragmentFactory;
import se.lanteno.dynapp.view.WebDetailFragment;
import se.lanteno.dynapp.view.ActionHostFragment.ActionHostFragmentFactory;

public class DynappUIBuilder implements ActionHandler
{
    private static final String TAG = DynappUIBuilder.class.getSimpleName();
    /**
     * Fragment factories keyed by action name; used by createFragment, getActionInfo,
     * buildFragment and the dialog fallback.
     */
    private final Map<String, FragmentFactory2> views = new HashMap<String, FragmentFactory2>();
    /**
     * Layout resource ids keyed by view name; read by getIntValue.
     */
    private final Map<String, Integer> layoutIds = new HashMap<String, Integer>();
    /**
     * Dialog fragment factories keyed by action name; getActionBarFragment and isVisible check
     * this map before views.
     */
    private final Map<String, FragmentFactory> dialogCreators = new HashMap<String, FragmentFactory>();

    /**
     * Registers the built-in names. Several names share a factory class, for example "view-tabs"
     * and "view-tabs-top".
     */
    public DynappUIBuilder()
    {
        views.put("view-menugrid", new GridMenuFragment.Creator());
        views.put("view-menu", new ListMenuFragment.Creator());
        views.put("view-image", new ImageFragment.ImageFragmentFactory());
        // Same factory as "view-image", but built with the fullscreen flag set.
        views.put("view-image-fullscreen", new ImageFragment.ImageFragmentFactory(true));
        views.put("view-slideshow", new SlideshowFragment.SlideshowFragmentFactory());
        views.put("view-info", new MainMenuFragmentFactory());
        views.put("view-web", new WebDetailFragment.DetailFragmentFactory());
        views.put("view-popup", new PopupFragmentFactory());
        views.put("view-stack", new StackFragment.StackFragmentFactory());
        views.put("view-tabs", new TabPagerFragment.TabPagerFragmentFactory());
        views.put("view-table", new TablePageFragment.DetailFactory());
        views.put("view-list", new SectionedListFragment.MasterFactory());
        views.put("view-calendar", new CalendarFragment.CalendarFragmentFactory());
        views.put("view-page", new PagerFragment.PagerFragmentFactory());
        views.put("view-ticker", new CarouselFragment.CarouselFactory());
        views.put("view-text", new DetailFragment2.DetailFragmentFactory());
        views.put("view-audio", new AudioFragment.Factory());
        views.put("view-weathersummary", new WeatherFragmentFactory());
        views.put("view-weatherdetail", new WeatherDetailFragment.DetailFragmentFactory());
        views.put("view-toolbar", new ToolbarFragment.DetailFragmentFactory());
        views.put("view-form-input", new FormFragment.FormFragmentFactory());
        views.put("view-backend-list", new DynamicListFragment.Factory());
        views.put("view-booking", new se.lanteno.dynapp.view.booking.BookingFragment.Factory());
        views.put("view-grid", new GridFragment.GridFragmentFactory());
        views.put("view-linear-layout", new LayoutFragmentFactory());
        views.put("view-vertical-layout", new MasterFragment.MasterFactory());
        views.put("view-cell-wrapper", new DetailFragment.DetailFragmentFactory());
        views.put("view-grid-pager", new PagerFragment2.PagerFragmentFactory());
        views.put("view-count", new SummaryFragmentFactory());
        views.put("view-segments", new ViewsFragment.TabbedFragmentFactory());
        views.put("view-video", new VideoFactory());
        views.put("view-ptt", new VoiceRecordFragment.VoiceRecordFragmentFactory());
        views.put("view-split", new SplitFragment.SplitFragmentFactory());
        views.put("view-licenses", new LicensesFragmentFactory());
        views.put("view-tabs-top", new TabPagerFragment.TabPagerFragmentFactory());
        views.put("view-tabs-bottom", new TabNavigationFragment.Factory());
        views.put("view-empty", new se.lanteno.dynapp.view.EmptyStateFragment.EmptyStateFragmentFactory());

        // Several popup names point to the same POPUP_DEFAULT layout, so the content variants
        // differ only by name.
        layoutIds.put("popup-default", LayoutIds.POPUP_DEFAULT);
        layoutIds.put("popup-randomcontent", LayoutIds.POPUP_DEFAULT);
        layoutIds.put("popup-orderedcontent", LayoutIds.POPUP_DEFAULT);
        layoutIds.put("popup-image", LayoutIds.POPUP_IMAGE);
        layoutIds.put("popup-image_title", LayoutIds.POPUP_IMAGE_TITLE);
        layoutIds.put("page-tickerimage", LayoutIds.PAGE_TICKER_IMAGE);
        layoutIds.put("page-card", LayoutIds.PAGE_CARD);
        layoutIds.put("page-card_text", LayoutIds.PAGE_CARD_TEXT);
        layoutIds.put("page-business-card", LayoutIds.PAGE_BUSINESS_CARD);
        layoutIds.put("page-business-card-one-column", LayoutIds.PAGE_BUSINESS_CARD_ONE_COLUMN);
        layoutIds.put("page-image", LayoutIds.PAGE_IMAGE);
        layoutIds.put("page-weather", LayoutIds.PAGE_WEATHER);
        layoutIds.put("cell-default", LayoutIds.CELL_DEFAULT);
        layoutIds.put("cell-default_without_icon", LayoutIds.CELL_DEFAULT_WITHOUT_ICON);
        layoutIds.put("cell-index_image_title_subtitle", LayoutIds.CELL_INDEX_IMAGE_TITLE_SUBTITLE);
        layoutIds.put("cell-weatherforecast", LayoutIds.CELL_WEATHER_FORECAST);
        layoutIds.put("cell-detailedweatherforecast", LayoutIds.CELL_DETAILED_WEATHER_FORECAST);
        layoutIds.put("cell-single_line", LayoutIds.CELL_SINGLE_LINE);
        layoutIds.put("cell-center", LayoutIds.CELL_CENTER);
        layoutIds.put("cell-center_invers", LayoutIds.CELL_CENTER_INVERS);
        layoutIds.put("cell-weather_wind", LayoutIds.CELL_WEATHER_WIND);
        layoutIds.put("cell-two-column", LayoutIds.CELL_TWO_COLUMN);
        layoutIds.put("cell-three-rows_with_image", LayoutIds.CELL_THREE_ROWS_WITH_IMAGE);
        layoutIds.put("cell-picker", LayoutIds.CELL_PICKER);
        layoutIds.put("cell-picker-dropdown", LayoutIds.CELL_PICKER_DROPDOWN);
        layoutIds.put("cell-booking", LayoutIds.CELL_BOOKING);
        layoutIds.put("gridcell-image_title", LayoutIds.GRIDCELL_IMAGE_TITLE);
        layoutIds.put("gridcell-card", LayoutIds.GRIDCELL_CARD);
        layoutIds.put("gridcell-london", LayoutIds.GRIDCELL_LONDON);
        layoutIds.put("gridcell-center", LayoutIds.GRIDCELL_CENTER);
        layoutIds.put("viewcell-dummy", LayoutIds.VIEWCELL_DUMMY);
        layoutIds.put("viewcell-button", LayoutIds.VIEWCELL_BUTTON);
        layoutIds.put("viewcell-stub", LayoutIds.VIEWCELL_STUB);
        layoutIds.put("viewcell-image", LayoutIds.VIEWCELL_IMAGE);
        layoutIds.put("cell-tooltip-default", LayoutIds.CELL_TOOLTIP_DEFAULT);

        // Goes through addDialog, so null checks and override logging apply to dialogs as well.
        addDialog("view-info-popup", new InfoFragmentFactory());
        addDialog("view-contact-dialog", new ContactDialogFactory());
        addDialog("view-booking-form", new FormDialogFragment.Factory());
        addDialog("view-wrapper-dialog", new ActionHostFragmentFactory());
    }

    @Override
    public boolean isActionEnabled(Context ctx, String action) {
        // An action counts as enabled when the cell provider has a cell for it or a layout id is
        // registered, using -1 as the not-found marker. For example, "cell-default" is enabled
        // because it is in layoutIds. A name found only in views or dialogCreators is not counted
        // here.
        return ActionHandlers.getHandler(ctx).hasCell(action) || getIntValue(action, -1) != -1;
    }

    @Override
    public Fragment createFragment(Action action)
    {
        // Only views is searched, so a name that exists only as a dialog gives null.
        FragmentFactory2 factory = views.get(action.getAction());
        if (factory != null)
        {
            return factory.createFragment(action);
        } else
        {
            Log.w(TAG, "No view for action: " + action);
            return null;
        }
    }

    /**
     * Returns the factory's screen mode, or ScreenMode.UNKNOWN for names missing from views,
     * including dialog-only names.
     */
    @Override
    public ScreenMode getActionInfo(String action)
    {
        FragmentFactory2 fragmentFactory = views.get(action);
        return fragmentFactory != null ? fragmentFactory.getMode() : ScreenMode.UNKNOWN;
    }

    @Override
    public Set<String> getActionNames()
    {
        // A new set is built on each call from the view and dialog names, so a name in both maps
        // appears once.
        Set<String> actions = new HashSet<String>();
        actions.addAll(views.keySet());
        actions.addAll(dialogCreators.keySet());
        return actions;
    }

    @Override
    public boolean canHandle(Context ctx, String handle)
    {
        // Context is not used; the check is only whether the name is registered in either map.
        return views.containsKey(handle) || dialogCreators.containsKey(handle);
    }

    @Override
    @Deprecated
    public View createView(Context ctx, ViewGroup parent, int id, BindingRegistry binder, ContentNode node)
    {
        // Inflates the given id directly, with no configuration data and no cell lookup.
        return inflateView(ctx, parent, id, binder, node, null);
    }

    @Override
    public View createNamedView(Context ctx, ViewGroup parent, String name, int id, BindingRegistry binder, ContentNode node, JSONObject inData)
    {
        // Style 0 means no style is applied.
        return createViewWithStyle(ctx, parent, name, id, binder, node, inData, 0);
    }

    @Override
    public boolean isVisible(Action action)
    {
        // True for any registered dialog name, or for any action whose affinity is DIALOG,
        // registered or not.
        return dialogCreators.containsKey(action.getAction()) || action.getAffinity() == ScreenMode.DIALOG;
    }

    @Override
    public int getIntValue(String viewName, int id)
    {
        // Returns the layout registered for viewName, or the caller's fallback id. For example,
        // getIntValue("cell-default", -1) gives CELL_DEFAULT, and an unknown name gives -1.
        Integer i = layoutIds.get(viewName);
        return i != null ? i : id;
    }

    /**
     * Creates a view for the given name: a dynamic cell if one exists, otherwise the layout registered for the name
     * or the given layout id.
     *
     * @param ctx     the context.
     * @param parent  the parent view.
     * @param name    Name of action or view.
     * @param id      layout id if named view does not exist.
     * @param binder  binder for the inflate
     * @param node    content node to bind
     * @param inData  Input data
     * @param styleId the style identifier if applicable, 0 if no style should be used.
     * @return a view representing a cell or view.
     */
    @Override
    public View createViewWithStyle(Context ctx, ViewGroup parent, String name, int id, BindingRegistry binder, ContentNode node, JSONObject inData, int styleId)
    {
        View view = null;
        // Dynamic cells take precedence over registered layouts of the same name.
        CellProvider cellProvider = ActionHandlers.getHandler(ctx);
        if (cellProvider.hasCell(name))
        {
            try
            {
                view = cellProvider.createCellForOrigin(ctx, name, parent, styleId);
            } catch (CellBuildException e)
            {
                // A build failure is logged, and view stays null so the layout fallback below
                // runs.
                Log.e(TAG, "Could not create cell", e);
            } catch (CellNotFoundException ignored)
            {
                /* Falls back to inflating the layout below. */
            }
        }

        // Reached when there is no cell for the name or cell creation failed.
        if (view == null)
        {
            // The registered layout for name if there is one, otherwise the id passed in.
            int vId = getIntValue(name, id);
            // attachToRoot is false, so the parent's layout params are applied but the view is not
            // added to parent; the caller must add it.
            view = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(vId, parent, false);
        }
        // Binding is optional; without a binder the view keeps its inflated state.
        if (binder != null)
        {
            binder.bindAll(ctx, view, node);
        }
        // Configuration goes only to views that implement Configurable; others ignore inData.
        if (inData != null && view instanceof Configurable)
        {
            ((Configurable) view).setConfiguration(inData);
        }

        return view;
    }

    /**
     * Returns a dialog factory's fragment if one is registered. Otherwise a name from views is
     * wrapped in an action host dialog, and anything else gives null. For example, "view-menu" has
     * no dialog entry, so it comes back wrapped.
     */
    @Override
    public DialogFragment getActionBarFragment(Action action)
    {
        FragmentFactory factory = dialogCreators.get(action.getAction());
        if (factory != null)
        {
            return factory.createFragment(action);
        } else
        {
            if (views.containsKey(action.getAction()))
            {
                return new ActionHostFragmentFactory().createFragment(action);
            } else
            {
                return null;
            }
        }
    }

    /**
     * Adapts the older argument list to an Action through buildFragment.
     */
    @Override
    public Fragment createLegacyFragment(String action, Serializable parameter, Serializable content, ScreenMode mode)
    {
        return buildFragment(action, parameter, content, mode);
    }

    /**
     * Inflates the layout with the given id, binds it and passes the configuration to it.
     */
    @Deprecated
    public View inflateView(Context ctx, ViewGroup parent, int layoutId, BindingRegistry binder, ContentNode node, JSONObject inData)
    {
        View view = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, parent, false);
        if (binder != null)
        {
            binder.bindAll(ctx, view, node);
        }
        if (inData != null && view instanceof Configurable)
        {
            ((Configurable) view).setConfiguration(inData);
        }
        return view;
    }

    /**
     * Builds an Action from the legacy arguments and passes it to the views factory. parameter
     * must be a String or the cast throws. content is converted with toString.
     */
    protected Fragment buildFragment(String action, Serializable parameter, Serializable content, ScreenMode screenMode)
    {
        FragmentFactory2 factory = views.get(action);
        Action.ActionBuilder builder = new Action.ActionBuilder();
        builder.setAction(action);
        builder.setParameter((String) parameter);
        builder.setContent(content != null ? content.toString() : null);
        builder.setAffinity(screenMode);
        // The Action is built even when no factory exists; the result is then just discarded.
        Action build = builder.build(null);
        return factory != null ? factory.createFragment(build) : null;
    }

    /**
     * Registers or replaces a view factory. A null name or creator is logged and ignored.
     * Replacing an existing name is logged at debug level.
     */
    protected void addView(String name, FragmentFactory2 creator)
    {
        if (name == null || creator == null)
        {
            Log.w(TAG, "Can not add view: " + name + " with creator: " + creator);
        } else
        {
            if (views.containsKey(name))
            {
                Log.d(TAG, "Overriding view: " + name);
            }
            views.put(name, creator);
        }
    }

    /**
     * Same rules as addView, but for dialogCreators; the log messages say "view" for dialogs too.
     */
    protected void addDialog(String name, FragmentFactory creator)
    {
        if (name == null || creator == null)
        {
            Log.w(TAG, "Can not add view: " + name + " with creator: " + creator);
        } else
        {
            if (dialogCreators.containsKey(name))
            {
                Log.d(TAG, "Overriding view: " + name);
            }
            dialogCreators.put(name, creator);
        }
    }
}
