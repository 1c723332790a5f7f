/*
 * Single callback run when a dialog or panel is dismissed.
 */
package app.market.dialog;

public interface Dismissible {
    void dismiss();
}
