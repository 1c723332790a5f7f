/*
 * Fills the row progress bar quickly: each run adds 5 to the adapter's progressValue and shows it,
 * then reposts the adapter's progressTick after 10 ms until the value reaches the bar's maximum.
 * Once full, it zeroes the bar, shows the fragment's bottom sheet if that sheet is a
 * QuoteDetailSheet, and clears the progress and expanded positions. For example, starting at 70
 * with a maximum of 100 takes 6 runs.
 */
package app.order.ui;

import androidx.recyclerview.widget.RecyclerView;

/** Advances the row progress bar by 5 every 10 ms and notifies the host when it is full. */
public class ProgressTickFast implements Runnable {
    public final QuotesAdapter quotesAdapter;

    public ProgressTickFast(QuotesAdapter quotesAdapter) {
        this.quotesAdapter = quotesAdapter;
    }

    @Override
    public void run() {
        quotesAdapter.progressBar.setProgress(quotesAdapter.progressValue += 5);
        if (quotesAdapter.progressValue < quotesAdapter.progressBar.getMax())
            quotesAdapter.handler.postDelayed(quotesAdapter.progressTick, 10);
        else {
            quotesAdapter.progressBar.setProgress(0);
            QuoteListFragment fragment = ((QuoteListFragment.QuoteCallbackImpl) quotesAdapter.listener).fragment;
            try {
                if (fragment.bottomSheet instanceof QuoteDetailSheet) {
                    fragment.bottomSheet.show(fragment.getChildFragmentManager(), "bottomSheetDialogFragment");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            quotesAdapter.progressPosition = RecyclerView.NO_POSITION;
            quotesAdapter.expandedPosition = RecyclerView.NO_POSITION;
        }
    }
}
