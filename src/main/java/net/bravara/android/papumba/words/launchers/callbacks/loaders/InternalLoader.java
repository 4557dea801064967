/*
 * Runs a DataAccessStrategy on a background thread for the support loader framework, using the
 * bundle it was created with.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.io.Serializable;

import net.bravara.android.papumba.words.launchers.callbacks.CallbackExceptionWrapper;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.DataAccessStrategy;

public class InternalLoader<D extends Serializable> extends AsyncTaskLoader<D> {
    private CallbackExceptionWrapper callbackExceptionWrapper;
    private Bundle bundle;
    private DataAccessStrategy<D> dataAccessStrategy;

    public InternalLoader(
            Context context,
            Bundle bundle,
            CallbackExceptionWrapper callbackExceptionWrapper,
            DataAccessStrategy<D> dataStrategy
    ) {
        super(context);

        this.bundle = bundle;
        this.callbackExceptionWrapper = callbackExceptionWrapper;
        this.dataAccessStrategy = dataStrategy;
    }

    @Override
    public D loadInBackground() {
        // data stays null when the strategy throws. The exception is stored in the shared wrapper
        // instead of escaping, and LoaderCallback reads it when the null result is delivered.
        D data = null;

        try {
            data = dataAccessStrategy.getData(bundle);
        } catch (Exception e) {
            callbackExceptionWrapper.setException(e);
        }

        return data;
    }
}
