/*
 * Keeps one process-wide set of link rules and turns link clicks into configured actions. Rules
 * come from the file named by "linkhandler" in root.json. They are loaded when the instance is
 * built and again on each locale change, which GroupChangeRegistry reports under this instance's
 * id. linkifyText swaps a TextView's URLSpans for LinkSpans whose clicks reach handleLink.
 * handleLink takes the first matching rule and runs it as an action with {"url": link} as the
 * event node.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

public class LinkHandler implements LocaleListener {
    private static final String TAG = "p";

    /**
     * Identifies this instance to GroupChangeRegistry and ResourceLoader.
     */
    private final String instanceId = UUID.randomUUID().toString();
    private final Context context;
    /**
     * Null when loading failed or no config was ever read; findRule then matches nothing.
     */
    private List<PatternFilter> links;

    private static LinkHandler instance;

    private LinkHandler(Context context) {
        // Holding the application context keeps this long-lived singleton from retaining an
        // Activity.
        this.context = context.getApplicationContext();
        GroupChangeRegistry.register(this.context, this, instanceId);
        reload();
    }

    /**
     * Rules are tried in file order and the first match wins, so their order decides overlaps.
     */
    private JSONObject findRule(String link) {
        if (links == null) {
            return null;
        }
        for (PatternFilter rule : links) {
            if (rule.matches(link)) {
                return rule.getConfig();
            }
        }
        return null;
    }

    /**
     * Built on first call with that caller's context; later contexts are ignored.
     */
    public static LinkHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LinkHandler(context);
        }
        return instance;
    }

    /**
     * A missing or unreadable file clears the rules without logging, while invalid JSON is logged.
     * Either way links stay unhandled until the next successful reload.
     */
    private void reload() {
        try {
            loadConfig();
        } catch (IOException e) {
            links = null;
        } catch (JSONException e2) {
            links = null;
            Log.e(TAG, "Invalid configuration", e2);
        }
    }

    /**
     * A missing "rules" array fails the whole load. A single rule that throws a JSON or
     * pattern-syntax error is logged and left out, and the others remain.
     */
    private List<PatternFilter> parseRules(JSONObject linksObject) throws JSONException {
        JSONArray linksArray = linksObject.getJSONArray("rules");
        List<PatternFilter> list = new ArrayList<>();
        for (int i = 0; i < linksArray.length(); i++) {
            JSONObject linkConfig = linksArray.getJSONObject(i);
            try {
                list.add(new PatternFilter(linkConfig));
            } catch (JSONException e) {
                Log.e(TAG, "Invalid configuration", e);
            } catch (PatternSyntaxException e2) {
                Log.e(TAG, "Invalid configuration", e2);
            }
        }
        return list;
    }

    private void loadConfig() throws IOException, JSONException {
        ResourceLoader loader = new ResourceLoader(context, instanceId);
        JSONObject root = new JSONObject(loader.readVerifiedString("root.json"));
        // Without a "linkhandler" entry the method returns early, so rules loaded earlier are
        // kept.
        if (!root.has("linkhandler")) {
            return;
        }
        String linkhandler = root.getString("linkhandler");
        links = parseRules(new JSONObject(loader.readVerifiedString(linkhandler)));
    }

    @Override
    public void onLocaleChanged(String newLocale) {
        reload();
    }

    /**
     * The context argument executes the action; the stored application context is used only for
     * loading.
     */
    public void handleLink(Context context, String link) {
        JSONObject rule = findRule(link);
        if (rule == null) {
            Log.e(TAG, "Could not handle link: " + link);
            return;
        }
        JSONObject newEvent = new JSONObject();
        try {
            newEvent.put("url", link);

            ActionBuilder action = new ActionBuilder();
            // The rule is applied to a node built from the event, so its bindings can read "url".
            action.applyLegacyJson(context, rule, new JsonNode(newEvent));
            action.execute(context);
        } catch (JSONException e) {
            Log.e(TAG, "Could not handle link: " + link, e);
        }
    }

    /**
     * Only Spanned text carries URLSpans; plain text is left untouched.
     */
    public void linkifyText(TextView textView) {
        CharSequence text = textView.getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            for (URLSpan span : spans) {
                sb.removeSpan(span);
                // Positions are read from the original Spanned; the builder copied the same text,
                // so its indices match.
                sb.setSpan(new LinkSpan(span.getURL(), this), spanned.getSpanStart(span), spanned.getSpanEnd(span), 33);
            }
            textView.setText(sb);
        }
    }

    /**
     * Holds the URL and the handler so that a click goes to the configured rules instead of
     * URLSpan's default opening of the link.
     */
    private static class LinkSpan extends ClickableSpan {
        private final LinkHandler linkHandler;
        private final String url;

        LinkSpan(String url, LinkHandler linkHandler) {
            this.linkHandler = linkHandler;
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            this.linkHandler.handleLink(view.getContext(), this.url);
        }
    }
}
