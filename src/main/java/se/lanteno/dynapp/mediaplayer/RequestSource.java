/*
 * Supplies a key and a ready HTTP request for a download.
 */
package se.lanteno.dynapp.mediaplayer;

import org.apache.http.client.methods.HttpRequestBase;

public interface RequestSource {

	public String getBackendId();

	public HttpRequestBase createRequest();

}
