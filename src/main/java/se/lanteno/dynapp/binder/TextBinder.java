/*
 * Sets a text view's text from the resolved source, as plain text or as parsed HTML with link
 * handling. It then applies the linkify types listed in the source. applyLinkify turns a
 * comma-separated list of type names into a Linkify mask.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.webbridge.SafeLinkMovementMethod;

public class TextBinder implements ViewBinder {

    static void applyLinkify(TextView textView, JSONObject source) {
        if (textView == null || source == null) {
            return;
        }

        // Without a linkify entry, no links are added.
        String linkify = source.optString("linkify", null);
        if (linkify == null) {
            // do nothing
            return;
        }

        // Names are trimmed before matching, so email, web gives EMAIL_ADDRESSES combined with
        // WEB_URLS.
        String[] values = linkify.split(",");
        int mask = 0;
        for (int i = 0; i < values.length; i++) {
            String value = values[i].trim();
            if ("all".equals(value)) {
                // all replaces the whole mask and ends the loop, so it wins wherever it appears in
                // the list.
                mask = Linkify.ALL;
                break;
            } else if ("email".equals(value)) {
                // OR sets bits, so a type listed twice is still applied. For example, "web,web"
                // yields the web mask.
                mask = mask | Linkify.EMAIL_ADDRESSES;
            } else if ("phone".equals(value)) {
                mask = mask | Linkify.PHONE_NUMBERS;
            } else if ("web".equals(value)) {
                mask = mask | Linkify.WEB_URLS;
            } else if ("map".equals(value)) {
                mask = mask | Linkify.MAP_ADDRESSES;
            }
        }
        // Unknown names add no bits; a list made only of unknown names gives mask 0.
        Linkify.addLinks(textView, mask);
    }

    @Override
    public String bind(Context context, BindingRegistry environment, View view, ActionModel action, ContentNode content) {
        TextView textView = (TextView) view;
        String valueStr = BindingResolver.resolveTextFromSource(context, action.getSource(), content);
        if (valueStr != null) {
            // HTML mode installs the link movement method, sets the parsed text, and then lets
            // LinkHandler process the links in the view.
            if (action.getSource().optBoolean("html", false)) {
                textView.setMovementMethod(SafeLinkMovementMethod.getInstance());
                textView.setText(Html.fromHtml(valueStr));
                LinkHandler.getInstance(context).linkifyText(textView);
            } else {
                textView.setText(valueStr);
            }
            // Linkify runs after the text is set, so it works on the final text in both modes.
            applyLinkify(textView, action.getSource());
        } else {
            // Null text clears the view, so stale text from an earlier binding does not remain.
            textView.setText("");
        }
        return valueStr;
    }

}
