package se.lanteno.dynapp;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * An HttpRequestExecutor that also receives the HTTP client, the context and a JSON configuration.
 */
public interface ExtendedRequestProcessor extends HttpRequestExecutor
{
    public HttpResponse process(HttpClient client, HttpUriRequest request, Context ctx, JSONObject config);
}
