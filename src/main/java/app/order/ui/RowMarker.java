/*
 * Empty marker interface with no methods or constants.
 */
package app.order.ui;

public interface RowMarker {
}
