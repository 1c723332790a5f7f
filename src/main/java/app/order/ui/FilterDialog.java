/*
 * Bottom sheet with three sort options (a2z, percent and lastTrade, as indices 0 to 2) and a set
 * of named filter chips, reporting each change through FilterListener. Callers set filterNames,
 * selectedIds, selectedIndex, ascending and the hide flags before the sheet is built. setupDialog
 * inflates the layout, lays out the chips and replays any preset sort with a simulated click.
 * initSelection aligns tapCount first so that the replay lands on the same state. Tapping a sort
 * option steps it through three states, and the clear button resets the sort and the chips; both
 * notify the listener.
 */
package app.order.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivityTab;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class FilterDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    public interface FilterListener {
        /**
         * ids are the selected filter indices, filterId is the sort index or -1 for none, and
         * ascending is the direction.
         */
        void onFilterChanged(ArrayList<Integer> ids, int filterId, boolean ascending);
    }

    /**
     * hideFilters hides the whole chip section; hidePercent below hides the percent sort option.
     */
    public boolean hideFilters;
    public FilterListener listener;
    public View sheetView, filterContainer;
    public ArrayList<String> filterNames = new ArrayList<>();
    public Context context;
    public LayoutInflater inflater;
    public Dialog dialog;
    public RelativeLayout filtersLayout;
    /**
     * selectedIndex -1 means no sort, and 0, 1 and 2 match a2z, percent and lastTrade. tapCount
     * counts taps on the current option and wraps to 0 on the third.
     */
    public int selectedIndex = -1, tapCount = 0;
    /**
     * Indices into filterNames of the selected chips. createFilterItem highlights these when the
     * sheet is built.
     */
    public ArrayList<Integer> selectedIds = new ArrayList<>();
    public boolean ascending = true;
    /**
     * Each chip row gets the id idBase plus its index, so index 3 gives 1005. The wrap layout uses
     * these ids in its RIGHT_OF and BELOW rules.
     */
    public int idBase = 1002;
    public boolean hidePercent = false;

    public final View createFilterItem(String name, int id) {
        View rowView = inflater.inflate(R.layout.filter_item, null);
        TextView filter = rowView.findViewById(R.id.nse);
        filter.setText(name);
        // Chip clicks go to ToggleClickListener with this dialog, the chip's index and its
        // TextView.
        filter.setOnClickListener(new ToggleClickListener(this, id, filter));
        // A preselected chip starts with the blue background and white text.
        if (selectedIds.contains(new Integer(id))) {
            filter.setBackgroundResource(R.drawable.but_blue);
            filter.setTextColor(context.getResources().getColor(R.color.white));
        }
        rowView.setId(idBase + id);
        return rowView;
    }

    public FilterDialog() {
    }

    /**
     * Sets tapCount from a sort handed in with selectedIndex and ascending, so the reopened sheet
     * goes on with the same three-tap cycle: one tap leaves ascending false, two leave it true.
     */
    public void initSelection() {
        if (selectedIndex != -1)
            tapCount = ascending ? 2 : 1;
    }

    public final void layoutFilters() {
        try {
            // Relies on dialog and filterContainer being set by setupDialog, and does nothing
            // while dialog is null. Each call rebuilds the chips from filterNames.
            if (dialog != null) {
                filtersLayout = dialog.findViewById(R.id.filters);
                filtersLayout.removeAllViews();
                if (hideFilters)
                    filterContainer.setVisibility(View.GONE);
                else {
                    filterContainer.setVisibility(View.VISIBLE);
                    int i = 0;
                    for (String filter : filterNames) {
                        filtersLayout.addView(createFilterItem(filter, i++));
                    }
                    if (filtersLayout.getChildCount() > 0)
                        filtersLayout.getChildAt(0).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                filtersLayout.getChildAt(0).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // wrap the filter items into rows that fit the layout width
                                RelativeLayout rl = filtersLayout;
                                int layoutWidth = rl.getMeasuredWidth() - rl.getPaddingLeft()
                                        - rl.getPaddingRight();
                                int viewCount = rl.getChildCount();
                                View newChildView = rl.getChildAt(0);
                                View lastChildView = null;
                                int newRowWidth = 0;
                                // Row wrapping, worked with an inner width of 300 and chips 120,
                                // 120, 120 and 100 wide. Chip 1 brings the row to 240 and sits
                                // right of chip 0. Chip 2 would make 360, so it starts a new row
                                // below chip 0. Chip 3 makes 220 and sits right of chip 2, also
                                // below chip 0.
                                for (int i = 0; i < viewCount; ++i) {
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    int newChildWidth =
                                            rl.getChildAt(i).getMeasuredWidth();
                                    newRowWidth += newChildWidth;
                                    if (i > 0) {
                                        // An overflowing chip starts a new row at the left edge.
                                        // The first chip of the row before it becomes the anchor
                                        // for BELOW.
                                        if (newRowWidth > layoutWidth) {
                                            lastChildView = newChildView;
                                            newRowWidth = newChildWidth;
                                            newChildView = rl.getChildAt(i);
                                        } else {
                                            params.addRule(RelativeLayout.RIGHT_OF, rl.getChildAt(i -
                                                    1).getId());
                                        }
                                        // Every chip after the first row is placed below the first
                                        // chip of the row above it.
                                        if (lastChildView != null) {
                                            params.addRule(RelativeLayout.BELOW, lastChildView.getId
                                                    ());
                                        }
                                    }
                                    rl.getChildAt(i).setLayoutParams(params);
                                }
                            }
                        });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void updateIndicators() {
        // Resets all three sort options to show their text and hide their arrows.
        setIndicator(dialog.findViewById(R.id.az), dialog.findViewById(R.id.azImg), true);
        setIndicator(dialog.findViewById(R.id.per), dialog.findViewById(R.id.perImg), true);
        setIndicator(dialog.findViewById(R.id.lt), dialog.findViewById(R.id.ltImg), true);
    }

    public final void setIndicator(View textView, View imgView, boolean all) {
        // all true shows the text and hides the arrow, and false does the reverse. The arrow is
        // always set to up when ascending is true and down when it is false.
        textView.setVisibility(all ? View.VISIBLE : View.GONE);
        imgView.setVisibility(!all ? View.VISIBLE : View.GONE);
        ((ImageView) imgView).setImageResource(ascending ? R.drawable.up : R.drawable.down);
    }

    @Override
    public void onClick(View v) {
        View textView = null, imgView = null;
        int id = -1;
        switch (v.getId()) {
            case R.id.a2z:
                id = 0;
                textView = v.findViewById(R.id.az);
                imgView = v.findViewById(R.id.azImg);
                break;
            case R.id.percent:
                id = 1;
                textView = v.findViewById(R.id.per);
                imgView = v.findViewById(R.id.perImg);
                break;
            case R.id.lastTrade:
                id = 2;
                textView = v.findViewById(R.id.lt);
                imgView = v.findViewById(R.id.ltImg);
                break;
        }
        // Picking a different option restarts its cycle from ascending true, which the flip below
        // turns into false on that first tap.
        if (selectedIndex != id) {
            selectedIndex = id;
            tapCount = 0;
            ascending = true;
        }
        tapCount++;
        ascending = !ascending;
        updateIndicators();
        // On the third tap the sort is cleared and every option keeps its text label.
        if (tapCount == 3) {
            tapCount = 0;
            selectedIndex = -1;
        } else {
            setIndicator(textView, imgView, false);
        }
        // The listener is called on every tap, including the one that clears the sort.
        listener.onFilterChanged(selectedIds, selectedIndex, ascending);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // On tablets the sheet is opened fully expanded through the material bottom sheet's
            // own container view.
            if (MainActivityTab.isTablet) {
                View view = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) view);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Wiring must run in this order: context, inflater, dialog and filterContainer have to be
        // set before layoutFilters runs below.
        super.setupDialog(dialog, style);
        context = getActivity();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialog = dialog;
        sheetView = View.inflate(context, R.layout.bottomup_filter, null);
        dialog.setContentView(sheetView);
        filterContainer = sheetView.findViewById(R.id.fil);
        ((View) sheetView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        dialog.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets the sort and all chips to their unselected look, then notifies
                // the listener. ascending is left as it was.
                selectedIndex = -1;
                selectedIds.clear();
                tapCount = 0;
                updateIndicators();
                if (filterNames.size() != 0) {
                    TextView filtTv;
                    for (int i = 0; i < filtersLayout.getChildCount(); i++) {
                        filtTv = filtersLayout.getChildAt(i).findViewById(R.id.nse);
                        filtTv.setBackgroundResource(R.drawable.but_sel_white1);
                        filtTv.setTextColor(context.getResources().getColor(R.color.tClr3));
                    }

                    selectedIds.clear();
                }
                listener.onFilterChanged(selectedIds, selectedIndex, ascending);
            }
        });
        // Hides the percent option when hidePercent is set.
        if (hidePercent)
            dialog.findViewById(R.id.percent).setVisibility(View.GONE);
        layoutFilters();
        View indicator = null, imgView = null;
        switch (selectedIndex) {
            case 0:
                indicator = sheetView.findViewById(R.id.az);
                imgView = sheetView.findViewById(R.id.azImg);
                break;
            case 1:
                indicator = sheetView.findViewById(R.id.per);
                imgView = sheetView.findViewById(R.id.perImg);
                break;
            case 2:
                indicator = sheetView.findViewById(R.id.lt);
                imgView = sheetView.findViewById(R.id.ltImg);
                break;
        }

        if (selectedIndex != -1)
            setIndicator(indicator, imgView, true);

        dialog.findViewById(R.id.a2z).setOnClickListener(this);
        dialog.findViewById(R.id.percent).setOnClickListener(this);
        dialog.findViewById(R.id.lastTrade).setOnClickListener(this);
        if (selectedIndex != -1) {
            // Undoes one step, then replays the click. With index 0, ascending true and tapCount 2
            // from initSelection, ascending becomes false and tapCount 1, and the click brings
            // them back to 2 and true with the up arrow. This also calls the listener once.
            ascending = !ascending;
            tapCount--;
            dialog.findViewById(selectedIndex == 0 ? R.id.a2z : selectedIndex == 1 ? R.id.percent : R.id.lastTrade).performClick();
        }
    }
}
