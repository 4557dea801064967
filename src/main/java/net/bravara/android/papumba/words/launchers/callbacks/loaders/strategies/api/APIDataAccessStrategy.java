/*
 * Fetches data over HTTP. A RequestBuilder turns the bundle into a request, the shared client from
 * ServiceLocator executes it, and a ResponseParser reads the body when the status is 200; any
 * other status raises ServerException. An IOException leads to another attempt through a recursive
 * call that carries a retry count in a copied bundle.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

import net.bravara.android.papumba.words.exceptions.APIDataRetrievalException;
import net.bravara.android.papumba.words.exceptions.ServerException;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.DataAccessStrategy;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.request.RequestBuilder;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.response.ResponseParser;
import net.bravara.android.papumba.words.util.ServiceLocator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

public class APIDataAccessStrategy<D extends Serializable> implements DataAccessStrategy<D> {
    private static final String TAG = "API Data Access Strategy";
    /**
     * This counts retries after the first attempt. With 1, an IOException is retried once, so at
     * most two requests are sent.
     */
    public static final int MAX_RETRIES = 1;
    public static final String PARAM_RETRIES = "retries";

    private RequestBuilder requestBuilder;
    private ResponseParser<D> responseParser;

    public APIDataAccessStrategy(RequestBuilder requestBuilder, ResponseParser<D> responseParser) {
        this.requestBuilder = requestBuilder;
        this.responseParser = responseParser;
    }

    @Override
    public D getData(Bundle params) {
        D data;
        try {
            Log.i(TAG, "Accessing the API to retrieve the data.");

            // The key is present only on retries, since getData adds it to the copied bundle.
            if (params.containsKey(PARAM_RETRIES)) {
                Log.i(TAG, "Retry Nro " + params.getInt(PARAM_RETRIES));
            }

            HttpUriRequest request = requestBuilder.getRequest(params);

            HttpResponse response = ServiceLocator.get().getHttpClient().execute(request);

            StatusLine responseStatus = response.getStatusLine();

            if (responseStatus.getStatusCode() == HttpStatus.SC_OK) {
                data = responseParser.parse(response.getEntity().getContent());
            } else {
                throw new ServerException(responseStatus);
            }
        } catch (IOException e) {
            // Bundle.getInt returns 0 when the key is missing, so a first failure reads 0. That is
            // below MAX_RETRIES, so a retry runs with the count set to 1; a second IOException
            // then reads 1 and throws APIDataRetrievalException wrapping it.
            int retries = params.getInt(PARAM_RETRIES);

            if (retries == MAX_RETRIES) {
                throw new APIDataRetrievalException(e);
            } else {
                Log.e(TAG, "An exception has ocurred while loading from API.", e);

                // The count is written into a copy, so the caller's bundle is left as it was.
                Bundle retryParams = new Bundle(params);
                retryParams.putInt(PARAM_RETRIES, retries + 1);

                data = getData(retryParams);
            }
        }

        return data;
    }

}
