/*
 * Creeps the row progress bar forward by adding 3 per run, reposting progressTick after 35 ms
 * until progress reaches the maximum minus 10; with a maximum of 100, starting at 0, it stops at
 * 90 after 30 runs.
 */
package app.order.ui;

import androidx.recyclerview.widget.RecyclerView;

/** Advances the row progress bar by 3 every 35 ms while a row is in progress. */
public class ProgressTickSlow implements Runnable {
    public final QuotesAdapter quotesAdapter;

    public ProgressTickSlow(QuotesAdapter quotesAdapter) {
        this.quotesAdapter = quotesAdapter;
    }

    @Override
    public void run() {
        // Clearing progressPosition, for example through stopProgress, ends the chain at the next
        // run.
        if (quotesAdapter.progressPosition ==RecyclerView.NO_POSITION)
            return;
        quotesAdapter.progressBar.setProgress(quotesAdapter.progressValue += 3);
        quotesAdapter.progressBar.invalidate();
        if (quotesAdapter.progressBar.getProgress() < quotesAdapter.progressBar.getMax() - 10)
            quotesAdapter.handler.postDelayed(quotesAdapter.progressTick, 35);
    }
}
