/*
 * Checks, under Robolectric, that BindingResolver.resolveValue turns binding source descriptions
 * into the expected values. Each test writes a source and a content object as lenient JSON text,
 * and resolve parses both and passes them to the resolver with the application context. In these
 * sources a string starting with $ reads the named content field, and a plain string stays
 * literal; some source types instead take bare field names.
 */
package se.lanteno.dynapp.cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.JsonNode;

/** The binding sources that the Bindings screen does not show, through BindingResolver. */
@RunWith(RobolectricTestRunner.class)
public class BindingSourcesTest {

    /**
     * The application context Robolectric provides, passed to every resolve call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * org.json's JSONObject accepts the unquoted and single-quoted text the tests use; the content
     * object is wrapped in a JsonNode before it is resolved.
     */
    private Object resolve(String source, String content) throws Exception {
        return BindingResolver.resolveValue(context, new JSONObject(source), new JsonNode(new JSONObject(content)));
    }

    @Test
    public void basicAuthEncodesTheCredentials() throws Exception {
        // The username is the literal demo and the password comes from content through $pw; the
        // result is "Basic " followed by the encoded credentials.
        assertEquals("Basic ZGVtbzpkZW1v", resolve("{type:basicauth, username:demo, password:'$pw'}", "{pw:demo}"));
    }

    @Test
    public void dictionaryResolvesEachEntry() throws Exception {
        // A dictionary source resolves to an object whose entries are each resolved: $name reads
        // Ada from content, while fixed stays as written.
        JSONObject dictionary = (JSONObject) resolve("{type:dictionary, value:{who:'$name', what:fixed}}", "{name:Ada}");
        assertEquals("Ada", dictionary.getString("who"));
        assertEquals("fixed", dictionary.getString("what"));
    }

    @Test
    public void dateSourcesFormatDates() throws Exception {
        // The date 2020-03-04 is parsed with informat and printed with outformat, giving
        // 04/03/2020.
        assertEquals("04/03/2020", resolve("{type:dateformat, value:'$d', informat:'yyyy-MM-dd', outformat:'dd/MM/yyyy'}", "{d:'2020-03-04'}"));
        assertEquals("1971", resolve("{type:unixtime, value:'47260800', dateformat:yyyy}", "{}"));
        // startvalue and endvalue name content fields without $; each date is reformatted to dd/MM
        // and the two are joined with " - ".
        assertEquals("02/01 - 05/01", resolve("{type:timeinterval, startvalue:s, endvalue:e, informat:'yyyy-MM-dd', outformat:'dd/MM'}",
                "{s:'2020-01-02', e:'2020-01-05'}"));
        String format = "yyyy-MM-dd HH:mm";
        // Builds times three hours ahead of and behind now in the same format. Only a non-null
        // result is checked, because the wording depends on the clock.
        String later = new SimpleDateFormat(format, Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3 * 3600_000L));
        String earlier = new SimpleDateFormat(format, Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 3 * 3600_000L));
        assertNotNull(resolve("{type:timeuntil, dateformat:'" + format + "', value:'" + later + "'}", "{}"));
        assertNotNull(resolve("{type:timesince, dateformat:'" + format + "', value:'" + earlier + "'}", "{}"));
    }

    @Test
    public void contentSourcesCountAndSerialize() throws Exception {
        // count yields the Integer 2 for the two-item array, not a string.
        assertEquals(2, resolve("{type:count, value:tags}", "{tags:[a,b]}"));
        assertEquals("{\"a\":1}", resolve("{type:json, value:item}", "{item:{a:1}}"));
        // select returns the text between startpattern and endpattern, so "a [b] c" gives b.
        assertEquals("b", resolve("{type:select, value:text, startpattern:'[', endpattern:']'}", "{text:'a [b] c'}"));
        // The unread count for a guid is only checked to be a run of digits.
        assertTrue(String.valueOf(resolve("{type:unreadcount, value:'guid-1'}", "{}")).matches("\\d+"));
        assertNotNull(resolve("{type:localmodifications, value:'cells-items.json'}", "{}"));
    }

    @Test
    public void platformAndCurrency() throws Exception {
        assertEquals("android", resolve("{type:platform}", "{}"));
        assertEquals("Droid", resolve("{type:platform, android:Droid}", "{}"));
        // Currency formatting depends on the locale, so the test only checks that the amount's 12
        // appears.
        assertTrue(String.valueOf(resolve("{type:currency, currency:cur, amount:amt}", "{cur:SEK, amt:'12.5'}")).contains("12"));
    }

    @Test
    public void fallbackServesAnEmptyOrTypelessSource() throws Exception {
        // Lookup of a missing field falls back to spare. A typeless source also uses its fallback,
        // which is itself resolved, so $name gives Ada. Without a fallback the result is null.
        assertEquals("spare", resolve("{type:lookup, value:missing, fallback:spare}", "{}"));
        assertEquals("Ada", resolve("{value:x, fallback:'$name'}", "{name:Ada}"));
        assertNull(resolve("{type:lookup, value:missing}", "{}"));
    }

    @Test
    public void badOperationLeavesTheValueAsItIs() throws Exception {
        // '[' is not a valid regular expression, so the replace step leaves a-b as it was.
        assertEquals("a-b", resolve("{type:literal, value:'a-b', operations:[{type:replace, pattern:'[', replacement:x}]}", "{}"));
        // The unknown step nosuch is skipped and the other steps still run in order: a-b becomes
        // "a b", then "A B".
        assertEquals("A B", resolve("{type:literal, value:'a-b', operations:[{type:replace, pattern:'-', replacement:' '}, nosuch, uppercase]}", "{}"));
    }
}
