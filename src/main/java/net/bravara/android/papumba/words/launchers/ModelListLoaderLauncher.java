/*
 * Loads a list of models of type clazz from one cached file and passes the list to the listener.
 * The file name is read from the bundle's fileName entry, and the constructor's bundle is reused
 * on every load call.
 */
package net.bravara.android.papumba.words.launchers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.FileDataAccessStrategy;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.response.ModelListResponseParser;
import net.bravara.android.papumba.words.launchers.interfaces.OnDataLoadListener;

public class ModelListLoaderLauncher<D> extends LoaderLauncher<ArrayList<D>> {
    protected Class<D> clazz;
    private Bundle bundle;

    public ModelListLoaderLauncher(
            int id,
            FragmentActivity activity,
            OnDataLoadListener<ArrayList<D>> listener,
            Class<D> clazz,
            Bundle bundle
    ) {
        super(id, activity, listener);

        this.clazz = clazz;
        this.bundle = bundle;
    }

    /**
     * A new strategy is built on each call with the current activity. After destroy, getActivity
     * returns null and the parent load throws before that strategy is used.
     */
    public void load() {
        super.load(
                bundle,
                new FileDataAccessStrategy<ArrayList<D>>(
                        getActivity(),
                        new ModelListResponseParser<>(clazz)
                )
        );
    }

}
