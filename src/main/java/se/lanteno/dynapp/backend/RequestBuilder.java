package se.lanteno.dynapp.backend;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.http.multipart.ByteArrayPartSource;
import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;

public class RequestBuilder {
    private static final String TAG = "q";
    private static HttpGet buildGetRequest(String postPath, JSONObject json) {
        return new HttpGet(BackendRequests.appendQueryParams(postPath, json));
    }

    @SuppressWarnings("deprecation")
    private static HttpPost buildMultipartRequest(String postPath,
                                                  Map<String, File> files, Map<String, byte[]> parts, JSONObject json) {
        HttpPost post = new HttpPost(postPath);
        List<Part> mp = new ArrayList<Part>();
        for (String name : files.keySet()) {
            File file = files.get(name);
            try {
                mp.add(new FilePart(name, file));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found: "+name, e);
                mp.add(new StringPart(name, "file://" + file.getPath(), "UTF-8"));
            }
        }
        for (String name : parts.keySet()) {
            byte[] data = parts.get(name);
            // Content read from a content URI is sent as an in-memory file part named after its
            // field.
            ByteArrayPartSource partSource = new ByteArrayPartSource(name, data);
            mp.add(new FilePart(name, partSource));
        }
        // Whatever the JSON still holds after extraction is sent as UTF-8 text parts.
        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String name = iterator.next();
            Object value = json.opt(name);
            if (value != null) {
                mp.add(new StringPart(name, value.toString(), "UTF-8"));
            }
        }
        MultipartEntity multipartEntity = new MultipartEntity(mp.toArray(new Part[mp.size()]));
        post.setEntity(multipartEntity);
        // The multipart content type carries the boundary, so it must be copied onto the request.
        post.setHeader(multipartEntity.getContentType());
        return post;
    }
    private static HttpPost buildJsonPostRequest(String postPath, String postPayload) {
        try {
            HttpPost post = new HttpPost(postPath);
            post.setEntity(new StringEntity(postPayload, "UTF-8"));
            post.setHeader(new BasicHeader("Content-Type", "application/json"));
            return post;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Could not send payload", e);
        }
        // Null is returned only when UTF-8 encoding is unsupported.
        return null;
    }

    public static HttpRequestBase createRequest(Context context, JSONObject payloadConfig, String postPath, String postPayload) {

        // A null or empty payload gives a GET without looking at payloadConfig.
        if (TextUtils.isEmpty(postPayload))
        {
            return new HttpGet(postPath);
        }

        HttpRequestBase request = null;

        try {

            JSONObject json = new JSONObject(postPayload);

            // The comparison ignores case, so "GET" and "Get" both match.
            if ("get".equalsIgnoreCase(payloadConfig.optString("method", null))) {
                request = buildGetRequest(postPath, json);
            } else {

                Map<String, File> files = new HashMap<String, File>();
                Map<String, byte[]> parts = new HashMap<String, byte[]>();
                extractFileParts(context, json, files, parts);

                // With no file or content values, request stays null and the original payload
                // string is posted as JSON below.
                if (!files.isEmpty() || !parts.isEmpty()) {
                    request = buildMultipartRequest(postPath, files, parts,
                            json);
                }
            }
        } catch (JSONException ex) {
            // For example, the payload "a=b" is not JSON, so it is posted as-is with a JSON
            // content type.
            Log.i(TAG, "Could not resolve JSON from body, defaulting to " + "POST as string.");
        }

        if (request == null)
            request = buildJsonPostRequest(postPath, postPayload);

        return request;
    }

    @SuppressWarnings("deprecation")
    private static void extractFileParts(Context context, JSONObject json, Map<String, File> files, Map<String, byte[]> parts) {
        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String name = iterator.next();
            String value = json.optString(name);
            if (value.startsWith("file://")) {
                files.put(name, new File(value.substring(7)));
            } else if (context != null && value.startsWith("content")) {
                // Content URI
                InputStream stream = null;
                try {
                    stream = context.getContentResolver().openInputStream(Uri.parse(value));
                    if (stream != null) {
                        parts.put(name, IoUtils.readBytes(stream));
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Could not read contents of: " + value);
                } finally {
                    IoUtils.closeQuietly(stream);
                }
            }
        }
        // Fields are removed only after the key iteration ends, so the JSON is not changed while
        // its keys are being walked.
        for (Map.Entry<String, File> entry : files.entrySet()) {
            json.remove(entry.getKey());
        }
        for (Map.Entry<String, byte[]> entry : parts.entrySet()) {
            json.remove(entry.getKey());
        }
    }
}
