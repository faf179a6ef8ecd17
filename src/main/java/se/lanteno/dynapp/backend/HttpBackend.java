/*
 * A backend request task whose HTTP request comes from BackendRequests.createPost, built from the
 * URL and payload.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;

import org.apache.http.client.methods.HttpRequestBase;

import se.lanteno.dynapp.HttpRequestExecutor;
import se.lanteno.dynapp.view.auth.RequestSettings;
import se.lanteno.dynapp.view.auth.ResultFormat;

public class HttpBackend extends BackendRequestTask {

    public HttpBackend(Context c, HttpRequestExecutor ex, RequestSettings request, String t, String d, ResultFormat format) {
        super(c, ex, request, t, d, format);
    }

    /**
     * Only the request shape is chosen here; the rest of the task comes from BackendRequestTask.
     */
    @Override
    protected HttpRequestBase createRequest(String url, String payload) {
        return BackendRequests.createPost(url, payload);
    }
}
