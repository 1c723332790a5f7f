package app.account.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.rocket.com.R;

/**
 * Clears a field's error once the user types into it: the error text hides and the underline gets
 * its normal colour back, as the tag spinner does in SubmitTicketAction.
 */
public class FieldWatcher implements TextWatcher {
    public final AccountFragment fragment;
    public final View errorView;
    public final View lineView;

    public FieldWatcher(AccountFragment fragment, View errorView, View lineView) {
        this.fragment = fragment;
        this.errorView = errorView;
        this.lineView = lineView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        errorView.setVisibility(View.INVISIBLE);
        lineView.setBackgroundResource(R.color.editTextNormal);
    }
}
