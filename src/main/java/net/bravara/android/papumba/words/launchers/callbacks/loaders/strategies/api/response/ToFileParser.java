/*
 * Instead of mapping JSON, overrides parse to copy the whole response stream into the app cache
 * under the given file name through CacheHelper.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.response;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;

import java.io.InputStream;

import net.bravara.android.papumba.words.exceptions.ParseException;
import net.bravara.android.papumba.words.util.CacheHelper;

public class ToFileParser extends ResponseParser<Boolean> {
    private static final String TAG = "Response Parser";
    private Context context;
    private String fileName;

    public ToFileParser(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public Boolean parse(InputStream inputStream) {
        try {
            Log.i(TAG, "Parsing response, fileName: " + fileName);
            // A new CacheHelper is made on each call from the stored Context.
            CacheHelper cacheHelper = new CacheHelper(context);
            cacheHelper.put(fileName, inputStream);
            // The only result is true; a failed write never returns false but throws a
            // ParseException wrapping the cause.
            return true;
        }
        catch (Exception e) {
            throw new ParseException(e);
        }
    }

    @Override
    protected JavaType getJavaType() {
        return null;
    }
}
