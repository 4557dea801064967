// Stand-in for the back-ported Spinner widget (its source is not in the tree): a small working
// spinner that shows the selected row and, on a tap, a dialog listing the drop-down rows.
package net.bravara.android.papumba.words.widget.compat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/**
 * The closed view is the adapter's getView of the selected row. A pick in the list selects the row
 * and then calls the OnItemClickListener; setSelection from code calls nothing.
 */
public class SpinnerICS extends AdapterViewICS<SpinnerAdapter> {
    private int selection = -1;

    public SpinnerICS(Context context) {
        this(context, null);
    }

    public SpinnerICS(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    /** The first row is selected, if there is one. */
    public void setAdapter(SpinnerAdapter adapter) {
        this.adapter = adapter;
        selection = getCount() > 0 ? 0 : -1;
        showSelection();
    }

    /** A position outside the rows (such as -1) leaves the spinner empty. */
    public void setSelection(int position) {
        selection = position;
        showSelection();
    }

    private void showSelection() {
        View old = getChildCount() > 0 ? getChildAt(0) : null;
        removeAllViews();
        if (selection >= 0 && selection < getCount()) {
            addView(adapter.getView(selection, old, this));
        }
    }

    private void showDropDown() {
        if (getCount() == 0) {
            return;
        }
        BaseAdapter rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return adapter.getDropDownView(position, convertView, parent);
            }
        };
        // No prompt title and no checked row, unlike Android's Spinner dialog, which uses
        // setSingleChoiceItems.
        new AlertDialog.Builder(getContext())
                .setAdapter(rows, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelection(which);
                        // Passes the newly shown row view, while Android's Spinner passes null.
                        performItemClick(getChildAt(0), which);
                    }
                })
                .show();
    }
}
