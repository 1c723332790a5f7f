/*
 * Each run advances the adapter's progress bar by 5. Until the bar reaches its maximum, the
 * adapter's updateRunnable is posted again after 10 ms; at the maximum the bar empties and
 * selectedPosition becomes -1.
 */
package app.market.dialog;

public class ProgressTicker implements Runnable {
    public final PortfolioAdapter owner;

    public ProgressTicker(PortfolioAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.progressValue +=5;
        owner.progressBar.setProgress(owner.progressValue);

        if(owner.progressValue < owner.progressBar.getMax()){
            owner.handler.postDelayed(owner.updateRunnable, 10);
        } else {
            owner.progressBar.setProgress(0);
            owner.selectedPosition = -1;
        }
    }
}
