// Stand-in for the back-ported AdapterView that SpinnerICS builds on (its source is not in the tree):
// it holds the adapter and the item click listener, and nothing more.
package net.bravara.android.papumba.words.widget.compat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public abstract class AdapterViewICS<T extends Adapter> extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(AdapterViewICS<?> parent, View view, int position, long id);
    }

    T adapter;
    private OnItemClickListener onItemClickListener;

    AdapterViewICS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Called for every item the user picks, also the one already selected. */
    public void setOnItemClickListenerInt(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public Object getItemAtPosition(int position) {
        return adapter == null || position < 0 ? null : adapter.getItem(position);
    }

    /**
     * Plays no click sound, unlike Android's AdapterView.performItemClick.
     */
    void performItemClick(View view, int position) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, view, position, adapter.getItemId(position));
        }
    }
}
