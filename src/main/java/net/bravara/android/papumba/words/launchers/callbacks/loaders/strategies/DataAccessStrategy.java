/*
 * Fetches data of type D from the parameters in a bundle; InternalLoader calls it from
 * loadInBackground.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies;

import android.os.Bundle;

public interface DataAccessStrategy<D> {

    D getData(Bundle params);

}
