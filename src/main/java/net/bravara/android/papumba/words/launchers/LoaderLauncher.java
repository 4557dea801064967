/*
 * Base for launchers that run one background load through the activity's support LoaderManager
 * under a fixed id. Subclasses call load with a bundle and a DataAccessStrategy. The strategy runs
 * inside the loader, and the result or error reaches the stored listener through LoaderCallback.
 * destroy detaches the launcher, and any load after that throws.
 */
package net.bravara.android.papumba.words.launchers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;

import java.io.Serializable;

import net.bravara.android.papumba.words.exceptions.LoaderDestroyedException;
import net.bravara.android.papumba.words.launchers.callbacks.LoaderCallback;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.DataAccessStrategy;
import net.bravara.android.papumba.words.launchers.interfaces.OnDataLoadListener;

public abstract class LoaderLauncher<D extends Serializable> {
    private int id;
    private FragmentActivity activity;
    private OnDataLoadListener<D> listener;

    public LoaderLauncher(
            int id,
            FragmentActivity activity,
            OnDataLoadListener<D> listener
    ) {
        this.id = id;
        this.activity = activity;
        this.listener = listener;
    }

    protected void load(
            Bundle bundle,
            DataAccessStrategy<D> strategy
    ) throws LoaderDestroyedException {
        // destroy sets activity to null, so a destroyed launcher refuses to start again.
        if (activity == null) {
            throw new LoaderDestroyedException(this.id);
        }

        LoaderManager.LoaderCallbacks<D> callback =
                new LoaderCallback<>(activity, listener, strategy);

        LoaderManager loaderManager = activity.getSupportLoaderManager();
        // Destroying first makes initLoader build a fresh loader with this bundle and callback,
        // instead of reusing one left under the same id.
        loaderManager.destroyLoader(id);

        // forceLoad starts the work, because an AsyncTaskLoader does not start itself when it is
        // created.
        loaderManager.initLoader(
                id,
                bundle,
                callback
        ).forceLoad();
    }

    public void destroy() {
        // A second call does nothing, because activity is already null after the first.
        if (activity != null) {
            LoaderManager loaderManager = activity.getSupportLoaderManager();
            loaderManager.destroyLoader(this.id);

            this.activity = null;
            this.listener = null;
        }
    }

    public FragmentActivity getActivity() {
        return activity;
    }
}
