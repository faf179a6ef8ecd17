package se.lanteno.dynapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.FallbackNode;
import se.lanteno.dynapp.util.FormatUtils;
import se.lanteno.dynapp.util.JsonUtils;
import timber.log.Timber;

/*
 * Notes on 'affinity'.
 *
 * The affinity of an action is set during build(), and only for view-* actions. Other actions have no affinity.
 *
 * When interpreting an action, the affinity is used if it is DETAIL, FULLSCREEN or MASTER. Otherwise the
 * affinity of the parent action is used, or the default affinity when there is no parent.
 */

public class Action implements Parcelable {

	/** Tag used when logging */
	@SuppressWarnings("hiding")
	private static final String TAG = Action.class.getSimpleName();

	/**
	 * Affinity used by resolveAffinity() when there is no parent action
	 */
	private ScreenMode defaultAffinity;
	@Nullable
	private ScreenMode affinity;

	@Nullable
	private String action;
	private String title;
	/** Configuration JSON, or the name of a config- file */
	private String configuration;
	/** Content, inlined as JSON, or a reference to load it from. */
	private String content;
	private String confirm;
	private String target;
	private String animation;
	private String statistics;
	private Action parentAction;
	private Bundle extras;
	/** Parameter, as JSON or plain text */
	@Nullable
	private String parameter;
	private String complete;
	private String completeAction;

	/**
	 * The local selection of this action, as JSON. It is what {@link #getSelectionContent()} returns.
	 */
	private String selection;

	public Action() {
	}

	/**
	 * Returns a copy of this action. Note that neither the parent nor the default affinity is copied.
	 * @return a copy
	 */
	@NonNull
	private Action copy() {
		// Extras get a new Bundle so the copy can add or remove keys without touching the
		// original; nested values stay shared.
		Action newAction = new Action();
		newAction.action = action;
		newAction.parameter = parameter;
		newAction.title = title;
		newAction.configuration = configuration;
		newAction.content = content;
		newAction.confirm = confirm;
		newAction.target = target;
		newAction.animation = animation;
		newAction.statistics = statistics;
		newAction.selection = selection;
		newAction.affinity = affinity;
		newAction.extras = extras != null ? new Bundle(extras) : null;
		newAction.complete = complete;
		newAction.completeAction = completeAction;
		return newAction;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String readString(Parcel in) {
		return (String)in.readValue(null);
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// Every field is positional, so this order must match Action(Parcel) exactly. The default
		// affinity is not written, so a restored action has none.
		dest.writeValue(action);
		dest.writeValue(parameter);
		dest.writeValue(title);
		dest.writeValue(configuration);
		dest.writeValue(content);
		dest.writeValue(selection);
		dest.writeValue(confirm);
		dest.writeValue(target);
		dest.writeValue(animation);
		dest.writeValue(statistics);
		dest.writeValue(affinity != null ? affinity.toString() : null);
		dest.writeBundle(extras);
		dest.writeValue(complete);
		dest.writeValue(completeAction);
		// The reader checks this flag before it tries to read the parent.
		dest.writeInt(parentAction != null ? 1 : 0);
		if (parentAction != null) {
			dest.writeParcelable(parentAction, arg1);
		}
	}

	public static final Parcelable.Creator<Action> CREATOR = new Creator<Action>() {
		@Override
		public Action createFromParcel(Parcel source) {
			return new Action(source);
		}

		@Override
		public Action[] newArray(int size) {
			return new Action[size];
		}
	};

	/**
	 * Reads fields in the order writeToParcel wrote them. Any change on one side needs the same
	 * change on the other.
	 */
	@RestrictTo(RestrictTo.Scope.GROUP_ID)
	public Action(Parcel source) {
		action = readString(source);
		parameter = readString(source);
		title = readString(source);
		configuration = readString(source);
		content = readString(source);
		selection = readString(source);
		confirm = readString(source);
		target = readString(source);
		animation = readString(source);
		statistics = readString(source);
		// A null affinity is restored as UNKNOWN, and so is an unknown name. resolveAffinity
		// treats UNKNOWN like null, so inheritance still works after a round trip.
		String affinityString = readString(source);
		if (affinityString != null) {
			try {
				affinity = ScreenMode.valueOf(affinityString);
			} catch (IllegalArgumentException e) {
				affinity = ScreenMode.UNKNOWN;
				Log.e(TAG, "Could not parse affinity", e); //$NON-NLS-1$
			}
		} else {
			affinity = ScreenMode.UNKNOWN;
		}
		extras = source.readBundle();
		complete = readString(source);
		completeAction = readString(source);
		boolean hasParent = source.readInt() == 1;
		if (hasParent) {
			parentAction = source.readParcelable(Action.class.getClassLoader());
		}
	}

	/**
	 * Returns true if the action handler can handle the action.
	 *
	 * @param context a context
	 * @return true if the action can be handled
	 */
	public boolean isAvailable(Context context) {
		return ActionHandlerProvider2.getHandler(context).canHandle(context, action);
	}

	/**
	 * Returns the action URL, or null if there is none
	 * @return the action URL, or null if there is none
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Returns the view affinity of the action.
	 *
	 * @return the screen mode, may be null
	 */
	public @Nullable ScreenMode getAffinity() {
		return affinity;
	}

	public String getAnimation() {
		return animation;
	}

	/**
	 * Returns the completion control string, if any.
	 *
	 * @return the completion control string, or null
	 */
	public @Nullable String getComplete() {
		return complete;
	}

	/**
	 * Returns the complete action, or null if there is none
	 * @return the complete action, or null if there is none
	 */
	public String getCompleteAction() {
		return completeAction;
	}

	public String getConfiguration() {
		return configuration;
	}

	/**
	 * Returns the configuration, or else the parameter, as a JSONObject. A value naming a config- file is read from that file.
	 * @param resourceLoader a resource loader to read config files with
	 * @return the configuration, or null
	 */
	public @Nullable JSONObject getConfigObject(ResourceLoader resourceLoader) {
		JSONObject configObj = null;
		// The configuration wins, and the parameter is used only when the configuration is empty.
		// Each is first tried as a config- file name, then as inline JSON.
		if (!TextUtils.isEmpty(configuration)) {
			configObj = loadConfigFile(resourceLoader, configuration);
			if (configObj == null) {
				try {
					configObj = new JSONObject(configuration);
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse configuration: " + configuration, e); //$NON-NLS-1$
				}
			}
		} else if (!TextUtils.isEmpty(parameter)) {
			configObj = loadConfigFile(resourceLoader, parameter);
			if (configObj == null) {
				try {
					// The parameter may be plain text, so a parse failure is silent and null is
					// returned.
					configObj = new JSONObject(parameter);
				} catch (JSONException e) {
					// Ignore. If content is not JSON, that's ok.
				}
			}
		}
		return configObj;
	}

	private JSONObject loadConfigFile(ResourceLoader resourceLoader, String filename) {
		JSONObject parameterObject = null;
		// Only names that start with "config-" and exist locally are read. On a read or parse
		// failure null is returned, and the caller then tries the name itself as JSON.
		if (filename != null && filename.startsWith("config-") //$NON-NLS-1$
				&& resourceLoader.existsLocally(filename)) {
			try {
				parameterObject = new JSONObject(resourceLoader.readVerifiedString(filename));
			} catch (IOException e) {
				Log.e(TAG, "Failed to read config: " + filename, e); //$NON-NLS-1$
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse config: " + filename, e); //$NON-NLS-1$
			}
		}
		return parameterObject;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Returns the content, parsed from inline JSON if possible, otherwise loaded from its reference.
	 *
	 * @param context a context used to load referenced content
	 */
	public @Nullable ContentNode resolveContent(Context context) {
		// An inline JSON object is tried first; anything else is passed to ContentProviderFactory
		// as a URI.
		ContentNode fallback = parseContent();
		if (fallback == null) {
			fallback = loadContent(context);
		}
		return fallback;
	}

	private ContentNode parseContent() {
		ContentNode parsedContent = null;
		if (content != null) {
			try {
				parsedContent = new se.lanteno.dynapp.content.JsonNode(new JSONObject(content));
			} catch (JSONException e) {
				// Not inline JSON
			}
		}
		return parsedContent;
	}

	// Loads the content from its reference.
	private ContentNode loadContent(Context context) {
		ContentNode rv = null;

		Object data = null;
		try {
			data = readContent(context);
		} catch (IOException e) {
			Log.w(TAG, "Failed to read content: " + content);
		}

		// A loaded value that is not a ContentNode, such as a list, gives null.
		if (data instanceof ContentNode) {
			rv = (ContentNode)data;
		}

		return rv;
	}

	/**
	 * Returns the content list, parsed from an inline JSON array if possible, otherwise loaded from its reference.
	 *
	 * @param context a context used to load referenced content.
	 * @return the content list, or null if it does not exist, or if it can not be loaded.
	 */
	public ContentArray resolveContentList(Context context) {
		ContentArray array = getContentList();
		if (array == null) {
			array = loadContentList(context);
		}
		return array;
	}

	@Nullable
	public ContentArray getContentList() {
		if (content != null) {
			try {
				return new se.lanteno.dynapp.content.JsonArrayNode(new JSONArray(content));
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}

	// Loads the content list from its reference.
	private ContentArray loadContentList(Context context) {
		ContentArray rv = null;

		Object data = null;
		try {
			data = readContent(context);
		} catch (IOException e) {
			// Ignore - no list available
		}

		// A loaded value that is not a ContentArray gives null.
		if (data instanceof ContentArray) {
			rv = (ContentArray)data;
		}

		return rv;
	}

	@Nullable
	public JSONObject getContentJson() {
		if (content == null) {
			return null;
		}

		JSONObject contentJson = null;

		try {
			contentJson = new JSONObject(content);
		} catch (JSONException e) {
			Timber.d("Content is not JSON: " + content); //$NON-NLS-1$
		}

		return contentJson;
	}

	public Bundle getExtras() {
		return extras;
	}

	/**
	 * Returns the affinity that child views should inherit (on level n, the parent is on level n-1).
	 * @return the inherited affinity
	 */
	public ScreenMode getInheritedAffinity() {
		// NOTE: This IS the one of the parent, and not of THIS one
		return parentAction != null ? parentAction.resolveAffinity() : defaultAffinity;
	}

	@RestrictTo(RestrictTo.Scope.GROUP_ID)
	public String getParameter() {
		return parameter;
	}

	/**
	 * Returns the tag "parameter" as a JSONArray. No string representation is accepted.
	 *
	 * @return the parameter as a JSONArray
	 * @throws JSONException if the string can not be parsed as a JSONArray.
	 */
	@RestrictTo(RestrictTo.Scope.GROUP_ID)
	public JSONArray getParameterArray() throws JSONException {
		return new JSONArray(parameter);
	}

	/**
	 * Returns the tag "parameter" as a JSON object.<br/>
	 * <br/>
	 * If the parameter is null, then null is returned.
	 *
	 * @return the parameter as a JSON object
	 * @throws JSONException if the parameter can not be parsed as a JSON object
	 */
	@RestrictTo(RestrictTo.Scope.GROUP_ID)
	public JSONObject getParameterJson() throws JSONException {
		// A null parameter returns null; plain text throws JSONException.
		return parameter != null ? new JSONObject(parameter) : null;
	}

	/**
	 * Returns the selection associated with this action,<br/>
	 * or null if there is no selection.<br/>
	 * <br/>
	 * It is a local selection, so if there is a parent, the parent's selection will NOT be returned.
	 *
	 * @return the selection, or null if there is no selection
	 */
	@RestrictTo(RestrictTo.Scope.GROUP_ID)
	@Nullable
	public String getSelection() {
		return selection;
	}

	public ContentNode getCombinedContent(Context context) {
		ContentNode contentSource = resolveContent(context);
		ContentNode selectionSource = getSelectionContent();
		// The selection is passed first and the content second; either may be null.
		return new FallbackNode(selectionSource, contentSource);
	}

	/* Returns the selection of this action as content, or null if there is none
	 * or it is not valid JSON.
	 */
	@RestrictTo(RestrictTo.Scope.GROUP_ID)
	public ContentNode getSelectionContent() {
		ContentNode selectionSource = null;
		if (selection != null) {
			try {
				selectionSource = new se.lanteno.dynapp.content.JsonNode(new JSONObject(selection));
			} catch (JSONException e) {
				Log.e(TAG, "Could not read selection as Content", e); //$NON-NLS-1$
			}
		}
		return selectionSource;
	}

	/**
	 * Returns the local selection of this action as JSON.<br/>
	 *
	 * @return The selection or null
	 */
	@Nullable
	@RestrictTo(RestrictTo.Scope.GROUP_ID)
	public JSONObject getSelectionJson() {
		JSONObject result = null;
		if (selection != null) {
			try {
				result = new JSONObject(selection);
			} catch (JSONException e) {
				Log.e(TAG, "Could not read selection as json", e); //$NON-NLS-1$
			}
		}
		return result;
	}

	public String getStatistics() {
		return statistics;
	}

	public String getTarget() {
		return target;
	}

	@NonNull
	public String getTitle() {
		// A null title returns "", so callers never get null.
		return title == null ? "" : title;
	}

	/** Executes the action, asking for confirmation first if needed. */
	public boolean execute(Context context) {
		// An action that can not be handled is not executed
		if (!isAvailable(context)) {
			return false;
		}

		// With a confirm, the result only says whether the dialog was shown; the action itself
		// runs from the OK button.
		if (needsConfirm(context)) {
			return showConfirmDialog(context);
		} else {
			return ActionHandlerProvider2.getHandler(context).isActionVisible(context, this);
		}
	}

	@SuppressWarnings("SameParameterValue")
	private boolean needsConfirm(Context context) {
		if (TextUtils.isEmpty(confirm)) {
			return false;
		}

		boolean needsConfirm = false;

		// A confirm that is not a JSON object never asks for confirmation.
		try {
			JSONObject confirmObj = new JSONObject(confirm);

			// Once a group is marked as confirmed, every action with that groupid runs without
			// asking.
			String groupId = confirmObj.optString("groupid", null);
			if (!TextUtils.isEmpty(groupId) && ConfirmedGroups.isConfirmed(context, groupId)) {
				return needsConfirm;
			}
			needsConfirm = true;
		} catch (JSONException e) {
			// Ignore this; not a JSON confirm.
		}

		return needsConfirm;
	}

	private boolean showConfirmDialog(final Context context) {
		try {
			JSONObject conf = new JSONObject(confirm);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final CheckBox checkBox;

			final String groupId = conf.optString("groupid", null);
			// The checkbox is offered only when there is a group id. Ticking it before OK marks
			// the group, so needsConfirm skips later dialogs.
			if (!TextUtils.isEmpty(groupId)) {
				View confirmLayout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
				checkBox = (CheckBox) confirmLayout.findViewById(R.id.groupid_checkbox);
				checkBox.setText(LocalizationManager.getInstance().getString(StringIds.confirm_checkbox));

				builder.setView(confirmLayout);
			} else {
				checkBox = null;
			}

			// getString throws when "message" is missing. Then no dialog is shown, false is
			// returned and the action does not run.
			builder
					.setTitle(conf.optString("title", LocalizationManager.getInstance().getString(StringIds.confirm_title)))
					.setMessage(conf.getString("message"))
					.setPositiveButton(conf.optString("ok", LocalizationManager.getInstance().getString(StringIds.confirm_ok)), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (checkBox != null && checkBox.isChecked()) {
								ConfirmedGroups.markConfirmed(context, groupId);
							}

							ActionHandlerProvider2.getHandler(context).isActionVisible(context, Action.this);
						}
					})
					.setNegativeButton(conf.optString("cancel", LocalizationManager.getInstance().getString(StringIds.confirm_cancel)), new DialogInterface.OnClickListener() {
						// Cancel only dismisses the dialog; the action is not run.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
		} catch (JSONException e) {
			// Ignore this action
			Log.e(TAG, "Invalid confirm configuration", e); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	private int byteSize(String string) {
		// getBytes uses the default charset, which is UTF-8 on Android, so "é" counts as two
		// bytes. A null string counts as zero.
		return string != null ? string.getBytes().length : 0;
	}

	public boolean isLarge() {
		// 50 * 1024 = 51200 bytes; only sizes strictly above this count as large.
		final long LARGE = 50 * 1024;	// 50 kB

		long size = getSize();
		if (size > LARGE) {
			Log.d(TAG, "Large action: " + FormatUtils.formatFileSize(size));
		}
		return size > LARGE;
	}

	public boolean isSmall() {
		// Sizes below 10240 bytes are small. Sizes from 10240 to 51200 are neither small nor
		// large.
		final long SMALL = 10 * 1024;	// 10 kB
		return getSize() < SMALL;
	}

	public long getSize() {
		// Extras and affinity are not counted. The parent's size is added recursively.
		int size = byteSize(action) +
				byteSize(parameter) +
				byteSize(title) +
				byteSize(configuration) +
				byteSize(content) +
				byteSize(confirm) +
				byteSize(target) +
				byteSize(animation) +
				byteSize(statistics) +
				byteSize(selection);

		return size +
				(parentAction != null ? parentAction.getSize() : 0) +
				byteSize(complete) +
				byteSize(completeAction);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("action: (");
		sb.append(action).append(") ");

		sb.append("parameter: (").append(parameter).append(") ");
		sb.append("title: (").append(title).append(") ");
		sb.append("configuration: (").append(configuration).append(") ");
		sb.append("content: (").append(content).append(") ");
		sb.append("selection: (").append(selection).append(") ");
		sb.append("affinity: (").append(affinity).append(") ");

		sb.append("confirm: (").append(confirm).append(") ");
		sb.append("target: (").append(target).append(") ");
		sb.append("animation: (").append(animation).append(") ");
		sb.append("statistics: (").append(statistics).append(") ");
		sb.append("extra: (").append(extras).append(") ");
		sb.append("complete: (").append(complete).append(")");

		return sb.toString();
	}

	public boolean isViewAction() {
		// Only actions whose name starts with "view-" keep an affinity in build().
		return action != null && action.startsWith("view-");
	}

	/**
	 * Walks up the parent chain until it reaches an action with DETAIL, FULLSCREEN or MASTER.
	 * Null, UNKNOWN and every other mode defer to the parent, and the root falls back to
	 * defaultAffinity, which may be null. For example, a child with UNKNOWN under a MASTER parent
	 * resolves to MASTER.
	 */
	private ScreenMode resolveAffinity() {
		ScreenMode result = affinity;
		result = result == ScreenMode.DETAIL || result == ScreenMode.FULLSCREEN || result == ScreenMode.MASTER ? result : (parentAction != null ? parentAction.resolveAffinity() : defaultAffinity);
		return result;
	}

	private Object readContent(Context context) throws IOException {
		if (TextUtils.isEmpty(content)) {
			return null;
		}

		// The content string is both the URI and the lookup key. Empty content yields null without
		// any lookup.
		return ContentProviderFactory.createForUri(context, content).load(content);
	}

	public static class ActionBuilder {
		private Action action;
		private static final String TAG = "se.lanteno.dynapp.a$d";


		public ActionBuilder() {
			action = new Action();
		}

		/*
		 * Resolves the text against the source, returning null for an empty result.
		 */
		private String resolveText(Context context, String definition, ContentNode source) {
			String result = BindingResolver.resolveTextFromString(context, definition, source);
			return TextUtils.isEmpty(result) ? null : result;
		}

		/** Builds the action. The builder continues on a copy afterwards. */
		public Action build(Context context) {
			if (action.isViewAction()) {
				// Sets the resolved affinity of this action
				if (action.affinity == null) {// Can be set by the builder methods
					// NOTE: context can be null, then the default affinity is used
					action.affinity = context != null ? ActionHandlerProvider.getActionHandler(context).getActionInfo(action.action) : ScreenMode.DEFAULT;
				}
			} else {
				// Only view actions have an affinity
				action.affinity = null;
			}

			// The caller gets the built instance, and the finally block then swaps in a copy, so
			// later setter calls cannot change it. The copy drops the parent and the default
			// affinity, so set them again before reusing the builder.
			try {
				return action;
			} finally {
				// Continue on a copy, so the builder can be reused
				action = action.copy();
			}
		}

		/** Builds and executes the action */
		public boolean execute(Context context) {
			return build(context).execute(context);
		}

		/**
		 * The parent and the default affinity are not copied.
		 */
		public ActionBuilder copyFrom(Action action) {
			this.action.action = action.action;
			this.action.parameter = action.parameter;
			this.action.title = action.title;
			this.action.configuration = action.configuration;
			this.action.content = action.content;
			this.action.confirm = action.confirm;
			this.action.target = action.target;
			this.action.animation = action.animation;
			this.action.statistics = action.statistics;
			this.action.selection = action.selection;
			this.action.affinity = action.affinity;
			this.action.extras = action.extras != null ? new Bundle(action.extras) : null;
			this.action.complete = action.complete;
			this.action.completeAction = action.completeAction;
			return this;
		}

		public ActionBuilder applyDefinition(Context context, ActionModel actionModel, ContentNode contentSource) {
			// The title comes from the title definition, or else from the source definition.
			if (!JsonUtils.isEmpty(actionModel.getTitle())) {
				action.title = BindingResolver.resolveTextFromSource(context, actionModel.getTitle(), contentSource);
			} else if (!JsonUtils.isEmpty(actionModel.getSource())) {
				action.title = BindingResolver.resolveTextFromSource(context, actionModel.getSource(), contentSource);
			}

			// When the source sets "html", markup is stripped from the title and entities are
			// decoded.
			if (!TextUtils.isEmpty(action.title) && actionModel.getSource().optBoolean("html", false)) {
				action.title = Html.fromHtml(action.title).toString();
			}

			action.action = BindingResolver.resolveTextFromSource(context, actionModel.getAction(), contentSource);
			action.parameter = BindingResolver.resolveTextFromSource(context, actionModel.getParameter(), contentSource);
			action.configuration = BindingResolver.resolveTextFromSource(context, actionModel.getConfig(), contentSource);
			action.content = BindingResolver.resolveTextFromSource(context, actionModel.getContent(), contentSource);
			action.confirm = BindingResolver.resolveTextFromString(context, actionModel.getConfirm(), contentSource);
			action.target = BindingResolver.resolveTextFromString(context, actionModel.getTarget(), contentSource);
			action.animation = BindingResolver.resolveTextFromString(context, actionModel.getAnimation(), contentSource);
			String statistics = BindingResolver.resolveTextFromString(context, actionModel.getStatistics(), contentSource);
			// Statistics fall back to the raw definition when binding yields null.
			action.statistics = statistics != null ? statistics : actionModel.getStatistics();

			// The first call writes the completeAction field. The second stores the content source
			// as JSON in complete.
			setCompleteActionResolved(context, actionModel.getCompleteAction(), contentSource);
			setCompleteActionContent(contentSource);

			String affinity = BindingResolver.resolveTextFromString(context, actionModel.getAffinity(), contentSource);
			if (!TextUtils.isEmpty(affinity)) {
				try {
					// Upper-casing with Locale.US maps "detail" to DETAIL under any device locale.
					// An invalid name is logged and leaves the affinity unchanged.
					action.affinity = ScreenMode.valueOf(affinity.toUpperCase(Locale.US));
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Invalid view affinity", e);
				}
			}

			// Store the source as content when no content was given
			if (action.content == null) {
				setContentObject(contentSource);
			}

			// This runs after the bound confirm text was stored above. When the message is
			// non-empty, it replaces that text with the JSON form that showConfirmDialog reads.
			setConfirm(context, actionModel.getConfirm(), contentSource);

			return this;
		}

		private void setCompleteActionContent(ContentNode content) {
			try {
				// A null content source throws NullPointerException, which is caught here, so
				// complete stays unchanged.
				action.complete = content.toJson().toString();
			} catch (JSONException e) {
				Log.w(TAG, "Could not set completeaction content");
			} catch (NullPointerException e) {
				Log.w(TAG, "Could not set completeaction content");
			}
		}

		@Deprecated
		public ActionBuilder applyLegacyJson(Context context, JSONObject json, ContentNode contentSource) {
			applyJson(context, json, contentSource, true);
			return this;
		}

		/**
		 * Applies the contents of a JSON object as fields. Fields not present in the JSON are IGNORED (and thus left unmodified).
		 * <p>
		 * In addition to the fields given in the JSON, the source is applied as selection if
		 * <code>setParameterAsSelection</code> is set.
		 *
		 * @param context the context
		 * @param json the JSON data
		 * @param source the source data
		 * @param setParameterAsSelection if true, the source will be applied as selection
		 */
		public ActionBuilder applyJson(Context context, JSONObject json, ContentNode source, boolean setParameterAsSelection) {

			if (json == null) {
				return this;
			}

			// Keys absent from the JSON leave their fields untouched. "config" maps to the
			// configuration, and "completeaction" sets both complete and completeAction.
			if (json.has("action")) {
				setActionResolved(context, json.optString("action"), source);
			}
			if (json.has("parameter")) {
				setParameterResolved(context, json.optString("parameter"), source);
			}
			if (json.has("content")) {
				setContentResolved(context, json.optString("content"), source);
			}
			if (json.has("title")) {
				setTitleResolved(context, json.optString("title"), source);
			}
			if (json.has("config")) {
				setConfigResolved(context, json.optString("config"), source);
			}
			if (json.has("confirm")) {
				setConfirm(context, json.optString("confirm"), source);
			}
			if (json.has("target")) {
				setTargetResolved(context, json.optString("target"), source);
			}
			if (json.has("animation")) {
				setAnimationResolved(context, json.optString("animation"), source);
			}
			if (json.has("statistics")) {
				setStatisticsResolved(context, json.optString("statistics"), source);
			}
			if (json.has("affinity")) {
				setAffinityResolved(context, json.optString("affinity"), source);
			}

			// A null source, or one that fails to convert, leaves the current selection.
			if (setParameterAsSelection) {
				setSelectionContent(source);
			}

			if (json.has("completeaction")) {
				setCompleteActionResolved(context, json.optString("completeaction"), source);
				setCompleteActionContent(source);
			}

			return this;
		}

		/**
		 * @param value <code>Null</code> removes the action.
		 * @return returns an updated build.
		 */
		public ActionBuilder setActionResolved(Context context, String value, ContentNode contentSource) {
			String action = BindingResolver.resolveTextFromString(context, value, contentSource);
			return setAction(action);
		}

		/**
		 * @param value <code>Null</code> removes the action.
		 * @return returns an updated build.
		 */
		public ActionBuilder setAction(String value) {
			action.action = value;
			return this;
		}

		/**
		 * Sets the affinity from its textual representation (master, detail, fullscreen), resolved against the content.
		 * An empty or invalid value leaves the affinity unchanged.
		 * <p>
		 * If you know the actual mode as an enum, use setAffinity(ScreenMode).
		 * <p>
		 * A valid value overrides the affinity that build() resolves for view actions.
		 *
		 * @param value the affinity, may contain bindings
		 * @return returns an updated build.
		 */
		public ActionBuilder setAffinityResolved(Context context, String value, ContentNode contentSource) {
			String action = BindingResolver.resolveTextFromString(context, value, contentSource);
			return setAffinity(action);
		}

		/**
		 * Sets the textual representation of the view (master, detail, fullscreen).
		 * See setAffinityResolved
		 *
		 * @param string <code>Null</code> or an invalid value leaves the affinity unchanged.
		 * @return returns an updated build.
		 */
		public ActionBuilder setAffinity(String string) {

			if (TextUtils.isEmpty(string)) {
				return this;
			}

			try {
				ScreenMode affinity = ScreenMode.valueOf(string.toUpperCase(Locale.US));
				this.action.affinity = affinity;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Invalid view affinity", e);
			}

			return this;
		}

		/**
		 * Sets the actual view mode (master, detail, fullscreen). See setAffinityResolved
		 *
		 * @param mode <code>Null</code> removes the affinity.
		 * @return returns an updated build.
		 */
		public ActionBuilder setAffinity(ScreenMode mode) {
			this.action.affinity = mode;
			return this;
		}

		/**
		 * @param value <code>Null</code> removes the animation.
		 * @return returns an updated build.
		 */
		public ActionBuilder setAnimationResolved(Context context, String value, ContentNode contentSource) {
			String animation = BindingResolver.resolveTextFromString(context, value, contentSource);
			return setAnimation(animation);
		}

		/**
		 * @param value <code>Null</code> removes the animation.
		 * @return returns an updated build.
		 */
		public ActionBuilder setAnimation(String value) {
			action.animation = value;
			return this;
		}

		/**
		 * @param value <code>Null</code> removes the complete action.
		 * @return returns an updated build.
		 */
		public ActionBuilder setCompleteActionResolved(Context context, String value, ContentNode contentSource) {
			String completeAction = BindingResolver.resolveTextFromString(context, value, contentSource);
			// Keep the unresolved value when it could not be resolved
			if (completeAction == null) {
				completeAction = value;
			}
			return setCompleteAction(completeAction);
		}

		/**
		 * @param value <code>Null</code> removes the complete action.
		 * @return returns an updated build.
		 */
		public ActionBuilder setCompleteAction(String value) {
			// This writes the completeAction field, which getCompleteAction returns. complete is
			// set only by setCompleteActionContent.
			action.completeAction = value;
			return this;
		}

		/**
		 * @param value <code>Null</code> removes the configuration.
		 * @return returns an updated build.
		 */
		public ActionBuilder setConfigResolved(Context context, String value, ContentNode contentSource) {
			String config = BindingResolver.resolveTextFromString(context, value, contentSource);
			return setConfig(config);
		}

		public ActionBuilder setConfig(String value) {
			action.configuration = value;
			return this;
		}

		public ActionBuilder setConfirmText(Context context, String message) {
			return setConfirm(context, message, null);
		}

		/**
		 * Sets a confirm action. The confirm is resolved as normal object bindings (using the given source/context as source).
		 * Note also that if the confirm JSON can not be parsed, it is interpreted as a plain text confirmation.
		 * If the resulting message is empty, the confirmation is ignored.
		 *
		 * @param context a context
		 * @param message the message
		 * @param source the source to resolve bindings against, may be null
		 */
		public ActionBuilder setConfirm(Context context, String message, ContentNode source) {
			if (TextUtils.isEmpty(message)) {
				return this;
			}

			String localizedMessage = null;

			JSONObject confirmation = new JSONObject();
			try {
				JSONObject msg = new JSONObject(message);
				String title = resolveText(context, msg.optString("title"), source);
				// In org.json, put with a null value removes the key. So an empty title, groupid,
				// ok or cancel is left out, and the dialog uses its localized defaults.
				confirmation.put("title", title);
				confirmation.put("groupid", resolveText(context, msg.optString("groupid"), source));
				confirmation.put("ok", resolveText(context, msg.optString("ok"), source));
				confirmation.put("cancel", resolveText(context, msg.optString("cancel"), source));

				localizedMessage = resolveText(context, msg.optString("message"), source);
			} catch (JSONException e) {
				// A message that is not JSON is treated as plain text and localized. The stored
				// confirmation then holds only "message".
				localizedMessage = BindingResolver.localize(message);
			}

			// An empty message leaves any earlier confirm in place rather than clearing it.
			if (TextUtils.isEmpty(localizedMessage)) {
				return this;
			}

			try {
				confirmation.put("message", localizedMessage);
			} catch (JSONException e) {
				// This should NEVER happen
				Log.e(TAG, "Could not set confirm message", e);
				return this;
			}

			action.confirm = confirmation.toString();
			return this;
		}

		/**
		 * @param json <code>Null</code> removes the content.
		 * @return returns an updated build.
		 */
		public ActionBuilder setContentResolved(Context context, String json, ContentNode contentSource) {
			String result = BindingResolver.resolveTextFromString(context, json, contentSource);
			return setContent(result);
		}

		/**
		 * @param value <code>Null</code> removes the content.
		 * @return returns an updated build.
		 */
		public ActionBuilder setContent(String value) {
			action.content = value;
			return this;
		}

		public ActionBuilder setContentObject(ContentNode contentNode) {
			if (contentNode != null) {
				try {
					ContentNode newContentNode = contentNode;
					// If conversion fails, the previous content stays.
					action.content = newContentNode.toJson().toString();
				} catch (JSONException e) {
					Log.e(TAG, "Could not convert content to json");
				} catch (UnsupportedOperationException e) {
					Log.e(TAG, "Could not convert selection to json");
				}
			}
			return this;
		}

		/**
		 * Sets the content to a JSON array of the collection
		 *
		 * @param contentList The content collection
		 */
		@SuppressWarnings("UnusedDeclaration")
		public ActionBuilder setContentList(ContentArray contentList) {
			if (contentList != null) {
				// A null list leaves the content unchanged.
				action.content = contentList.toJsonArray().toString();
			}

			return this;
		}

		public ActionBuilder setDefaultAffinity(ScreenMode defaultAffinity) {
			// resolveAffinity uses this at the root of the parent chain. It is neither parcelled
			// nor copied.
			action.defaultAffinity = defaultAffinity;
			return this;
		}

		/**
		 * @param value <code>Null</code> removes the extras.
		 * @return returns an updated build.
		 */
		public ActionBuilder setExtras(Bundle value) {
			// The bundle is stored as given. The copy made by build gives the next build its own
			// Bundle.
			action.extras = value;
			return this;
		}

		/**
		 * @param value <code>Null</code> removes the parameter.
		 * @return returns an updated build.
		 */
		public ActionBuilder setParameterResolved(Context context, String value, ContentNode contentSource) {
			String parameter = BindingResolver.resolveTextFromString(context, value, contentSource);
			return setParameter(parameter);
		}

		/**
		 * @param value <code>Null</code> removes the parameter.
		 * @return returns an updated build.
		 */
		public ActionBuilder setParameter(String value) {
			action.parameter = value;
			return this;
		}

		/**
		 * @param selection <code>Null</code> removes the selection.
		 * @return returns an updated build.
		 */
		public ActionBuilder setSelection(String selection) {
			action.selection = selection;
			return this;
		}

		/**
		 * Sets the current selection of this action. Will only keep local selection data.
		 *
		 * @param selection Selection to set. Can be null.
		 * @return returns an updated build.
		 */
		@RestrictTo(RestrictTo.Scope.GROUP_ID)
		public ActionBuilder setSelectionContent(ContentNode selection) {
			if (selection != null) {
				try {
					action.selection = selection.toJson().toString();
				} catch (JSONException e) {
					Log.e(TAG, "Could not convert selection to json");
				} catch (UnsupportedOperationException e) {
					Log.e(TAG, "Could not convert selection to json");
				}
			}
			return this;
		}

		/**
		 * @param value <code>Null</code> removes the statistics.
		 * @return returns an updated build.
		 */
		public ActionBuilder setStatisticsResolved(Context context, String value, ContentNode contentSource) {
			String statistics = BindingResolver.resolveTextFromString(context, value, contentSource);
			// An unresolved binding keeps the raw value.
			if (statistics == null) {
				statistics = value;
			}
			return setStatistics(statistics);
		}

		/**
		 * @param value <code>Null</code> removes the statistics.
		 * @return returns an updated build.
		 */
		public ActionBuilder setStatistics(String value) {
			action.statistics = value;
			return this;
		}

		/**
		 * @param value <code>Null</code> removes the target.
		 * @return returns an updated build.
		 */
		public ActionBuilder setTargetResolved(Context context, String value, ContentNode contentSource) {
			String target = BindingResolver.resolveTextFromString(context, value, contentSource);
			return setTarget(target);
		}

		/**
		 * @param value <code>Null</code> removes the target.
		 * @return returns an updated build.
		 */
		public ActionBuilder setTarget(String value) {
			action.target = value;
			return this;
		}

		/**
		 * @param value <code>Null</code> removes the title.
		 * @return returns an updated build.
		 */
		public ActionBuilder setTitleResolved(Context context, String value, ContentNode contentSource) {
			String titleString = BindingResolver.resolveTextFromString(context, value, contentSource);
			return setTitle(titleString);
		}

		public ActionBuilder setParent(Action rootAction) {
			// The parent is parcelled with this action, adds to getSize and supplies the inherited
			// affinity.
			action.parentAction = rootAction;
			return this;
		}

		/**
		 * @param value <code>Null</code> removes the title.
		 * @return returns an updated build.
		 */
		public ActionBuilder setTitle(String value) {
			action.title = value;
			return this;
		}
	}
}
