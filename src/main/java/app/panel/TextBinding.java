package app.panel;

import android.widget.EditText;

/**
 * Value model listener that holds the order panel and one of its input fields.
 */
public class TextBinding implements PriceSheetDialog.PriceSheetListener {
  /**
   * Declares no methods of its own. Both fields are fixed at construction.
   */
  public final EditOrderFragment panel;
  public final EditText input;

  public TextBinding (EditOrderFragment panel, EditText input) {
    this.panel = panel;
    this.input = input;
  }
}
