package se.lanteno.dynapp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Executes an HTTP request with the given client.
 */
public interface HttpRequestExecutor {

    /**
     * Despite its name, post may be any request method.
     */
    public HttpResponse execute(HttpClient client, HttpUriRequest post) throws IOException;
    
}
