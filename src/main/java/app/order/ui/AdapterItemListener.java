/*
 * Empty interface with no methods, so implementing it adds no behavior.
 */
package app.order.ui;

public interface AdapterItemListener {
}
