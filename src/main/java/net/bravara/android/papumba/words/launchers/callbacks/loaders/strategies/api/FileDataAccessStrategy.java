/*
 * Reads one cached file through CacheHelper and parses it into a single D; the file name comes
 * from the bundle's fileName entry.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api;

import android.content.Context;
import android.os.Bundle;

import java.io.InputStream;
import java.io.Serializable;

import net.bravara.android.papumba.words.exceptions.FileNotExpecifiedException;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.DataAccessStrategy;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.response.ResponseParser;
import net.bravara.android.papumba.words.util.CacheHelper;

public class FileDataAccessStrategy<D extends Serializable> implements DataAccessStrategy<D> {
    public static final String PARAM_FILE = "fileName";

    private ResponseParser<D> responseParser;
    private Context context;

    public FileDataAccessStrategy(Context context, ResponseParser<D> responseParser) {
        this.responseParser = responseParser;
        this.context = context;
    }

    @Override
    public D getData(Bundle params) {
        // A missing key fails at once with FileNotExpecifiedException. InternalLoader records it,
        // and LoaderCallback reports it as a load failure.
        if (!params.containsKey(PARAM_FILE)) {
            throw new FileNotExpecifiedException();
        }

        String fileName = params.getString(PARAM_FILE);

        CacheHelper helper = new CacheHelper(context);

        InputStream stream = helper.get(fileName);

        // Nothing is caught here, so cache or parser exceptions propagate to the loader.
        return responseParser.parse(stream);
    }

}
