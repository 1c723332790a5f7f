/*
 * Runnable that returns the given QuoteDetailFragment's convertButton to its idle state through
 * showIdle.
 */
package app.market.dialog;

public class HoldingRefresher implements Runnable {
    public final QuoteDetailFragment fragment;

    public HoldingRefresher(QuoteDetailFragment fragment) { this.fragment = fragment; }

    @Override
    public void run() {
        fragment.convertButton.showIdle();
    }
}
