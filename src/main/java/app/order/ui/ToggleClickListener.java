/*
 * Handles a click on one filter toggle label in FilterDialog. It flips whether the toggle's
 * position is in the dialog's shared selectedIds list and restyles the label to match. It then
 * reports the new selection to the dialog's listener at once, so each click applies immediately.
 */
package app.order.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import app.rocket.com.R;

public class ToggleClickListener implements View.OnClickListener {

    public final FilterDialog adapter;
    public final int position;
    public final TextView label;

    public ToggleClickListener(FilterDialog filterDialog, int i, TextView textView) {
        adapter = filterDialog;
        position = i;
        label = textView;
    }

    @Override
    public void onClick(View view) {
        // Every toggle click resets the sort choice to -1, and that value is what gets reported
        // below.
        adapter.selectedIndex = -1;
        // Boxing matters here: remove(Object) deletes the matching value, whereas remove(int)
        // would delete by index.
        Integer selected = new Integer(position);
        Resources resources;
        int color;
        // For example, with selectedIds [1], clicking position 3 gives [1, 3] and a blue label
        // with white text. Clicking it again gives [1] and the white style.
        if (!adapter.selectedIds.contains(selected)) {
            adapter.selectedIds.add(selected);
            label.setBackgroundResource(R.drawable.but_blue_sel);
            resources = adapter.context.getResources();
            color = R.color.white;
        } else {
            adapter.selectedIds.remove(selected);
            label.setBackgroundResource(R.drawable.but_sel_white1);
            resources = adapter.context.getResources();
            color = R.color.tClr3;
        }
        label.setTextColor(resources.getColor(color));
        adapter.listener.onFilterChanged(adapter.selectedIds, adapter.selectedIndex, adapter.ascending);
    }
}
