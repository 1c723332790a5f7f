/*
 * Closes the chart fragment's popup on click and clears the reference, so the popup must be
 * non-null when the click arrives.
 */
package app.chart.ui;

import android.view.View;

public class DismissClickListener implements  View.OnClickListener{


    public final ChartFragment chartFragment;

    public DismissClickListener(ChartFragment chartFragment) {
        this.chartFragment=chartFragment;
    }

    @Override
    public void onClick(View v) {
        chartFragment.popup.dismiss();
        chartFragment.popup = null;
    }
}
