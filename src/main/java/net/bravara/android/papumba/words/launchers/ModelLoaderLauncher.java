/*
 * Loads one model of type clazz from a cached file named by the bundle's fileName entry and passes
 * it to the listener; each load call reuses the constructor's bundle.
 */
package net.bravara.android.papumba.words.launchers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.Serializable;

import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.FileDataAccessStrategy;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.response.ModelResponseParser;
import net.bravara.android.papumba.words.launchers.interfaces.OnDataLoadListener;

public class ModelLoaderLauncher<D extends Serializable> extends LoaderLauncher<D> {
    public static final String ID_PARAM = "id";

    protected Class<D> clazz;
    private Bundle bundle;

    public ModelLoaderLauncher(
            int id,
            FragmentActivity activity,
            OnDataLoadListener<D> listener,
            Class<D> clazz,
            Bundle bundle
    ) {
        super(id, activity, listener);

        this.clazz = clazz;
        this.bundle = bundle;
    }

    /**
     * Each call restarts the load, since the parent destroys any loader under this id before
     * creating a new one.
     */
    public void load() {
        super.load(
                bundle,
                new FileDataAccessStrategy<D>(
                getActivity(),
                new ModelResponseParser<D>(clazz)
                )
        );
    }

}
