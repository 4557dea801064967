/*
 * Connects the LoaderManager to a DataAccessStrategy and a listener. onCreateLoader builds an
 * InternalLoader that shares this callback's CallbackExceptionWrapper. The loader records any
 * exception there in the background, and onLoadFinished checks the wrapper on delivery to choose
 * between the listener's failure and success paths.
 */
package net.bravara.android.papumba.words.launchers.callbacks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.io.Serializable;

import net.bravara.android.papumba.words.launchers.callbacks.loaders.InternalLoader;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.DataAccessStrategy;
import net.bravara.android.papumba.words.launchers.interfaces.OnDataLoadListener;

public class LoaderCallback<D extends Serializable> implements LoaderManager.LoaderCallbacks<D> {
    private Context context;
    private OnDataLoadListener<D> listener;
    private DataAccessStrategy<D> dataAccessStrategy;
    private CallbackExceptionWrapper callbackExceptionWrapper;

    public LoaderCallback(
            Context context,
            OnDataLoadListener<D> listener,
            DataAccessStrategy<D> dataAccessStrategy
    ) {
        this.context = context;
        this.listener = listener;
        this.dataAccessStrategy = dataAccessStrategy;

        // There is one wrapper per callback, and it is shared with every loader this callback
        // creates.
        callbackExceptionWrapper = new CallbackExceptionWrapper();
    }

    @Override
    public InternalLoader<D> onCreateLoader(int loaderId, Bundle bundle) {
        return new InternalLoader<>(
                context,
                bundle,
                callbackExceptionWrapper,
                dataAccessStrategy
        );
    }

    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        // This is checked first because a failed load still delivers data, as null.
        if (callbackExceptionWrapper.hasExceptionBeenThrown()) {
            Exception e = callbackExceptionWrapper.getException();

            // The wrapper is cleared before notifying, so a later load through the same callback
            // does not see this error again.
            callbackExceptionWrapper.clean();

            // The id reported is the loader's, which is the launcher id that was passed to
            // initLoader.
            listener.onDataLoadFailure(loader.getId(), e);
        } else {
            listener.onDataLoaded(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<D> loader) {
        // unimplemented
    }
}
