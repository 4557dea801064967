/*
 * Loads several level descriptions in one background pass and hands the caller a list of ready
 * level objects. The bundle's fileName entry holds the file names joined by '|'.
 * MultipleFileDataAccessStrategy parses each file into a LevelDataJson, and
 * TriviaLoaderTransformer converts that list into LevelData objects before calling the caller's
 * listener. Any failure, from loading or from conversion, reaches the caller through
 * onDataLoadFailure.
 */
package net.bravara.android.papumba.words.launchers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.ArrayList;

import net.bravara.android.papumba.words.data.LevelData;
import net.bravara.android.papumba.words.data.LevelDataJson;
import net.bravara.android.papumba.words.data.LevelDataResource;
import net.bravara.android.papumba.words.data.LevelDataStorage;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.MultipleFileDataAccessStrategy;
import net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.response.ModelResponseParser;
import net.bravara.android.papumba.words.launchers.interfaces.OnDataLoadListener;

public class TriviaLoader extends LoaderLauncher<ArrayList<LevelDataJson>> {

    /**
     * This id differs from the level loader's, so the two can share one activity's LoaderManager
     * without replacing each other's loader.
     */
    private static final int TRIVIA_LOADER_ID = 2;

    private Bundle bundle;

    public TriviaLoader(
            FragmentActivity activity,
            OnDataLoadListener<ArrayList<LevelData>> listener,
            Bundle bundle
    ) {
        super(
                TRIVIA_LOADER_ID,
                activity,
                new TriviaLoaderTransformer(activity, listener)
        );

        this.bundle = bundle;
    }

    public void load() {
        super.load(
                bundle,
                new MultipleFileDataAccessStrategy<LevelDataJson>(
                        getActivity(),
                        new ModelResponseParser<LevelDataJson>(LevelDataJson.class)
                )
        );
    }

    public static class TriviaLoaderTransformer implements
            OnDataLoadListener<ArrayList<LevelDataJson>> {
        private OnDataLoadListener<ArrayList<LevelData>> listener;
        private Context context;

        public TriviaLoaderTransformer(
                Context context,
                OnDataLoadListener<ArrayList<LevelData>> listener
        ) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onDataLoaded(ArrayList<LevelDataJson> allData) {
            // The output keeps the input order: the n-th file name yields the n-th level.
            ArrayList<LevelData> toReturn = new ArrayList<>();

            // One bad entry fails the whole list. The loop stops, and the caller gets only
            // onDataLoadFailure with TRIVIA_LOADER_ID, never a partial list.
            try {
                for (LevelDataJson data : allData) {
                    LevelData currentLevel;

                    if (data.internal) {
                        currentLevel = new LevelDataResource(context, data);
                    } else {
                        currentLevel = new LevelDataStorage(context, data);
                    }

                    toReturn.add(currentLevel);
                }

                listener.onDataLoaded(toReturn);
            } catch (Exception e) {
                Log.e("LevelLoaderTransformer", "onDataLoaded exception", e);

                listener.onDataLoadFailure(TRIVIA_LOADER_ID, e);
            }
        }

        @Override
        public void onDataLoadFailure(int id, Exception exception) {
            listener.onDataLoadFailure(id, exception);
        }
    }

}
