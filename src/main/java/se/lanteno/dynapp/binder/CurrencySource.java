/*
 * Formats an amount, optionally with a currency, both looked up by key path in the content, the
 * event values or the environment. The keys it reports are the two raw key paths, leaving out
 * empty ones.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CurrencyFormatter;
import se.lanteno.dynapp.util.NumberFormatter;

public class CurrencySource implements SourceResolver {

    @Override
    public Set<String> resolveKeys(BindingResolver caller, JSONObject source, ContentNode content, String path) {
        Set<String> keys = new HashSet<>();
        String key = source.optString("currency");
        if (!TextUtils.isEmpty(key)) {
            keys.add(key);
        }
        key = source.optString("amount");
        if (!TextUtils.isEmpty(key)) {
            keys.add(key);
        }

        return keys;
    }

    @Override
    public Object resolve(Context ctx, BindingResolver caller, JSONObject source, ContentNode content, String path) {
        String currencyKey = source.optString("currency");
        currencyKey = ValueResolver.resolveString(ctx, content, currencyKey);
        String amount = source.optString("amount");
        amount = ValueResolver.resolveString(ctx, content, amount);
        // With both values present and a numeric amount, the currency formatter builds the result;
        // an amount like 12,5 fails parsing and falls back to the currency, a space, and the raw
        // text.
        if (amount != null && currencyKey != null) {
            try {
                double amountDbl = Double.parseDouble(amount);
                return CurrencyFormatter.formatCurrency(currencyKey, amountDbl);
            } catch (NumberFormatException e) {
                return currencyKey + " " + amount;
            }
        } else if (currencyKey == null && amount != null) {
            // Without a currency, a numeric amount goes through NumberFormatter.format2, and any
            // other text is returned as it is.
            try {
                amount = NumberFormatter.format2(Double.parseDouble(amount));
            } catch (NumberFormatException e) {
                // Plain text
            }
            return amount;
        }
        // A currency with no amount, or neither value, yields null.
        return null;
    }

    @Override
    public String type() {
        return "currency";
    }
}
