/*
 * Turns a Bundle of parameters into an HTTP GET request against the base URL that each subclass
 * returns.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.request;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class RequestBuilder {
    private static final String TAG = "Request Builder";

    public HttpUriRequest getRequest(Bundle parameters) {
        // An empty Bundle adds no '?', so the URL is the bare base URL; otherwise every pair ends
        // with '&', e.g. {q: "a b"} gives "?q=a%20b&".
        StringBuilder parametersBuilder = new StringBuilder(parameters.isEmpty() ? "" : "?");
        for (String key : parameters.keySet()) {
            // Only values are encoded, not keys, and a null value becomes the text "null".
            parametersBuilder.append(key + "=" + Uri.encode(String.valueOf(parameters.get(key))) + "&");
        }
        String url = getApiUrl() + parametersBuilder.toString();
        Log.i(TAG, "Loading url " + url);
        return new HttpGet(url);
    }

    public abstract String getApiUrl();
}
