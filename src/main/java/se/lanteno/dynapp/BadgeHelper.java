/*
 * Decides whether an item view shows a badge and what text the badge holds. populateBadge finds
 * the badge group in the view and works out a text from the badge type, mostly from unread state
 * kept by ReadCountManager. It shows the badge only when that text is non-null. initMenuBadge
 * applies theme styling to the same badge views and sets no content.
 */
package se.lanteno.dynapp;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class BadgeHelper {
	private final static String TAG = "k";

    /**
     * Styles the badge text and background through ViewStyler under the theme keys "menuBadgeText"
     * and "menuBadgeBackground"; visibility and text are left to populateBadge.
     */
    public static void initMenuBadge(View itemView, ThemeManager themeManager) {
        ViewStyler vs = new ViewStyler(itemView.getContext(), themeManager, itemView);
        vs.styleText(ViewIds.badgeText, "menuBadgeText");
        vs.setImage(ViewIds.badgeBackground, "menuBadgeBackground");
    }

    public static void populateBadge(View itemView, BadgeType badgeType, String badgeValue, String badgeLabel) {
        if (itemView == null) {
            Log.w(TAG, "Can not populate badge in null view");
            return;
        }
        ViewGroup badge = (ViewGroup)itemView.findViewById(ViewIds.badge);
        if (badge == null) {
            Log.w(TAG, "No badge in view");
            return;
        }

        // A missing type or value hides the badge, so a text from an earlier binding of a reused
        // view does not stay visible.
        if (badgeType == null || badgeValue == null) {
            badge.setVisibility(View.GONE);
            return;
        }

        String badgeText = null;

        switch (badgeType) {
            case UNREAD_COUNT: {
                // With zero unread messages the text stays null, so the badge is hidden rather
                // than showing 0.
                int unreadMessages = ReadCountManager.getInstance(itemView.getContext()).getUnreadCount(badgeValue);
                if (unreadMessages>0) {
                    badgeText = "" + unreadMessages;
                }
                break;
            }
            case ITEM: {
                boolean read = ReadCountManager.getInstance(itemView.getContext()).isRead(badgeValue);
                // An unread item shows "1" and a read item hides the badge.
                badgeText = read ? null : "" + 1;
                break;
            }
            case GROUP_UNREAD_COUNT: {
                try {
                    // The value is a JSON array of identifiers whose unread counts are summed; for
                    // example ["a","b"] with 2 and 3 unread shows "5". Malformed JSON is only
                    // logged and leaves the text null, which hides the badge.
                    JSONArray guids = new JSONArray(badgeValue);
                    int unreadMessages = 0;
                    for (int ii=0; ii < guids.length(); ii++) {
                        String guid = guids.getString(ii);
                        unreadMessages+= ReadCountManager.getInstance(itemView.getContext()).getUnreadCount(guid);
                    }
                    if (unreadMessages>0) {
                        badgeText = "" + unreadMessages;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Invalid group count configuration", e);
                }
                break;
            }
            case LITERAL: {
                badgeText = badgeValue;
                break;
            }
            default: {
                badge.setVisibility(View.GONE);
                return;
            }
        }

        // A non-empty label replaces the computed text, so the count then only decides visibility;
        // for example, label "New" with 4 unread shows "New".
        if (badgeText != null) {
            ((TextView)badge.findViewById(ViewIds.badgeText)).setText(TextUtils.isEmpty(badgeLabel) ? badgeText : badgeLabel);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

}
