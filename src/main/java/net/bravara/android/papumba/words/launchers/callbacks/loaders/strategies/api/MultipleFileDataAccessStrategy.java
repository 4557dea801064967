/*
 * Reads several cached files and parses each into a D, returning them as a list in the order their
 * names appear. The names come from one fileName entry in the bundle, split on '|'.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import net.bravara.android.papumba.words.exceptions.FileNotExpecifiedException;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.DataAccessStrategy;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.response.ResponseParser;
import net.bravara.android.papumba.words.util.CacheHelper;

public class MultipleFileDataAccessStrategy<D extends Serializable>
    implements DataAccessStrategy<ArrayList<D>>{
    /**
     * This is the same key as in FileDataAccessStrategy, so one bundle layout serves both; a
     * single name here gives a one-element list.
     */
    public static final String PARAM_FILE = "fileName";

    private ResponseParser<D> responseParser;
    private Context context;

    public MultipleFileDataAccessStrategy(Context context, ResponseParser<D> responseParser) {
        this.responseParser = responseParser;
        this.context = context;
    }

    @Override
    public ArrayList<D> getData(Bundle params) {
        ArrayList<D> toReturn = new ArrayList<>();

        if (!params.containsKey(PARAM_FILE)) {
            throw new FileNotExpecifiedException();
        }

        CacheHelper helper = new CacheHelper(context);

        Log.i("MultipleFileDataAccessStrategy", "PARAM_FILE: " + params.getString(PARAM_FILE));
        // The file parameter holds several file names separated by '|'
        for (String fileName : params.getString(PARAM_FILE).split("\\|")) {
            // split takes a regex, so the pipe is escaped. For example, "a.json|b.json" yields two
            // names, and a.json is parsed before b.json.
            Log.i("MultipleFileDataAccessStrategy", "fileName: " + fileName);

            InputStream stream = helper.get(fileName);

            // A failure on any file ends the loop, so earlier results are dropped and no partial
            // list is returned.
            toReturn.add(responseParser.parse(stream));
        }

        return toReturn;
    }

}
