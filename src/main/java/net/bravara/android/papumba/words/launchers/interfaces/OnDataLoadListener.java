/*
 * Callback receiving loaded data, or an error code and exception on failure.
 */
package net.bravara.android.papumba.words.launchers.interfaces;

public interface OnDataLoadListener<D> {
    void onDataLoaded(D data);
    void onDataLoadFailure(int errorCode, Exception exception);
}
