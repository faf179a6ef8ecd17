package se.lanteno.dynapp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractAuthenticationHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultProxyAuthenticationHandler;
import org.apache.http.protocol.HttpContext;

public class DefaultRequestProcessor implements HttpRequestExecutor {

    /**
     * The handler never reports a challenge, so proxy authentication is not attempted and the
     * proxy's response is returned to the caller. Only a DefaultHttpClient still using the default
     * handler is changed, so a custom handler already set is kept.
     */
    private void installProxyAuthHandler(HttpClient httpClient) {
        if (httpClient instanceof DefaultHttpClient) {
            DefaultHttpClient client = (DefaultHttpClient) httpClient;
            if (client.getProxyAuthenticationHandler() instanceof DefaultProxyAuthenticationHandler) {
                client.setProxyAuthenticationHandler(new AbstractAuthenticationHandler() {
                    @Override
                    public Map<String, Header> getChallenges(HttpResponse arg0,
                                                             HttpContext arg1) {
                        return new HashMap<String, Header>();
                    }

                    @Override
                    public boolean isAuthenticationRequested(HttpResponse arg0,
                                                             HttpContext arg1) {
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public HttpResponse execute(HttpClient httpClient, HttpUriRequest request)
            throws ClientProtocolException, IOException {
        // Runs on every request; after the first call the handler check makes it a no-op.
        installProxyAuthHandler(httpClient);
        return httpClient.execute(request);
    }
}
