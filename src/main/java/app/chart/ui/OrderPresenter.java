/*
 * Empty marker type with no methods, implemented by TradePresenter.
 */
package app.chart.ui;

public interface OrderPresenter {
}
