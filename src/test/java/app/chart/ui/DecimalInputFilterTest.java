/*
 * Tests the limits of DecimalInputFilter(8, 2) by typing at the end of a price box. Each box gets
 * its starting text before the filter is attached, so only the appended text is filtered.
 */
package app.chart.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The price box of the order screen takes at most 8 integer and 2 fraction digits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecimalInputFilterTest {

    private EditText priceBox(String text) {
        EditText box = new EditText(RuntimeEnvironment.getApplication());
        box.setText(text);
        // Setting the filters after setText leaves the starting text unfiltered; reversing the two
        // calls would run the filter on the start value too.
        box.setFilters(new InputFilter[] { new DecimalInputFilter(8, 2) });
        return box;
    }

    private String typeAtEnd(EditText box, String typed) {
        // Appending goes through the filter, which drops the typed text when the result would
        // break the limits.
        box.getText().append(typed);
        return box.getText().toString();
    }

    @Test
    public void fractionStopsAtTwoDigits() {
        assertEquals("12.3", typeAtEnd(priceBox("12.3"), "")); // nothing typed
        assertEquals("12.34", typeAtEnd(priceBox("12.3"), "4"));
        // A third fraction digit is dropped, so the text stays at 12.34.
        assertEquals("12.34", typeAtEnd(priceBox("12.34"), "5"));
    }

    @Test
    public void integerPartStopsAtEightDigits() {
        assertEquals("12345678", typeAtEnd(priceBox("1234567"), "8"));
        EditText full = priceBox("12345678");
        // The same box is reused so the 9 lands after the dot. Once eight integer digits are in
        // place, only the dot and fraction digits are accepted.
        assertEquals("12345678.", typeAtEnd(full, "."));
        assertEquals("12345678.9", typeAtEnd(full, "9"));
    }
}
