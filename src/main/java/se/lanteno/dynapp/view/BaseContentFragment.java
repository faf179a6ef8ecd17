package se.lanteno.dynapp.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.Checkable;
import se.lanteno.dynapp.ContentHolder;
import se.lanteno.dynapp.InsetReceiver;
import se.lanteno.dynapp.LanguageUpdater;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceIdsBase;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ToolbarHost;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.WindowInsets;
import se.lanteno.dynapp.action.ReturnToViewActionHandler;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.ContentProvider2;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.JsonArrayNode;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.event.ActionSubscriber;
import se.lanteno.dynapp.event.RunnableSubscriber;
import se.lanteno.dynapp.event.Subscriber;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.ViewRefreshSubscriber;
import se.lanteno.dynapp.event.ViewStateTracker;
import se.lanteno.dynapp.host.ActionBarHost;
import se.lanteno.dynapp.menu.OptionsMenu;
import se.lanteno.dynapp.parallax.ParallaxLayout;
import se.lanteno.dynapp.parallax.ParallaxListView;
import se.lanteno.dynapp.parallax.ParallaxListener;
import se.lanteno.dynapp.parallax.ParallaxScrollView;
import se.lanteno.dynapp.parallax.ParallaxTabView;
import se.lanteno.dynapp.extras.TooltipUtils;
import se.lanteno.dynapp.util.CellConfig;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.util.ViewUtils;

/**
 * Base class for fragments that show configured content, with optional header, footer, background and tooltip.
 */
public abstract class BaseContentFragment extends Fragment implements LocaleListener, Checkable, Refreshable, InsetReceiver.InsetCallback, PositionListener {

	private static final String TAG = BaseContentFragment.class.getSimpleName();

	/**
	 * One tag per process, shared by every instance. Each instance's child fragment manager keeps
	 * the header and footer fragments apart.
	 */
	private static final String headerFragmentTag = UUID.randomUUID().toString();
	private static final String footerFragmentTag = UUID.randomUUID().toString();

	/**
	 * instanceId keys the ResourceLoader registration. actionInstanceId keys the LanguageUpdater
	 * registration. Both are unregistered in onDestroy.
	 */
	protected final String instanceId = UUID.randomUUID().toString();
	protected final String actionInstanceId = UUID.randomUUID().toString();

	private JSONObject viewConfig = null;

	private String lastContentUrl;
	private String lastContentKey;
	private ParallaxLayout parallaxLayout;

	private ActionViewModel viewModel;

	private boolean onShowDone = false;
	private boolean onShowEnabled = true;
	private List<Subscriber> eventTriggers = new ArrayList<Subscriber>();

	private ThemeManager toolbarHelper;
	private ResourceLoader bridge;

	private OptionsMenu optionsMenuHelper;

	private ProgressBar progressBar;
	private FrameLayout contentContainer;

	/**
	 * Holds the last value passed to onPositionChanged. It is used as top padding and compared
	 * against the top inset.
	 */
	private int displayPosition = 0;

	/** The top padding that applyListPadding last added to each view. */
	private final Map<View, Integer> appliedListPadding = new WeakHashMap<>();

	private ContentProvider2 contentLoader;
	private String rawContent;
	private RelativeLayout rootLayout;
	private ImageView backgroundImage;
	private Object parsedContent;
	private FrameLayout tooltipContainer;
	/**
	 * Guards contentLoader replacement and its load call across threads.
	 */
	private final Object contentLock = new Object();

	/**
	 * Listener for window inset changes.
	 */
	private InsetReceiver viewTracker = new InsetReceiver(this);

	/**
	 * Stores the action argument of this fragment in the view model.
	 */
	private void readActionArgument() {
		// Requires viewModel to be set. onCreate calls this only while the view model holds no
		// action.
		Bundle args = getArguments();

		Action action = null;

		if (args != null && args.containsKey("action")) {
			action = args.getParcelable("action");
			viewModel.setAction(action);

			// Set by markArgumentsUnsafe. When true, the arguments keep "action", so a recreated
			// fragment reads the same action again.
			boolean markArgumentsUnsafe = args.getBoolean("VIEWMODEL_UNSAFE", false);

			if (!markArgumentsUnsafe) {
				// Remove action from parent to avoid executing the same action twice when returning to parent
				args.remove("action");

				// Only actions reporting isSmall are copied to "action_backup".
				if (action.isSmall()) {
					// Keep a copy of the action in case the view is reloaded
					args.putParcelable("action_backup", action);
				}

				setArguments(args);
			}
		}
		else {
			// With neither action nor backup, a "back" action is executed. An empty Action is
			// still stored, so the mode checks reading viewModel.getAction() do not meet a null.
			Log.e(TAG, "No action");
			if (args != null && args.containsKey("action_backup")) {
				// Use action backup 
				action = args.getParcelable("action_backup");
			}
			else {
				action = new Action();
				Action.ActionBuilder b = new Action.ActionBuilder();
				b.setAction("back");
				b.execute(getContext());
			}
			viewModel.setAction(action);
		}
	}

	/**
	 * Sets the action as argument of a fragment.
	 * @param fragment The fragment.
	 * @param action The action.
	 * @return The same fragment.
	 */
	public static <T extends Fragment> T withAction(T fragment, Action action) {
		// Replaces any existing arguments with a new bundle holding only the action.
		Bundle args = new Bundle();
		args.putParcelable("action", action);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Indicates if the view is a full view shown below a visible toolbar.
	 * @return <code>true</code> if the view is neither contained, dialog nor drawer and the toolbar is visible.
	 */
	private boolean isEmbedded() {
		// True only for a full screen under a visible toolbar. Padding and header height use this
		// to decide who absorbs the top inset.
		return !isContainedMode() && !isToolbarHidden() && !isDialogMode() && !isDrawerMode();
	}

	/**
	 * Indicates if the view should display a menu or not. 
	 * Subclasses may override this method to change the result.
	 * @return <code>true</code> if the view should show a menu button, otherwise <code>false</code>.
	 */
	protected boolean hasToolbarMenu() {
		return !isContainedMode() && !isDrawerMode() && !isDialogMode();
	}

	protected boolean hasTitleBar() {
		return !isContainedMode() && !isDrawerMode() && !isDetailMode() && !isDialogMode();
	}

	public boolean isContainedMode() {
		return ScreenMode.CONTAINED == viewModel.getAction().getAffinity();
	}

	private boolean isDetailMode() {
		// Detail mode counts only on tablets. On phones a DETAIL action behaves like a full view.
		return ViewUtils.isTablet(getActivity()) && viewModel.getAction().getAffinity() == ScreenMode.DETAIL;
	}

	public boolean isInline() {
		return false;
	}

	public boolean isDrawerMode() {
		return ScreenMode.DRAWER == viewModel.getAction().getAffinity();
	}

	/**
	 * Indicates if the toolbar is hidden.
	 * @return <code>true</code> if there is a toolbar and it is not visible.
	 */
	protected boolean isToolbarHidden() {
		ViewGroup toolbarLayout = getToolbar();
		// A missing toolbar counts as not hidden.
		return toolbarLayout != null && toolbarLayout.getVisibility() != View.VISIBLE;
	}

	/**
	 * Called for key events.
	 * @return <code>true</code> to consume the event.
	 */
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Shows a loading icon.
	 */
	protected void showProgress() {
		if (progressBar != null && contentContainer != null) {
			progressBar.setVisibility(View.VISIBLE);
			if (showsProgressOnLoad()) {
				contentContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the loading icon.
	 */
	protected void hideProgress() {
		if (progressBar != null && contentContainer != null) {
			progressBar.setVisibility(View.GONE);
			if (showsProgressOnLoad()) {
				contentContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	protected boolean showsProgressOnLoad() {
		return true;
	}

	/**
	 * This method has no implementation but subclasses may override it to handle the action.
	 * @param action
	 * @return <code>true</code> if the action was consumed by the method.
	 */
	public boolean handleAction(Action action) {
		return false;
	}

	/**
	 * This method has no implementation but subclasses may override it to handle the key.
	 * @param itemId A content item ID.
	 * @return <code>true</code> if the key was consumed by the method.
	 */
	public boolean handleKey(String itemId) {
		return false;
	}

	/**
	 * Runs all the "onshow" actions of the view, defined in the view's step.
	 */
	private void runOnShowActions() {
		// onShowDone takes the execute result, so an action that does not execute is retried on
		// the next onResume or setOnShowEnabled(true). Absent fields are passed as empty strings
		// by optString.
		if (shouldRunOnShow()) {
			ContentNode content = getContentObject();
			Action.ActionBuilder b = new Action.ActionBuilder();
			b.setActionResolved(getActivity(), viewConfig.optString("onshowaction"), content);
			b.setParameterResolved(getActivity(), viewConfig.optString("onshowparameter"), content);
			b.setConfigResolved(getActivity(), viewConfig.optString("onshowconfig"), content);
			b.setContentResolved(getActivity(), viewConfig.optString("onshowcontent"), content);
			b.setAffinityResolved(getActivity(), viewConfig.optString("onshowaffinity"), content);
			b.setConfirm(getActivity(), viewConfig.optString("onshowconfirm"), content);
			onShowDone = b.execute(getActivity());
		}
	}

	/**
	 * Indicates if the "onshow" actions are enabled, configured and not yet run.
	 */
	private boolean shouldRunOnShow() {
		if (onShowEnabled) {
			if (viewConfig != null && viewConfig.has("onshowaction") && !onShowDone) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Enables or disables the "onshow" actions, running them when enabled.
	 */
	public void setOnShowEnabled(boolean enabled) {
		this.onShowEnabled = enabled;
		if (enabled) {
			runOnShowActions();
		}
	}

	/**
	 * Called when the view should be refreshed.
	 */
	@Override
	public void refresh() {
		reloadView();
	}

	/**
	 * Reloads the configuration, title and event listeners of the view.
	 */
	private void reloadView() {
		// Clearing parsedContent forces the next getContentFor to reload even for the same key.
		// Listeners are unregistered before registering so topics are not subscribed twice.
		parsedContent = null;
		bridge = new ResourceLoader(getActivity(), instanceId);
		loadViewConfig();
		updateTitle();
		unregisterEventListeners();
		registerEventListeners();
	}

	/**
	 * Loads content for the callback in a background task.
	 */
	protected void runBackgroundTask(ContentHolder callback) {
		// SERIAL_EXECUTOR runs these tasks one at a time, in submission order.
		new BackgroundTask(callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Returns the id of the view from the view configuration.
	 * @return An id, or the empty string if there is no configuration.
	 */
	public String getViewId() {
		return viewConfig != null ? viewConfig.optString("viewid") : "";
	}

	/**
	 * Checks the header and footer fragments.
	 * @return <code>true</code> if the header or the footer fragment is ready.
	 */
	@Override
	public boolean isReady() {
		// A ready header short-circuits. Otherwise the footer decides, and the result is false
		// when neither is Checkable.
		Fragment f = getHeaderFragment();
		if (f instanceof Checkable) {
			boolean check = ((Checkable) f).isReady();
			if (check) {
				return true;
			}
		}
		f = getFooterFragment();
		if (f instanceof Checkable) {
			boolean check = ((Checkable) f).isReady();
			return check;
		}
		return false;
	}

	/**
	 * Returns the base content and parses it.
	 * @return A content object (node or array), content converted to a string , or null.
	 */
	public Object getContent() {
		String content = resolveContentKey();

		Object res = getContentFor(content);
		return res;
	}

	/**
	 * Returns the content for key and parses it.
	 * Subclasses may override this method if they can answer resource loading calls.
	 * @param key A content queue key or json-string to be parsed.
	 * @return A content object (node or array), content converted to a string , or null.
	 */
	protected Object getContentFor(String key) {
		if (key == null) {
			return null;
		}
		else if (key.startsWith("{") || key.startsWith("[")) {
			try {
				parsedContent = parseContent(key);
				updateTitle();
				return parsedContent;
			}
			catch (JSONException e) {
				return key; // Failed to parse json
			}
		}

		try {
			// The loaded content is cached under rawContent, so a repeated call with the same key
			// skips the loader. reloadView clears parsedContent to force a new load. If load
			// throws, neither parsedContent nor rawContent changes, and the key string itself is
			// returned.
			if (parsedContent == null || !key.equals(rawContent)) {
				synchronized (contentLock) {
					// Held because updateContentSource swaps contentLoader under the same lock,
					// and BackgroundTask can call this off the main thread.
					parsedContent = contentLoader.load(key);
				}
				updateTitle();
				rawContent = key;
			}
			return parsedContent;
		}
		catch (IOException e) {
			return key;
		}
	}
	
	/**
	 * Parses JSON content.
	 * @param content JSON data.
	 * @return The parsed JSON data, or the content string if it could not be parsed.
	 */
	private Object parseContent(String content) throws JSONException {
		// "{...}" yields a JsonNode and "[...]" a JsonArrayNode. Malformed JSON with either prefix
		// returns the original string instead of throwing.
		if (content.startsWith("{")) {
			Object object = null;
			try {
				object = new JsonNode(content);
			}
			catch (JSONException e) {
				Log.e(TAG, "Could not parse content");
				return content;
			}
			return object;
		}
		else if (content.startsWith("[")) {
			Object array = null;
			try {
				array = new JsonArrayNode(content);
			}
			catch (JSONException e) {
				Log.e(TAG, "Could not parse content ", e);
				return content;
			}
			return array;
		}
		throw new JSONException("Could not parse json");
	}

	/**
	 * Gets content converted to a string.
	 * @return Content converted to a string.
	 */
	public String getContentString() {
		Object content = getContent();
		return content != null ? content.toString() : null;
	}

	/**
	 * Reloads the view when the locale has been changed on device.
	 */
	@Override
	public void onLocaleChanged(String language) {
		reloadView();
	}

	/**
	 * Returns configuration data for this view.
	 * @return A JSONObject if a configuration was loaded, otherwise <code>null</code>.
	 */
	public JSONObject getListConfig() {
		return viewConfig;
	}

	protected JSONObject getLayoutConfig() {
		JSONObject viewConfig = getListConfig();
		if (viewConfig != null) {
			JSONObject layout = viewConfig.optJSONObject("layout");
			return layout == null ? new JSONObject() : layout;
		}
		return new JSONObject();
	}

	/**
	 * Returns the string value for a JSON path in the view configuration.
	 * @param configPath A string identifying the position in a json object, splitted with '.' characters.
	 * @return The value, or null.
	 */
	protected String resolveViewString(String configPath) {
		return JsonUtils.getStringByPath(viewConfig, configPath);
	}

	/**
	 * Returns the first candidate content key that the resource loader has content for.
	 * @return A content key, or <code>null</code>.
	 */
	public String onListShown() {
		// Candidates in order: config "content", the action content, then the item content key
		// (unless it starts with "config-"), then config "content" again. Only a key the resource
		// loader has content for is returned.
		String content = null;

		if (viewConfig != null) {
			content = viewConfig.optString("content", null);
		}
		if (TextUtils.isEmpty(content)) {
			content = viewModel.getAction().getContent();
		}

		if (content != null && getBridge().existsLocally(content)) {
			return content;
		}

		if (viewModel.getAction().getParameter() != null && !viewModel.getAction().getParameter().startsWith("config-")) {
			content = viewModel.getAction().getParameter();
		}
		else if (getListConfig() != null) {
			content = getListConfig().optString("content", null);
		}
		return getBridge().existsLocally(content) ? content : null;
	}

	/**
	 * With a background in the config, the themed drawable is returned alone, possibly null.
	 * Otherwise the themed color is layered under the centered "background" image. The
	 * LayerDrawable is empty when neither exists.
	 */
	private Drawable createBackgroundDrawable() {
		Drawable backgroundColor = toolbarHelper.getDrawable(getActivity(), getBackgroundName());

		if (hasBackgroundConfig()) {
			return backgroundColor;
		}

		List<Drawable> drawables = new ArrayList<Drawable>();

		// Start by using the background color for list
		if (backgroundColor != null) {
			drawables.add(backgroundColor);
		}

		try {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)this.toolbarHelper.getImage(getActivity(), "background");
			if (bitmapDrawable != null) {
				bitmapDrawable.setGravity(Gravity.CENTER);
				drawables.add(bitmapDrawable);
			}
		}
		catch (IOException e) {
			Log.w(TAG, "Could not read background image", e);
		}

		LayerDrawable drawable = new LayerDrawable(drawables.toArray(new Drawable[drawables.size()]));

		return drawable;
	}

	private boolean hasBackgroundConfig() {
		JSONObject layoutConfig = getListConfig();
		if (layoutConfig != null) {
			return layoutConfig.has("background") || layoutConfig.has("backgroundimage");
		}
		return false;
	}

	protected String getBackgroundName() {
		JSONObject layoutConfig = getListConfig();
		if (layoutConfig != null && layoutConfig.has("background")) {
			return layoutConfig.optString("background");
		}
		// The default background name differs only for detail mode, which needs a tablet.
		return isDetailMode() ? "backgroundDetail" : "background";
	}

	private String getBackgroundImageName() {
		JSONObject layoutConfig = getListConfig();
		return layoutConfig != null ? layoutConfig.optString("backgroundimage", null) : null;
	}

	/**
	 * Returns the current view style mode.
	 * @return A screen mode.
	 */
	protected ScreenMode getViewMode() {
		// A contained view reports the affinity it inherits from its host instead, so bindings
		// and menus style as the host would.
		if (viewModel.getAction() != null) {
			if (viewModel.getAction().getAffinity() == ScreenMode.CONTAINED && viewModel.getAction().getInheritedAffinity() != null) {
				return viewModel.getAction().getInheritedAffinity();
			}
			return viewModel.getAction().getAffinity();
		}
		return ScreenMode.UNKNOWN;
	}

	/**
	 * Gets the content items of the view.
	 * @return The content array, or the array under the item content key of a content node.
	 */
	public ContentArray getContentItem() {
		Object content = getContent();

		if (content == null) {
			Log.d(TAG, "No content");
			return null;
		}

		if (content instanceof ContentArray) {
			return (ContentArray) content;
		}
		else if (content instanceof ContentNode) {
			ContentNode node = (ContentNode) content;
			// The key comes from "itemcontentkey" and defaults to "items".
			String key = getItemContentKey();
			ContentArray list;

			try {
				list = node.getArray(key);
			}
			catch (ContentNotFoundException e) {
				Log.w(TAG, "No objects for key: " + key);
				return null;
			}

			return list;
		}

		return null;
	}

	/**
	 * Gets the content list with the objects matching the configured content key.
	 * @return A list with content objects.
	 */
	protected ContentArray getContentList(String content, String contentKey) {
		Object base = getContentFor(content);

		if (base instanceof ContentArray) {
			return (ContentArray) base;
		}
		else if (base instanceof ContentNode) {
			ContentNode node = (ContentNode) base;
			ContentArray list;

			// Object is supposed to contain lists in each json object
			String listName;
			// A null or empty contentKey falls back to "items".
			if (contentKey != null && contentKey.length() > 0) {
				listName = contentKey;
			}
			else {
				listName = "items";
			}

			try {
				list = node.getArray(listName);
			}
			catch (ContentNotFoundException e) {
				Log.w(TAG, "No objects for key: " + listName);
				return null;
			}

			return list;
		}

		return null;
	}

	/**
	 * Gets the content object for this list.
	 * @return A content object.
	 */
	protected ContentNode getContentObject() {
		Object base = getContent();

		if (base instanceof ContentNode) {
			return (ContentNode) base;
		}

		return null;
	}

	/**
	 * Key order: config "content", then the action's item content key. Keys prefixed "config-" are
	 * discarded. A config "content" object comes back from optString as its JSON text, which
	 * getContentFor then parses inline.
	 */
	public String resolveContentKey() {
		String contentKey = null;

		if (viewConfig != null) {
			contentKey = viewConfig.optString("content", null);
		}
		// Only an absent key falls back to the item content key. An empty config value goes
		// straight to the fallbacks below.
		if (contentKey == null) {
			contentKey = viewModel.getAction().getParameter();
		}
		if (contentKey != null && contentKey.startsWith("config-")) {
			contentKey = null;
		}
		if (TextUtils.isEmpty(contentKey)) {
			ContentArray array = viewModel.getAction().getContentList();
			if (array != null) {
				// The list is serialized so that getContentFor parses it back as inline JSON.
				return array.toJsonArray().toString();
			}
			else if (!TextUtils.isEmpty(viewModel.getAction().getContent())) {
				return viewModel.getAction().getContent();
			}
			// Last fallback. This may be null, in which case getContentFor returns null.
			return viewModel.getAction().getTarget();
		}

		// Replace bindings in key
		return BindingResolver.resolveTextFromString(getActivity(), contentKey, null);
	}

	protected String getItemContentKey() {
		return viewConfig != null && viewConfig.has("itemcontentkey") ? viewConfig.optString("itemcontentkey") : "items";
	}

	protected Action getActionState() {
		return viewModel.getAction();
	}

	public ContentProvider2 getContentLoader() {
		return contentLoader;
	}

	/**
	 * Returns the last value received by onPositionChanged.
	 */
	public int getDisplayPosition() {
		// Returns the value last given to onPositionChanged.
		return displayPosition;
	}

	protected AbsListView getListView() {
		return null;
	}

	protected ViewGroup getScrollView() {
		return null;
	}

	protected boolean usesCustomLayout() {
		return false;
	}

	private void loadViewConfig() {
		// Use view config support in action
		viewConfig = viewModel.getAction().getConfigObject(getBridge());
		
		if (viewConfig != null && viewConfig.optBoolean("keepawake", false)) {
			Log.d(TAG, "Requesting keep awake for " + viewModel.getAction());
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Must follow the config assignment, because resolveContentString reads viewConfig.
		updateContentSource();

		// Header zoom and parallax are re-applied on reload. The header defaults are zoom on and
		// parallax off.
		if (viewModel.getAction().getAffinity() != ScreenMode.CONTAINED && parallaxLayout != null) {
			JSONObject header = viewConfig.optJSONObject("header");
			if (header != null) {
				parallaxLayout.setZoomEnabled(header.optBoolean("zoom", true));
				final boolean isParallax = header.optBoolean("parallax", false);
				parallaxLayout.setParallaxEnabled(isParallax);
			}
		}
	}
	
	/**
	 * A loader is kept only while its provider key or URL is unchanged. Any replaced loader is
	 * closed first. The plain branch creates a fresh default loader on every call.
	 */
	private void updateContentSource() {
		synchronized (contentLock) {
			if (viewConfig != null && viewConfig.has("contentprovider")) {
				String key = CellConfig.getContentProvider(viewConfig);
				// A null key always counts as changed, so the loader is recreated.
				if (lastContentKey == null || key == null || !lastContentKey.equals(key)) {
					lastContentUrl = null;
					lastContentKey = key;
					if (contentLoader != null) {
						// Close any existing loader
						contentLoader.close();
					}
					contentLoader = ContentProviderFactory.create(getActivity(), lastContentKey);
					contentLoader.setListener(this);
				}
			}
			else {
				String contentString = resolveContentString();
				// Any string containing "://" is treated as a URI for the loader.
				if (contentString != null && contentString.contains("://")) {
					if (lastContentUrl == null || !contentString.equals(lastContentUrl)) {
						lastContentUrl = contentString;
						lastContentKey = null;
						if (contentLoader != null) {
							// Close any existing loader
							contentLoader.close();
						}
						contentLoader = ContentProviderFactory.createForUri(getActivity(), lastContentUrl);
						contentLoader.setListener(this);
					}
				}
				else {
					lastContentUrl = null;
					lastContentKey = null;
					if (contentLoader != null) {
						// Close any existing loader
						contentLoader.close();
					}
					contentLoader = ContentProviderFactory.create(getActivity(), null);
					contentLoader.setListener(this);
				}
			}
		}
	}

	/**
	 * Called after onPositionChanged has stored a new value.
	 */
	protected void onBackgroundChanged() {
	}

	/**
	 * Removing through the iterator empties the list, so calling this twice is harmless.
	 */
	protected void unregisterEventListeners() {
		for (Iterator<Subscriber> it = eventTriggers.iterator(); it.hasNext(); ) {
			Subscriber subscriber = it.next();
			EventBus2.Companion.unsubscribe(getContext(), subscriber);
			it.remove();
		}
	}

	/**
	 * Uses the last value from onPositionChanged as the top padding. The value added to the view
	 * before is replaced, so calls on each background change do not add up.
	 */
	protected void applyListPadding(View view) {
		Integer applied = appliedListPadding.put(view, displayPosition);
		ViewUtils.addTopPadding(view, displayPosition - (applied != null ? applied : 0));
	}

	/**
	 * Embedded views pad by toolbar height plus inset. All others get zero top padding, and a
	 * plain layout reports the inset through onPositionChanged.
	 */
	protected View setupContainer(View view) {
		if (isEmbedded()) {
			applyToolbarPadding(view, WindowInsets.getTopInset());
		}
		else {
			applyTopPadding(view);
		}

		RelativeLayout containerLayout = view instanceof RelativeLayout ? (RelativeLayout) view : null;

		if (containerLayout == null) {
			Log.w(TAG, "Container is of unexpected kind: " + (view != null ? view.getClass().getSimpleName() : null));
		}

		// Contained views and views without config drop both bar containers.
		if (viewConfig != null && !isContainedMode()) {
			if (viewConfig.optJSONObject("footer") != null) {
				JSONObject footerConfig = viewConfig.optJSONObject("footer");
				int height = resolveBarHeight(footerConfig);

				addBarFragment(view, footerConfig, ViewIds.footer, height);
			}
			else {
				// Remove footer
				FrameLayout footer = (FrameLayout) view.findViewById(ViewIds.footer);
				// A footer container that already has children, such as binding text views, is
				// kept.
				if (footer != null && footer.getChildCount() == 0 && containerLayout != null) {
					containerLayout.removeView(footer);
				}
			}

			if (viewConfig.optJSONObject("header") != null) {
				JSONObject headerConfig = viewConfig.optJSONObject("header");
				// A header that is not embedded extends under the top inset. For example, height
				// "56" gives dpToPx(56) plus the inset in pixels.
				int height = resolveBarHeight(headerConfig) + (!isEmbedded() ? WindowInsets.getTopInset() : 0);

				addBarFragment(view, headerConfig, ViewIds.header, height);
			}
			else {
				// Remove header
				FrameLayout header = (FrameLayout) view.findViewById(ViewIds.header);
				if (header != null && header.getChildCount() == 0 && containerLayout != null) {
					containerLayout.removeView(header);
				}
			}

			AbsListView listView = getListView();
			if (listView != null) {
				JSONObject header = viewConfig.optJSONObject("header");
				if (header != null) {
					parallaxLayout = (ParallaxLayout) view.findViewById(ViewIds.parallaxLayout);
					if (parallaxLayout != null) {
						parallaxLayout.setListView(listView);
						parallaxLayout.setZoomEnabled(header.optBoolean("zoom", true));
						final boolean isParallax = header.optBoolean("parallax", false);
						parallaxLayout.setParallaxEnabled(isParallax);
					}
				}
			}
			else if (getScrollView() != null) {
				ViewGroup scrollView = getScrollView();
				JSONObject header = viewConfig.optJSONObject("header");
				if (header != null) {
					parallaxLayout = (ParallaxLayout) view.findViewById(ViewIds.parallaxLayout);

					if (parallaxLayout != null) {
						ViewCompat.setNestedScrollingEnabled(parallaxLayout, true);
						parallaxLayout.setListView(scrollView);
						if (this instanceof ParallaxListener) {
							parallaxLayout.addListener((ParallaxListener) this);
						}

						parallaxLayout.setZoomEnabled(header.optBoolean("zoom", true));
						final boolean isParallax = header.optBoolean("parallax", false);
						parallaxLayout.setParallaxEnabled(isParallax);

						// The scroll view's background moves to the parallax view only when
						// parallax is on. Otherwise the parallax background is set to null and the
						// scroll view keeps its own.
						if (scrollView != null) {
							// Extract background to parallax layout
							Drawable selector = scrollView.getBackground();

							if (isParallax) {
								UiHelper.setViewBackground(scrollView, null);
							}

							if (selector != null) {
								if (scrollView instanceof ParallaxScrollView) {
									((ParallaxScrollView) scrollView).setScrollBackground(!isParallax ? null : selector);
								}
								else if (scrollView instanceof ParallaxTabView) {
									((ParallaxTabView) scrollView).setTabBackground(!isParallax ? null : selector);
								}
							}
						}
					}
				}
			}
			// Only ParallaxListView lists are hooked here. The scroll branch above adds its
			// listener itself.
			registerParallaxListener();
		}
		else {
			if (containerLayout != null) {
				View header = containerLayout.findViewById(ViewIds.header);
				if (header != null) {
					containerLayout.removeView(header);
				}
				if (containerLayout.findViewById(ViewIds.footer) != null) {
					containerLayout.removeView(containerLayout.findViewById(ViewIds.footer));
				}
			}
		}

		return view;
	}

	/**
	 * Binds the scroll view to the parallax layout when a header is configured.
	 * @param view The view containing the parallax layout.
	 */
	protected void setupScrollParallax(View view) {
		// Requires viewConfig and a parallax layout in the view whenever a header is configured.
		if (getScrollView() != null) {
			ViewGroup scrollView = getScrollView();
			JSONObject header = viewConfig.optJSONObject("header");
			if (header != null) {
				parallaxLayout = (ParallaxLayout) view.findViewById(ViewIds.parallaxLayout);
				parallaxLayout.setListView(scrollView);
				parallaxLayout.setZoomEnabled(header.optBoolean("zoom", true));
				final boolean isParallax = header.optBoolean("parallax", false);
				parallaxLayout.setParallaxEnabled(isParallax);

				if (scrollView instanceof ParallaxScrollView) {
					Drawable selector = scrollView.getBackground();

					if (isParallax) {
						UiHelper.setViewBackground(scrollView, null);
					}

					if (selector != null) {
						((ParallaxScrollView) scrollView).setScrollBackground(!isParallax ? null : selector);
					}
				}
			}
		}
	}

	private void registerParallaxListener() {
		if (parallaxLayout != null) {
			AbsListView listView = getListView();
			if (listView != null && listView instanceof ParallaxListView && this instanceof ParallaxListener) {
				parallaxLayout.addListener((ParallaxListener) this);
			}
		}
	}

	private boolean isDialogMode() {
		return ScreenMode.DIALOG == viewModel.getAction().getAffinity();
	}

	/**
	 * Applies top padding of the themed toolbar size plus an extra amount.
	 * @param view A view.
	 * @param topPaddingPx Extra top padding in pixels.
	 */
	protected void applyToolbarPadding(View view, int topPaddingPx) {
		// If the theme attribute does not resolve, the padding is left unchanged. For example, a
		// 56dp attribute at density 3 gives 168 px plus topPaddingPx.
		TypedValue typedValue = new TypedValue();
		if (getActivity().getTheme().resolveAttribute(ResourceIdsBase.LAYOUT_ID, typedValue, true)) {
			int attribute = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
			view.setPadding(view.getPaddingLeft(), attribute + topPaddingPx, view.getPaddingRight(), view.getPaddingBottom());

			// Content can then scroll into the padded area under the toolbar.
			if (view instanceof ViewGroup) {
				((ViewGroup) view).setClipToPadding(false);
			}
		}
	}

	/**
	 * Adds a bar fragment (header or footer).
	 * @param view
	 * @param barConfig
	 * @param id
	 * @param height
	 */
	private void addBarFragment(View view, JSONObject barConfig, int id, int height) {
		// A no-op when the layout has no container with this id.
		View barView = view.findViewById(id);
		if (barView == null) {
			return;
		}

		final FragmentManager manager = getChildFragmentManager();
		// A bar fragment already present under the tag is reused. Only its layout params are
		// updated.
		Fragment existing = manager.findFragmentByTag(childFragmentTag(id));
		Fragment f = null;

		if (existing == null) {
			Action.ActionBuilder b = new Action.ActionBuilder();
			b.applyJson(getActivity(), barConfig, getContentObject(), false);
			b.setParent(getActionState());
			// The bar runs in contained mode, so it shows no title, menu, header or footer of its
			// own.
			b.setAffinity(ScreenMode.CONTAINED);
			Action action = b.build(getActivity());
			f = ActionHandlerProvider.getActionHandler(getActivity()).createFragment(action);
		}

		if (existing == null && f == null) {
			Log.e(TAG, "Failed to create fragment");
			return;
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, height
		);

		if (ViewIds.footer == id) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		else if (ViewIds.header == id) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}

		barView.setLayoutParams(layoutParams);

		if (existing == null) {
			// The replace is tagged so that later calls find the fragment and skip re-creation.
			FragmentTransaction t = manager.beginTransaction();
			t.replace(id, f, childFragmentTag(id));
			t.commit();
		}
	}

	/**
	 * Gets the tag for a fragment (bar).
	 * @param id View id.
	 * @return The fragment tag.
	 */
	private String childFragmentTag(int id) {
		if (ViewIds.footer == id) {
			return footerFragmentTag;
		}
		else if (ViewIds.header == id) {
			return headerFragmentTag;
		}
		// Ids other than header and footer have no tag.
		return null;
	}

	/**
	 * The height may contain bindings. Missing or unparsable values give 0. Fractions are cut, so
	 * "48.7" becomes 48 dp before conversion.
	 */
	private int resolveBarHeight(JSONObject barConfig) {
		String resolvedHeight = BindingResolver.resolveTextFromString(getActivity(), barConfig.optString("height"), null);
		double height = 0;
		if (!TextUtils.isEmpty(resolvedHeight)) {
			try {
				height = Double.parseDouble(resolvedHeight);
			}
			catch (NumberFormatException e) {
				Log.w(TAG, "Could not resolve height: " + resolvedHeight, e);
			}
		}
		return UiHelper.dpToPx(getActivity(), (int) height);
	}

	/**
	 * Runs a "return-to-view" action for the given view id.
	 */
	protected void returnToView(String fromViewId) {
		Action.ActionBuilder b = new Action.ActionBuilder();
		b.setAction("return-to-view");
		b.setParameter(fromViewId);
		b.execute(getActivity());
	}

	/**
	 * Applies the divider style to a ListView, or hides the dividers if "showseparators" is false.
	 * @param listView The ListView that will use the divider.
	 */
	protected void applyListDivider(ListView listView) {
		if (listView == null) {
			return;
		}

		// Separators are hidden only when layout.showseparators is explicitly false.
		boolean showSeparator = true; // Default to true

		JSONObject settings = getListConfig();

		// Try to get show separator value and set it
		if (settings != null) {
			JSONObject layout = settings.optJSONObject("layout");
			if (layout != null) {
				showSeparator = layout.optBoolean("showseparators", true);
			}
		}

		if (!showSeparator) {
			listView.setDivider(null);
			listView.setDividerHeight(0);
		}
		else {
			ViewStyler.applyListDivider(getActivity(), getToolbarHelper(), listView);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		ViewStateTracker.getInstance().onViewPaused(getActivity(), getViewId());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without a config there are no onshow actions, and the view is not reported as resumed.
		if (viewConfig == null) {
			return;
		}

		runOnShowActions();

		ViewStateTracker.getInstance().onViewResumed(getContext(), getViewId());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop, so subscriptions exist only while the fragment is started.
		unregisterEventListeners();
		registerEventListeners();
	}

	protected void registerEventListeners() {
		if (getListConfig() != null && getListConfig().has("eventlisteners")) {
			JSONArray listeners = null;
			try {
				listeners = getListConfig().getJSONArray("eventlisteners");
			}
			catch (JSONException e) {
				Log.e(TAG, "Invalid eventlisteners configuration", e);
				listeners = null;
			}

			if (listeners != null) {
				for (int i = 0; i < listeners.length(); i++) {
					try {
						// A malformed entry is skipped, and the remaining listeners are still
						// registered.
						ActionSubscriber subscriber = ActionSubscriber.create(getActivity(), listeners.getJSONObject(i), getContentObject());
						EventBus2.Companion.subscribe(getContext(), subscriber, subscriber.getTopic());

						eventTriggers.add(subscriber);
					}
					catch (JSONException e) {
						Log.e(TAG, "Could not create event listener", e);
						// skip
					}
				}
			}
		}

		if (getListConfig() != null && getListConfig().has("refreshtriggers")) {
			JSONArray triggers = null;

			try {
				triggers = getListConfig().getJSONArray("refreshtriggers");
			}
			catch (JSONException e) {
				Log.e(TAG, "Invalid refreshtriggers configuration", e);
				triggers = null;
			}

			if (triggers != null) {
				for (int i = 0; i < triggers.length(); i++) {
					try {
						String topic = triggers.getString(i);
						ViewRefreshSubscriber subscriber = new ViewRefreshSubscriber(this);
						EventBus2.Companion.subscribe(getContext(), subscriber, topic);

						eventTriggers.add(subscriber);
					}
					catch (JSONException e) {
						Log.e(TAG, "Could not create refresh trigger", e);
						// skip
					}
				}
			}
		}

		// Each tooltip topic renders the tooltip when triggered. showTooltip defers to these
		// triggers when present.
		final JSONObject tooltipObject = TooltipUtils.getTooltipConfig(viewConfig, getBridge());

		if (tooltipObject != null) {
			JSONArray triggers = tooltipObject.optJSONArray("triggers");
			if (triggers != null) {
				for (int i = 0; i < triggers.length(); i++) {
					try {
						String topic = triggers.getString(i);
						RunnableSubscriber subscriber = new RunnableSubscriber(new Runnable() {
							@Override
							public void run() {
								new CellLayoutTask(getActivity(), getBridge(), tooltipContainer).execute(tooltipObject);
							}
						});
						EventBus2.Companion.subscribe(getContext(), subscriber, topic);
						eventTriggers.add(subscriber);
						Log.d(TAG, "Added tooltip trigger for topic " + topic);
					}
					catch (JSONException e) {
						Log.e(TAG, "Could not create tooltip trigger", e);
						// skip
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterEventListeners();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code with RESULT_OK is handled here. Other results go to the
		// superclass.
		if (requestCode == 8363 && resultCode == Activity.RESULT_OK) {
			if (data != null && data.hasExtra("backaction")) {
				// A returned back action takes precedence over any target view.
				Action action = data.getParcelableExtra("backaction");

				action.execute(getContext());
				return;
			} else if (viewModel.getAction().getAffinity() != ScreenMode.CONTAINED && data != null) {
				String targetView = data.getStringExtra("toViewId");

				// The return goes to the target only when it differs from this view and the
				// activity is not the task root. Otherwise the generic return handler runs.
				if (targetView != null && !targetView.equals(this.getViewId()) && !getActivity().isTaskRoot()) {
					returnToView(targetView);
					return;
				}
				ReturnToViewActionHandler.triggerCompleteAction(getContext());
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected Toolbar getToolbar() {
		FragmentActivity activity = getActivity();
		return activity instanceof ToolbarHost ? ((ToolbarHost) activity).getToolbar() : null;
	}

	public ThemeManager getToolbarHelper() {
		return toolbarHelper;
	}

	/**
	 * Returns a resource loader for this fragment.
	 * @return A resource loader.
	 */
	protected ResourceLoader getBridge() {
		// Created lazily. reloadView replaces it with a new loader for the same instance id.
		if (bridge == null) {
			bridge = new ResourceLoader(getActivity(), instanceId);
		}
		return bridge;
	}

	// FragmentLifeCycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy under the same ids.
		ResourceLoader.recordSyncFile(getActivity(), this, instanceId);
		LanguageUpdater.applyLanguageUpdate(getActivity(), this, actionInstanceId);

		this.toolbarHelper = ThemeManager2.getTheme(getActivity());

		// Instantiate action model
		viewModel = new ViewModelProvider(this).get(ActionViewModel.class);

		// The view model survives configuration changes, so arguments are read only for a fresh
		// model.
		if (viewModel.getAction() == null) {
			readActionArgument();
		}

		// Load the config of the view
		loadViewConfig();

		updateTitle();

		setHasOptionsMenu(hasMenuConfig());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (hasMenuConfig()) {
			optionsMenuHelper = new OptionsMenu(getContext(), viewConfig, menu, getBridge());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (optionsMenuHelper != null) {
			return optionsMenuHelper.onItemSelected(item, getViewMode()) || super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;

		int layout_id;

		// The custom layout is used only outside contained mode.
		if (usesCustomLayout() && viewModel.getAction().getAffinity() != ScreenMode.CONTAINED) {
			layout_id = LayoutIds.customContentFragment;
		}
		else {
			layout_id = LayoutIds.contentFragment;
		}

		// Both layouts must have a RelativeLayout root for this cast.
		this.rootLayout = (RelativeLayout) inflater.inflate(layout_id, container, false);
		rootView = rootLayout;

		backgroundImage = (ImageView) rootView.findViewById(ViewIds.backgroundImage);
		progressBar = (ProgressBar) rootView.findViewById(ViewIds.progressBar);
		contentContainer = (FrameLayout) rootView.findViewById(ViewIds.contentContainer);
		tooltipContainer = (FrameLayout) rootView.findViewById(ViewIds.tooltipContainer);

		// The background is set before bindings add header and footer views.
		setupBackground(rootLayout);

		Object content = getContent();

		try {
			if (viewConfig != null) {
				// Bindings are skipped in contained mode, matching the removal of bars there.
				if (viewConfig.has("bindings") && !isContainedMode()) {
					applyBindings(rootLayout, content instanceof ContentNode ? (ContentNode) content : null);
				}

				if (viewConfig.has("tooltip")) {
					showTooltip(rootLayout);
				}
			}
		}
		catch (JSONException e) {
			Log.d(TAG, "could not parse bindings");
		}

		// Unregistered in onDestroyView, pairing with each created view.
		viewTracker.register(getContext());

		return rootLayout;
	}

	/**
	 * Header and footer text views are added only when a binding targets them and the container
	 * exists.
	 */
	private void applyBindings(RelativeLayout rootLayout, ContentNode content) throws JSONException {
		BindingRegistry bindings = new BindingRegistry(viewConfig.getJSONArray("bindings"));

		bindings.setState(getViewMode());

		if (bindings.hasBinding("header")) {
			FrameLayout headerContainer = (FrameLayout) rootLayout.findViewById(ViewIds.header);
			if (headerContainer != null) {
				TextView header = createHeaderView(ViewIds.headerText, "header");
				headerContainer.addView(header);

				toolbarHelper.setBackground(getActivity(), header, "header", UiHelper.dpToPx(getActivity(), 32));
				if (toolbarHelper.hasColor("headerText")) {
					header.setTextColor(toolbarHelper.getColor("headerText"));
				}
				toolbarHelper.applyFont(header, "headerText");
			}
		}

		if (bindings.hasBinding("footer")) {
			FrameLayout footerContainer = (FrameLayout) rootLayout.findViewById(ViewIds.footer);
			if (footerContainer != null) {
				TextView footer = createHeaderView(ViewIds.footerText, "footer");
				footerContainer.addView(footer);

				toolbarHelper.setBackground(getActivity(), footer, "footer", UiHelper.dpToPx(getActivity(), 32));
				toolbarHelper.applyFont(footer, "footerText");
				if (toolbarHelper.hasColor("footerText")) {
					footer.setTextColor(toolbarHelper.getColor("footerText"));
				}
			}
		}

		bindings.bindAll(getActivity(), rootLayout, content);
	}

	/**
	 * Starts GONE, with a 32dp minimum height and 8dp padding on all sides.
	 */
	private TextView createHeaderView(int id, String tag) {
		TextView header = new TextView(getActivity());
		header.setId(id);
		header.setTag(tag);
		header.setVisibility(View.GONE);
		header.setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		));
		header.setMinHeight(UiHelper.dpToPx(getActivity(), 32));
		int sp = UiHelper.dpToPx(getActivity(), 8);
		header.setPadding(sp, sp, sp, sp);
		return header;
	}

	private boolean hasHeaderConfig() {
		return viewConfig != null && viewConfig.optJSONObject("header") != null;
	}

	private boolean hasMenuConfig() {
		return viewConfig != null && viewConfig.has("menu");
	}

	/**
	 * Tooltips with triggers are not shown here. A showcount of 0 always shows the tooltip and
	 * skips shouldShow. An empty key with a nonzero count shows nothing.
	 */
	private void showTooltip(RelativeLayout rootLayout) {
		JSONObject tooltip = TooltipUtils.getTooltipConfig(viewConfig, getBridge());
		if (tooltip != null) {
			if (tooltip.has("triggers")) {
				// Special case: wait to show tooltip until triggered.
				return;
			}

			String flagKey = tooltip.optString("key", "message");
			// The key defaults to "message" and the show count to 1.
			int showCount = tooltip.optInt("showcount", 1);

			if (!TextUtils.isEmpty(flagKey) || showCount == 0) {
				if (showCount == 0 || TooltipUtils.shouldShow(getActivity(), flagKey, showCount, tooltip.optString("showfrequency"))) {
					new CellLayoutTask(getActivity(), getBridge(), tooltipContainer).execute(tooltip);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		viewTracker.unregister(getContext());
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ResourceLoader.removeSyncEntry(getActivity(), instanceId);
		LanguageUpdater.clearLanguageUpdate(getActivity(), actionInstanceId);
		// The loader is closed only here and when updateContentSource replaces it.
		if (contentLoader != null) {
			contentLoader.close();
		}
	}

	/**
	 * This method updates the title of the view using @viewConfig values.
	 */
	private void updateTitle() {
		// A title icon takes precedence. The text title is used when no icon was set, and the
		// action title applies when the config defines neither.
		if (hasTitleBar()) {
			// optString gives "" when no color is configured. The color is null only without any
			// config.
			String color = viewConfig != null ? viewConfig.optString("navigationtitlecolor") : null;
			if (viewConfig != null && (viewConfig.has("title") || viewConfig.has("titleicon"))) {
				boolean imageSet = false;
				if (viewConfig.has("titleicon")) {
					String iconPath = BindingResolver.resolveTextFromString(getActivity(), viewConfig.optString("titleicon"), parsedContent instanceof ContentNode ? (ContentNode) parsedContent : null);
					try {
						if (getActivity() instanceof ActionBarHost) {
							imageSet = UiHelper.setActionBarImage((AppCompatActivity) getActivity(), new ResourceLoader(getContext()), iconPath, color);
						}
					}
					catch (IOException e) {
						Log.i(TAG, "Failed to set image in action bar.");
					}
				}
				if (!imageSet && viewConfig.has("title")) {
					String viewTitle = BindingResolver.resolveTextFromString(getActivity(), viewConfig.optString("title"), parsedContent instanceof ContentNode ? (ContentNode) parsedContent : null);
					String subTitle = BindingResolver.resolveTextFromString(getActivity(), viewConfig.optString("subtitle"), parsedContent instanceof ContentNode ? (ContentNode) parsedContent : null);
					UiHelper.setActionBarTitleAndSubtitle((AppCompatActivity) getActivity(), getToolbarHelper(), viewTitle, subTitle, color);
				}
			}
			else {
				// No supported title definition found
				if (!TextUtils.isEmpty(viewModel.getAction().getTitle())) {
					UiHelper.setActionBarTitle((AppCompatActivity) getActivity(), getToolbarHelper(), viewModel.getAction().getTitle(), color);
				}
			}
			if (getActivity() instanceof ToolbarHost) {
				((ToolbarHost) getActivity()).refresh();
			}
		}
	}

	/**
	 * Sets the background for the view, default if not found in the view configuration.
	 */
	public void setupBackground(RelativeLayout backgroundLayout) {
		// The vendor logo is shown only without a configured background, and never for tablet
		// detail or dialog views.
		if (!isContainedMode()) {
			ImageView poweredBy = (ImageView) backgroundLayout.findViewById(ViewIds.poweredBy);

			// Indicate if it has set theme background (hides vendor logo)
			if (!hasBackgroundConfig()) {
				if (poweredBy != null && (!ViewUtils.isTablet(getActivity()) || viewModel.getAction().getAffinity() != ScreenMode.DETAIL) && viewModel.getAction().getAffinity() != ScreenMode.DIALOG) {
					// Show the vendor logo if no background was set
					try {
						poweredBy.setImageDrawable(toolbarHelper.getImage(getActivity(), "vendorLogo"));
						poweredBy.setVisibility(View.VISIBLE);
					}
					catch (IOException e) {
						Log.e(TAG, "Unable to set vendor icon");
					}
				}
			}
			else {
				if (poweredBy != null) {
					poweredBy.setVisibility(View.INVISIBLE);
				}
			}

			UiHelper.setViewBackground(backgroundLayout, createBackgroundDrawable());

			try {
				String backgroundImageComplete = getBackgroundImageName();
				if (!TextUtils.isEmpty(backgroundImageComplete)) {
					// Requires the layout to contain the background image view outside contained
					// mode.
					backgroundImage.setImageDrawable(toolbarHelper.getImage(getActivity(), backgroundImageComplete));
				}
				else {
					backgroundImage.setImageDrawable(null);
				}
			}
			catch (IOException e) {
				Log.e(TAG, "Could not load background image", e);
			}
		}
		else {
			// Contained views drop the logo view entirely.
			backgroundLayout.removeView(backgroundLayout.findViewById(ViewIds.poweredBy));
		}
	}

	/**
	 * The position is reported only when it differs from the inset, avoiding repeated
	 * onBackgroundChanged calls. For example, inset 24 with stored 0 calls onPositionChanged(24),
	 * and the next call does nothing.
	 */
	private void applyTopPadding(View view) {
		view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
		if (isPlainLayout() && displayPosition != WindowInsets.getTopInset()) {
			onPositionChanged(WindowInsets.getTopInset());
		}
	}

	@Override
	public void onInsetChanged() {
		// Header height and padding both depend on isEmbedded and the current inset.
		updateHeaderHeight();

		if (isEmbedded()) {
			applyToolbarPadding(rootLayout, WindowInsets.getTopInset());
		}
		else {
			applyTopPadding(rootLayout);
		}
	}

	private void updateHeaderHeight() {
		if (hasHeaderConfig()) {
			JSONObject header = viewConfig.optJSONObject("header");
			int height = resolveBarHeight(header) + (!isEmbedded() ? WindowInsets.getTopInset() : 0);

			RelativeLayout container = rootLayout;
			// The header container may have been removed from the layout, for example in contained mode.
			View resultView = container.findViewById(ViewIds.header);
			if (resultView != null) {
				ViewGroup.LayoutParams layoutParams = resultView.getLayoutParams();
				layoutParams.height = height;
				resultView.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * Indicates if the view is neither contained, embedded below a toolbar nor has a header.
	 */
	private boolean isPlainLayout() {
		// Plain layouts take the inset through onPositionChanged instead of padding.
		if (isContainedMode() || isEmbedded()) {
			return false;
		}
		if (hasHeaderConfig()) {
			return false;
		}
		return true;
	}

	/**
	 * Runs any content operations in the background to not slow down the UI.
	 */
	private class BackgroundTask extends AsyncTask<Void, Void, Object> {
		/**
		 * getContent runs off the main thread. reset and setContent run on it, before and after
		 * the load.
		 */
		private final ContentHolder callback;
		
		BackgroundTask(ContentHolder callback) {
			this.callback = callback;
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			return callback.getContent();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (callback.isReady()) {
				hideProgress();
			}
			callback.setContent(result);
		}
		
		@Override
		protected void onPreExecute() {
			// Progress is toggled only while the callback reports ready.
			if (callback.isReady()) {
				showProgress();
			}
			callback.reset();
		}
	}

	/**
	 * Sets the parallax layout of the view.
	 */
	public void setParallaxLayout(ParallaxLayout  layout) {
		this.parallaxLayout = layout;
	}

	@Override
	public void onPositionChanged(int position) {
		// The value is stored before subclasses are notified.
		displayPosition = position;
		onBackgroundChanged();
	}

	public void markArgumentsUnsafe() {
		// Requires arguments to be set already. It only takes effect if called before onCreate
		// reads the action argument.
		final Bundle args = getArguments();
		args.putBoolean("VIEWMODEL_UNSAFE", true);
		setArguments(args);
	}

	/**
	 * Gets the content provider source string from setting or argument configuration if no url is defined.
	 * If the string points to something, a content provider will be created for it to load data from.
	 * Otherwise data should be loaded through the view's argument.
	 * @return
	 */
	private String resolveContentString() {
		// A config "content" object is resolved through bindings. A string value is used as it is.
		if (viewConfig != null && viewConfig.has("content")) {
			JSONObject contentUrlConfig = viewConfig.optJSONObject("content");
			if (contentUrlConfig != null) {
				// Contains bindings
				return BindingResolver.resolveTextFromSource(getContext(), contentUrlConfig, null);
			}
			else {
				return viewConfig.optString("content");
			}
		}
		else if (viewModel.getAction().getContent() != null) {
			return viewModel.getAction().getContent();
		}
		return null;
	}

	public String getContentUrl() {
		return viewModel.getAction().getParameter();
	}

	private Fragment getFooterFragment() {
		final FragmentManager fm = getChildFragmentManager();
		return fm.findFragmentByTag(footerFragmentTag);
	}

	private Fragment getHeaderFragment() {
		final FragmentManager fm = getChildFragmentManager();
		return fm.findFragmentByTag(headerFragmentTag);
	}
}
