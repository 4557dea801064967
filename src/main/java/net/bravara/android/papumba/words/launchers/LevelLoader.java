/*
 * Loads one level description from a cached file and hands the caller a ready level object. The
 * parent launcher parses the file into a LevelDataJson on a background loader.
 * LevelLoaderTransformer sits between that result and the caller's listener and picks the
 * LevelData implementation from the parsed internal flag. Errors raised while building the level,
 * and failures passed up from the load itself, both reach the caller through onDataLoadFailure.
 */
package net.bravara.android.papumba.words.launchers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import net.bravara.android.papumba.words.data.LevelData;
import net.bravara.android.papumba.words.data.LevelDataJson;
import net.bravara.android.papumba.words.data.LevelDataResource;
import net.bravara.android.papumba.words.data.LevelDataStorage;
import net.bravara.android.papumba.words.launchers.interfaces.OnDataLoadListener;

public class LevelLoader extends ModelLoaderLauncher<LevelDataJson> {
    /**
     * This fixed id keys the loader in the activity's LoaderManager, and it is the id reported
     * when building the level fails.
     */
    private static final int LEVEL_LOADER_ID = 1;

    public LevelLoader(
            FragmentActivity activity,
            OnDataLoadListener<LevelData> listener,
            Bundle bundle
    ) {
        super(
                LEVEL_LOADER_ID,
                activity,
                new LevelLoaderTransformer(activity, listener),
                LevelDataJson.class,
                bundle
        );
    }

    public static class LevelLoaderTransformer implements
            OnDataLoadListener<LevelDataJson> {
        private OnDataLoadListener<LevelData> listener;
        private Context context;

        public LevelLoaderTransformer(
                Context context,
                OnDataLoadListener<LevelData> listener
        ) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onDataLoaded(LevelDataJson data) {
            // The try also wraps the caller's own onDataLoaded, so an exception thrown there is
            // reported as a failure as well.
            try {
                LevelData toReturn;
                // When internal is true the result is a LevelDataResource, and when false a
                // LevelDataStorage; both are built from the same parsed data.
                if (data.internal) {
                    toReturn = new LevelDataResource(context, data);
                } else {
                    toReturn = new LevelDataStorage(context, data);
                }

                listener.onDataLoaded(toReturn);
            } catch (Exception e) {
                Log.e("LevelLoaderTransformer", "onDataLoaded exception", e);

                listener.onDataLoadFailure(LEVEL_LOADER_ID, e);
            }
        }

        @Override
        public void onDataLoadFailure(int id, Exception exception) {
            listener.onDataLoadFailure(id, exception);
        }
    }

}
