package app.chart.ui;

import android.widget.EditText;

import listener.TextChangeListener;

/**
 * Stores only the EditText. The OrderFragment argument is not kept.
 */
public class InputFieldHolder implements TextChangeListener {

    public final EditText field;

    public InputFieldHolder(OrderFragment orderFragment, EditText field) {
        this.field  =field;
    }
}
