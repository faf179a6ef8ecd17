/*
 * Exposes methods to JavaScript in a WebView and answers each call by running a caller-named
 * JavaScript function with the result. The annotated methods read locally stored data items, send
 * backend GET/POST requests whose responses come back through registered receivers, check or
 * execute actions, and report media player status. Each result is returned by loading a
 * "javascript:" URL that assigns the given callback expression and calls it with a boolean or a
 * JSON-quoted string. The media player connection is created lazily by getStatus and released by
 * destroy, and inject evaluates the bundled script in a page.
 */
package se.lanteno.dynapp.webbridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ActionHandlerProvider2;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.ResourceIdsA;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.SyncScheduler;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.backend.BackendReceiver;
import se.lanteno.dynapp.backend.BackendRequests;
import se.lanteno.dynapp.backend.BackendResultReceiver;
import se.lanteno.dynapp.mediaplayer.ServiceConnector;
import se.lanteno.dynapp.signature.VerificationException;
import se.lanteno.dynapp.view.auth.ResultFormat;
import timber.log.Timber;

/**
 * Implementation of a JavaScript Bridge for the WebView used in the webapps
 */
public class JsBridge {
  /**
   * The only domain getStatus answers; any other domain gets no callback at all.
   */
  public static final String STATUS_DOMAIN_MEDIA_PLAYER = "mediaplayer";

  private final Context context;
  private final WebView webView;
  /**
   * Stays null until the first media-player status request, so destroy unbinds only when one was
   * created.
   */
  private ServiceConnector mediaPlayer = null;

  public JsBridge(WebView aWebView) {
    webView = aWebView;
    context = aWebView.getContext();
  }

  /**
   * The callback is inserted as raw JavaScript, so it must evaluate to a function: "myFn" with
   * true yields "javascript:var callback = myFn;callback(true);".
   */
  private void evaluateBooleanCallback(String callback, boolean bool) {
    if (webView != null) {
      String url = "javascript:var callback = " + callback + ";callback(" + bool + ");";
      webView.loadUrl(url);
    }
  }

  /**
   * JavaScript interface methods are called on a WebView background thread, so evaluation is
   * posted to the view's thread, where WebView calls must run.
   */
  private void postBooleanCallback(final String callback, final boolean bool) {
    webView.post(new Runnable() {
      @Override
      public void run() {
        evaluateBooleanCallback(callback, bool);
      }
    });
  }

  /**
   * String.valueOf turns a null str into the text "null", which the page receives as a string
   * rather than JavaScript null; a value like a"b arrives as the literal "a\"b".
   */
  protected void evaluateStringCallback(String callback, String str) {
    if (webView != null) {
      // Quote the value so it cannot break out of the JavaScript string literal
      String url = "javascript:var callback = " + callback + ";callback(" + JSONObject.quote(String.valueOf(str)) + ");";
      webView.loadUrl(url);
    }
  }

  @JavascriptInterface
  public void canHandleAction(String action, String callback) {
    // The check runs on the calling thread; only delivery of the result is posted.
    boolean canHandle = ActionHandlerProvider2.getHandler(context).canHandle(context, action);

    postBooleanCallback(callback, canHandle);
  }

  /**
   * Releases the media player binding if getStatus created one; otherwise it does nothing.
   */
  public void destroy() {
    if(mediaPlayer != null) {
      mediaPlayer.unbind();
    }
  }

  protected void postStringCallback(final String callback, final String str) {
    webView.post(new Runnable() {
      @Override
      public void run() {
        evaluateStringCallback(callback, str);
      }
    });
  }

  /**
   * Builds and registers a one-shot receiver whose action string the caller passes to the backend
   * request so the response is routed here. Either outcome unregisters it, so each receiver serves
   * one response; the error callback is skipped when empty.
   */
  protected BackendResultReceiver fetchRawDataObject(final String callback, final String errorCallback) {
    BackendResultReceiver result = new BackendResultReceiver() {
      @Override
      public void onResult(int statusCode, byte[] data) {
        // NO_WRAP keeps the output on one line for the JavaScript string, e.g. bytes {1,2,3}
        // arrive as "AQID"; statusCode is not used.
        String base64Encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        evaluateStringCallback(callback, base64Encoded);
        unregister(context);
      }
      @Override
      public void onError(String str) {
        Timber.e("Failed to perform request, error: %s", str);
        if (!TextUtils.isEmpty(errorCallback)) {
          evaluateStringCallback(errorCallback, str);
        }
        unregister(context);
      }
    }; 
    result.register(context);
    return result;
  }

  @JavascriptInterface
  public void getDataItemAsBase64(String path, String callback, String errorCallback) {
    // A path not stored locally goes straight to the "not found" error below.
    ResourceLoader loader = new ResourceLoader(context);
    if (loader.existsLocally(path)) {
      try {
        // A failure to open the stream lands in the outer catch ("could not be loaded"), while
        // failures while reading use "could not be read".
        InputStream stream = loader.openStream(path);
        try {
          byte[] data = IoUtils.readBytes(stream);
          String str = Base64.encodeToString(data, Base64.NO_WRAP);

          postStringCallback(callback, str);
          return;
        } catch (VerificationException e) {
          // Sync file again
          SyncScheduler.syncItem(context, path);
          Timber.e(e, "Signature for dataitem is wrong, %s", path);
          throw e;
        } catch (IOException e) {
          Timber.e(e, "Could not read %s", path);
          postStringCallback(errorCallback, "data-item " + path + " could not be read");
          return;
        } finally {
          // Runs on every path out of the inner try, including the rethrow.
          IoUtils.closeQuietly(stream);
        }
      } catch (IOException e) {
        Timber.e(e, "Could not load %s", path);
        postStringCallback(errorCallback, "data-item " + path + " could not be loaded");
        return;
      }
    }
    // Reached only for a missing item, since every branch above returns or throws.
    postStringCallback(errorCallback, "data-item " + path + " not found");
  }

  @JavascriptInterface
  public void getDataItemAsString(String path, String callback, String errorCallback) {
    ResourceLoader loader = new ResourceLoader(context);
    if (loader.existsLocally(path)) {
      try {
        // Unlike the Base64 variant, no resync is scheduled here; any IOException becomes the
        // "could not be loaded" error.
        String str = loader.readVerifiedString(path);
        postStringCallback(callback, str);
        return;
      } catch (IOException e) {
        Timber.e(e, "Could not load %s", path);
        postStringCallback(errorCallback, "data-item " + path + " could not be loaded");
        return;
      }
    }
    postStringCallback(errorCallback, "data-item " + path + " not found");
  }

  @JavascriptInterface
  public void getDataObject(String urn, boolean isRaw, final String callback, final String errorCallback) {
    String action;
    if (isRaw) {
      action = fetchRawDataObject(callback, errorCallback).getAction();
    } else {
      action = fetchStringDataObject(callback, errorCallback).getAction();
    }

    ResultFormat resultFormat = isRaw?ResultFormat.RAW:ResultFormat.STRING;
    BackendRequests.get(context, urn, action, "dataobjects", resultFormat);
  }

    @JavascriptInterface
    public void getStatus(String domain, String callback) {
        if (STATUS_DOMAIN_MEDIA_PLAYER.equals(domain)) {
            if (mediaPlayer == null) {
                mediaPlayer = new ServiceConnector(context);
            }
            // The status object's toString text is delivered as a quoted string.
            postStringCallback(callback, mediaPlayer.getStatus().toString());
        }
    }

    /**
     * Same one-shot pattern as fetchRawDataObject, but the response text is passed to the callback
     * unchanged.
     */
    protected BackendReceiver fetchStringDataObject(final String callback, final String errorCallback) {
    BackendReceiver result = new BackendReceiver() {
      @Override
      public void onResult(int statusCode, String data) {
        evaluateStringCallback(callback, data);
        unregister(context);
      }
      @Override
      public void onError(String str) {
        Timber.e("Failed to perform request, error: %s", str);
        if (!TextUtils.isEmpty(errorCallback)) {
          evaluateStringCallback(errorCallback, str);
        }
        unregister(context);
      }
    };
    result.register(context);
    return result;
  }

  @JavascriptInterface
  public void handleAction(String str) {
    // Invalid JSON is only logged; the page gets no notice.
    JSONObject json = null;
    try {
      json = new JSONObject(str);
    } catch (JSONException ignored) {
      Timber.e("Passed action invalid: %s", str);
    }

    if (json != null) {
      final ActionBuilder actionBuilder = new ActionBuilder();
      actionBuilder.applyJson(context, json, null, true);

      // Actions execute on the main thread: calls from the JavaScript thread are posted through a
      // main-looper Handler, and calls already on it run directly.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        new Handler(context.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            actionBuilder.execute(context);
          }
        });
      } else {
        actionBuilder.execute(context);
      }
    }
  }

  /**
   * Evaluates the bundled raw-resource script in the given view, which need not be this bridge's
   * own WebView; a read failure is logged and nothing is injected.
   */
  public void inject(WebView view) {
    InputStream stream = context.getResources().openRawResource(ResourceIdsA.ID);

    try {
      String javascriptInterface = IoUtils.readString(stream);
      String urlAction = "javascript:" + javascriptInterface;
      view.loadUrl(urlAction);
    } catch (IOException e) {
      Timber.e(e, "Failed to inject JavaScript Interface.");
    } finally {
      IoUtils.closeQuietly(stream);
    }
  }

  @JavascriptInterface
  public void postDataObject(String urn, String jsonBody, boolean isRaw, String callback, String errorCallback) {
    try {
      // The body must be a JSON object; a parse failure sends the parser message to a non-empty
      // error callback and no request is made.
      JSONObject body = new JSONObject(jsonBody);

      String action;
      if (isRaw) {
        action = fetchRawDataObject(callback, errorCallback).getAction();
      } else {
        action = fetchStringDataObject(callback, errorCallback).getAction();
      }

      ResultFormat resultFormat = isRaw?ResultFormat.RAW:ResultFormat.STRING;
      BackendRequests.post(context, urn, body, action, "dataobjects", resultFormat);
    } catch (JSONException e) {
      if (!TextUtils.isEmpty(errorCallback)) {
        postStringCallback(errorCallback, e.getMessage());
      }
      Timber.e(e, "Could not load body");
    }
  }

  @JavascriptInterface
  public void presentLegacyWarning() {
    // The dialog is built on the view's thread because interface calls arrive off the UI thread;
    // it closes via OK or back, but not by touching outside.
    webView.post(() -> {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(context.getString(StringIds.LEGACY_WARNING_TITLE));
    builder.setMessage(context.getString(StringIds.LEGACY_WARNING_MESSAGE));
    builder.setCancelable(true);

    builder.setPositiveButton(android.R.string.ok, (DialogInterface dialogInterface, int i) -> dialogInterface.dismiss());

    AlertDialog legacyDialog = builder.create();
    legacyDialog.setCanceledOnTouchOutside(false);
    legacyDialog.show();
    });
  }
}
