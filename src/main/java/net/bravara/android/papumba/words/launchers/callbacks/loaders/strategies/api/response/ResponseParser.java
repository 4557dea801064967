/*
 * Reads a JSON response stream into a D using the shared Jackson ObjectMapper from ServiceLocator,
 * with each subclass supplying only the target JavaType.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.response;

import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;

import java.io.InputStream;

import net.bravara.android.papumba.words.exceptions.ParseException;
import net.bravara.android.papumba.words.util.ServiceLocator;

public abstract class ResponseParser<D> {
    private static final String TAG = "Response Parser";

    public D parse(InputStream inputStream) {
        try {
            Log.i(TAG, "Parsing response");
            return ServiceLocator.get().getJsonObjectMapper().readValue(inputStream, getJavaType());
        }
        catch (Exception e) {
            // Any failure, from I/O or from mapping, reaches callers only as a ParseException
            // wrapping the cause.
            throw new ParseException(e);
        }
    }

    protected abstract JavaType getJavaType();
}
