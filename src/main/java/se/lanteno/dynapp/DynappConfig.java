/*
 * Holds the app's server and plugin settings and builds URLs and HTTP headers from them. load
 * prefers a complete set of values saved in the "applicationConfig" preferences and otherwise
 * reads the bundled "dynapp.properties" asset. Provider class names, prefixed maps and the other
 * asset-only settings come only from the asset. Every instance also carries an installation ID
 * kept in its own preferences file. reset clears the saved application settings and then calls the
 * static ResetListeners.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;

public class DynappConfig {

    /**
     * Scheme prefixes, each stored with its trailing "://".
     */
    private static final Set<String> VALID_SCHEMES;

    static {
        VALID_SCHEMES = new HashSet<String>();
        VALID_SCHEMES.add("example-app://");
        VALID_SCHEMES.add("example-app-beta://");
        VALID_SCHEMES.add("event-switch://");
    }

    /**
     * Static, so it is shared by every instance; reset calls the listeners in the order they were
     * added.
     */
    private static List<ResetListener> resetListeners = new ArrayList<ResetListener>();

    private String group;
    private String app;
    private String baseUrl;
    private String user;
    private String password;
    private String processorClass;
    private String activity;
    private String uiBuilder;
    private String cellBuilder;
    private String forceBootstrap;
    private String actionHandler;
    private String persistEncrypted;
    private String viewBinderProvider;
    private String formFieldProvider;
    /**
     * Maps the suffix after "dynapp.contentprovider." to a class name; the document-store and
     * statistic-reporter maps work the same way with their own prefixes.
     */
    private Map<String, String> contentProviders = new HashMap<String, String>();
    private Map<String, String> documentStores = new HashMap<String, String>();
    private Map<String, String> statisticReporters = new HashMap<String, String>();
    private String localCache;
    private String componentProvider;
    private String fieldValidatorProvider;
    private String keyValueStoreProvider;
    private String backendCacheProvider;
    private String fcmDelegate;
    private String installationId;

    /**
     * Reads the installation ID and, the first time, creates a random UUID and commits it, so
     * every later instance on the device gets the same ID. It lives in its own preferences file,
     * which reset leaves untouched.
     */
    public DynappConfig(Context context){
        SharedPreferences preferences = context.getSharedPreferences("installationId", Context.MODE_PRIVATE);
        installationId = preferences.getString("installationId", null);

        if(installationId == null) {
            installationId = UUID.randomUUID().toString();
            preferences.edit().putString("installationId", installationId).commit();
        }

    }

    private static void notifyListeners() {
        for (ResetListener r : resetListeners) {
            r.onReset();
        }
    }

    private static void loadContentProviders(Properties p, DynappConfig config) {
        loadPrefixedProperties(p, "dynapp.contentprovider.", config.contentProviders);
    }

    private static void loadDocumentStores(Properties p, DynappConfig config) {
        loadPrefixedProperties(p, "dynapp.documentstore.", config.documentStores);
    }

    /**
     * A null type returns null without a lookup, and an unknown type also gives null.
     */
    public String getDocumentStore(String type) {
        return type == null ? null : this.documentStores.get(type);
    }

    /**
     * Copies each property whose key starts with the prefix into target under the remaining
     * suffix; for example "dynapp.documentstore.pdf" with value "a.B" becomes "pdf" mapped to
     * "a.B". A key equal to the prefix alone yields an empty-string key.
     */
    private static void loadPrefixedProperties(Properties p,
            String prefix, Map<String, String> target) {
        Set<Object> keys = p.keySet();
        for (Object key : keys) {
            String s = key.toString();
            if (s.startsWith(prefix)) {
                String value = p.getProperty(s);
                s = s.substring(prefix.length());
                target.put(s, value);
            }
        }
    }

    private static void loadStatisticReporters(Properties p, DynappConfig config) {
        loadPrefixedProperties(p, "dynapp.statisticreporter.", config.statisticReporters);
    }

    /**
     * A complete preferences config takes priority over the asset. If the asset cannot be read,
     * the IOException is thrown.
     */
    public static DynappConfig load(Context context) throws IOException {
        // The preferences win only when all five required keys are present; otherwise the asset is
        // read.
        DynappConfig config = loadFromPreferences(context);
        if (config == null) {
            config = loadFromAssets(context);
        }
        return config;
    }

    public static DynappConfig loadFromAssets(Context context) {
        InputStream is = null;
        Properties p = new Properties();
        try {
            // The inner finally closes the stream even when reading or parsing fails, before the
            // IOException reaches the outer catch.
            try {
                is = context.getAssets().open("dynapp.properties");
                p.load(is);
            } finally {
                IoUtils.closeQuietly(is);
            }
            DynappConfig config = new DynappConfig(context);
            // Base URL, group, user, app, password and processor default to the empty string.
            // Activity and every provider and handler setting are null when absent, so readers
            // must handle both cases.
            config.setBaseUrl(p.getProperty("dynapp.baseurl", ""));
            config.setGroup(p.getProperty("dynapp.group", ""));
            config.setUser(p.getProperty("dynapp.user", ""));
            config.setApp(p.getProperty("dynapp.app", ""));
            config.setPassword(p.getProperty("dynapp.password", ""));
            config.setProcessorClass(p.getProperty("dynapp.processor", ""));
            config.setActionHandler(p.getProperty("dynapp.actionhandler", null));
            config.setActivity(p.getProperty("dynapp.activity"));
            config.setUiBuilder(p.getProperty("dynapp.uibuilder", null));
            config.setCellBuilder(p.getProperty("dynapp.cellbuilder", null));
            config.setForceBootstrap(p.getProperty("dynapp.forcebootstrap", null));
            config.setBackendUser(p.getProperty("dynapp.backenduser", null));
            config.setBackendPassword(p.getProperty("dynapp.backendpassword", null));
            config.setPersistEncrypted(p.getProperty("dynapp.persistencrypted", null));
            config.setViewBinderProvider(p.getProperty("dynapp.viewbinderprovider", null));
            config.setFormFieldProvider(p.getProperty("dynapp.formfieldprovider", null));
            config.setLocalCache(p.getProperty("dynapp.localcache", null));
            config.setComponentProvider(p.getProperty("dynapp.componentprovider", null));
            config.setFieldValidatorProvider(p.getProperty("dynapp.fieldvalidatorprovider", null));
            config.setKeyValueStoreProvider(p.getProperty("dynapp.keyvaluestoreprovider", null));
            config.setBackendCacheProvider(p.getProperty("dynapp.backendcacheprovider", null));
            config.setFcmDelegate(p.getProperty("dynapp.fcmdelegate", null));
            loadContentProviders(p, config);
            loadDocumentStores(p, config);
            loadStatisticReporters(p, config);
            return config;
        } catch (IOException e) {
            // sneakyThrow rethrows the original IOException unchanged as an unchecked throw, so it
            // leaves this method though the signature declares nothing; load declares it, so its
            // callers must handle it.
            throw DynappConfig.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Returns null unless all five keys are present. Only the credentials, group, app and base URL
     * are filled, so every provider setting stays null and the content-provider, document-store
     * and reporter maps are empty; the processor setting is also null, so createRequestProcessor
     * returns the default processor.
     */
    private static DynappConfig loadFromPreferences(Context context) {
        SharedPreferences p = context.getSharedPreferences("applicationConfig", Context.MODE_PRIVATE);
        if (p == null) {
            return null;
        }

        if (!p.contains("username") || !p.contains("password") || !p.contains("group")
                || !p.contains("app") || !p.contains("hostname")) {
            return null;
        }

        DynappConfig config = new DynappConfig(context);

        config.setUser(p.getString("username", null));
        config.setPassword(p.getString("password", null));
        config.setGroup(p.getString("group", null));
        config.setApp(p.getString("app", null));
        // The base URL is built from the hostname alone, so a config from preferences always uses
        // HTTPS and the /dynapp-server path.
        config.setBaseUrl("https://" + p.getString("hostname", null) + "/dynapp-server");
        config.setBackendUser(p.getString("backenduser", null));
        config.setBackendPassword(p.getString("backendpassword", null));

        return config;
    }

    public static void addResetListener(ResetListener l) {
        resetListeners.add(l);
    }

    /**
     * Clears only the "applicationConfig" file, not the installation ID, so the next load falls
     * back to the asset. Listeners run synchronously on the caller's thread after the commit.
     */
    public static void reset(Context context) {
        SharedPreferences p = context.getSharedPreferences(
                "applicationConfig", Context.MODE_PRIVATE);
        p.edit().clear().commit();
        notifyListeners();
    }

    /**
     * For example, base "B", group "g" and app "a" give "B/rest/groups/g/apps/a/statistics"; a
     * null part is formatted as "null".
     */
    public String getStatisticsUrl() {
        return String.format("%s/rest/groups/%s/apps/%s/statistics", baseUrl,
                group, app);
    }

    public String getUiBuilder() {
        return uiBuilder;
    }

    public String getUser() {
        return user;
    }

    public String getViewBinderProvider() {
        return viewBinderProvider;
    }

    public DynappConfig setActionHandler(String actionHandler) {
        this.actionHandler = actionHandler;
        return this;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public DynappConfig setApp(String app) {
        this.app = app;
        return this;
    }

    public DynappConfig setBackendCacheProvider(String backendCacheProvider) {
        this.backendCacheProvider = backendCacheProvider;
        return this;
    }

    public DynappConfig setBackendPassword(String backendPassword) {
        return this;
    }

    public DynappConfig setBackendUser(String backendUser) {
        return this;
    }

    public DynappConfig setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public DynappConfig setCellBuilder(String cellBuilder) {
        this.cellBuilder = cellBuilder;
        return this;
    }

    public DynappConfig setComponentProvider(String componentProvider) {
        this.componentProvider = componentProvider;
        return this;
    }

    public DynappConfig setFcmDelegate(String fcmDelegate) {
        this.fcmDelegate = fcmDelegate;
        return this;
    }

    public DynappConfig setFieldValidatorProvider(String fieldValidatorProvider) {
        this.fieldValidatorProvider = fieldValidatorProvider;
        return this;
    }

    public void setForceBootstrap(String forceBootstrap) {
        this.forceBootstrap = forceBootstrap;
    }

    public String getActionHandler() {
        return actionHandler;
    }

    public DynappConfig setFormFieldProvider(String formFieldProvider) {
        this.formFieldProvider = formFieldProvider;
        return this;
    }

    public String getActivity() {
        return activity;
    }

    public DynappConfig setGroup(String group) {
        this.group = group;
        return this;
    }

    public String getApp() {
        return app;
    }

    public DynappConfig setKeyValueStoreProvider(String keyValueStoreProvider) {
        this.keyValueStoreProvider = keyValueStoreProvider;
        return this;
    }

    /**
     * Serves as the stem for getDataObjectUrl, while getStatisticsUrl and getDataUrl spell out the
     * same path themselves, so a change to the path layout touches all three.
     */
    public String getAppUrl() {
        return String.format("%s/rest/groups/%s/apps/%s", baseUrl, group, app);
    }

    public DynappConfig setLocalCache(String localCache) {
        this.localCache = localCache;
        return this;
    }

    public String getBackendCacheProvider() {
        return backendCacheProvider;
    }

    public DynappConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public DynappConfig setPersistEncrypted(String persistEncrypted) {
        this.persistEncrypted = persistEncrypted;
        return this;
    }

    /**
     * Passes false as the proxy flag, so BasicScheme returns an Authorization header carrying user
     * and password encoded as UTF-8.
     */
    public Header getBasicAuthHeader() {
        return BasicScheme
                .authenticate(new UsernamePasswordCredentials(user, password),
                        "UTF-8", false);
    }

    public void setProcessorClass(String processorClass) {
        this.processorClass = processorClass;
    }

    public String getCellBuilder() {
        return cellBuilder;
    }

    public DynappConfig setUiBuilder(String uiBuilder) {
        this.uiBuilder = uiBuilder;
        return this;
    }

    public String getComponentProvider() {
        return componentProvider;
    }

    public DynappConfig setUser(String user) {
        this.user = user;
        return this;
    }

    public String getContentProvider(String type) {
        return this.contentProviders.get(type);
    }

    public DynappConfig setViewBinderProvider(String viewBinderProvider) {
        this.viewBinderProvider = viewBinderProvider;
        return this;
    }

    /**
     * The name is inserted as given; with base "B", group "g", app "a" and name "news" the result
     * is "B/rest/groups/g/apps/a/data/news".
     */
    public String getDataUrl(String name) {
        return String.format("%s/rest/groups/%s/apps/%s/data/%s", baseUrl,
                group, app, name);
    }

    public String getDataObjectUrl(String objectId) {
        return getAppUrl() + "/data-objects/" + objectId;
    }

    public String getFcmDelegate() {
        return fcmDelegate;
    }

    public String getFieldValidatorProvider() {
        return fieldValidatorProvider;
    }

    public String getForceBootstrap() {
        return forceBootstrap;
    }

    public String getFormFieldProvider() {
        return formFieldProvider;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Carries the installation ID read or created in the constructor, which is the same for every
     * instance.
     */
    public Header getInstallationHeader() {
        return new BasicHeader("X-Installation-Identifier", installationId);
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getKeyValueStoreProvider() {
        return keyValueStoreProvider;
    }

    public String getLocalCache() {
        return localCache;
    }

    public String getPersistEncrypted() {
        return persistEncrypted;
    }

    /**
     * A null or blank class name gives the default processor. Otherwise the named class needs a
     * public no-argument constructor and must implement HttpRequestExecutor. Any failure, including a
     * failed cast, becomes the cause of an IOException.
     */
    public HttpRequestExecutor createRequestProcessor() throws IOException {
        if (processorClass == null || processorClass.trim().equals("")) {
            DefaultRequestProcessor rp = new DefaultRequestProcessor();
            return rp;
        }

        try {
            Class<?> clz = Class.forName(processorClass);
            return (HttpRequestExecutor) clz.newInstance();
        } catch (Exception e) {
            throw (IOException) new IOException().initCause(e);
        }

    }

    /**
     * Differs from getBasicAuthHeader only in the proxy flag being true, which makes BasicScheme
     * produce a Proxy-Authorization header instead of Authorization.
     */
    public Header getPreemptiveAuthHeader() {
        return BasicScheme.authenticate(new UsernamePasswordCredentials(user,
                password), "UTF-8", true);
    }

    /**
     * Returns the configured class names, not the key suffixes, with duplicates merged, so two
     * reporters mapped to one class give a single entry.
     */
    public Set<String> getStatisticReporterNames() {
        Collection<String> c = statisticReporters.values();
        Set<String> keys = new HashSet<String>(c);
        return keys;
    }

    @Override
    public String toString() {
        // Appends the app URL to Object's default identity string.
        return super.toString() + ' ' + getAppUrl();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
