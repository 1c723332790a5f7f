/*
 * Wraps one EditText so it can be passed where a TriggerSheetFragment price listener is expected.
 */
package app.chart.ui;

import android.widget.EditText;

public class InputFieldHolder implements TriggerSheetFragment.PriceListener {

    public final EditText field;

    public InputFieldHolder(OrderFragment orderFragment, EditText field) {
        this.field  =field;
    }
}
