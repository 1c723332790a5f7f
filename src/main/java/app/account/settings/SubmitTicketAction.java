/*
 * Validates and submits the support ticket form when its loading button is clicked. Checks run in
 * order: tag chosen, subject not empty, message not empty. The first failure shows its error
 * label, tints its underline with R.color.eTClr and returns the button to idle. Only when all pass
 * are the fields put in a map with fixed priority and status "2" and handed, with the fragment's
 * attached files, to ProfilePresenter.submitFeedback.
 */
package app.account.settings;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.rocket.com.R;
import app.rocket.com.util.MyLoadingButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SubmitTicketAction implements MyLoadingButton.OnButtonClickListener {
    public final AccountFragment fragment;
    public final Spinner tagSpinner;
    public final MyLoadingButton submitButton;
    public final EditText subjectField;
    public final EditText messageField;
    public final TextView emailField;

    public SubmitTicketAction(AccountFragment fragment, Spinner tagSpinner, MyLoadingButton submitButton, EditText subjectField, EditText messageField, TextView emailField) {

        this.fragment = fragment;
        this.tagSpinner = tagSpinner;
        this.submitButton = submitButton;
        this.subjectField = subjectField;
        this.messageField = messageField;
        this.emailField = emailField;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onButtonClick() {
        // Position 0 of the tag spinner counts as no tag chosen, so a real tag must sit at
        // position 1 or later.
        if (tagSpinner.getSelectedItemPosition() == 0) {
            submitButton.showIdle();
            fragment.dialog.findViewById(R.id.errorTag).setVisibility(View.VISIBLE);
            fragment.dialog.findViewById(R.id.tag_line).setBackgroundResource(R.color.eTClr);
            // After a failed tag check this listener updates the tag error and underline live as
            // the selection changes, hiding them for any position but 0; it replaces any listener
            // already on the spinner and is set again on each such failed click.
            tagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItem, long j) {
                    if (tagSpinner.getSelectedItemPosition() == 0) {
                        fragment.dialog.findViewById(R.id.errorTag).setVisibility(View.VISIBLE);
                        fragment.dialog.findViewById(R.id.tag_line).setBackgroundResource(R.color.eTClr);
                    } else {
                        fragment.dialog.findViewById(R.id.errorTag).setVisibility(View.INVISIBLE);
                        fragment.dialog.findViewById(R.id.tag_line).setBackgroundResource(R.color.editTextNormal);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } else if (subjectField.getText().toString().isEmpty()) {
            // Subject and message errors are shown here, but unlike the tag, no listener hides
            // them again as the user types.
            fragment.dialog.findViewById(R.id.errorSubject).setVisibility(View.VISIBLE);
            fragment.dialog.findViewById(R.id.sub_line).setBackgroundResource(R.color.eTClr);
            submitButton.showIdle();
        } else if (messageField.getText().toString().isEmpty()) {
            fragment.dialog.findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
            fragment.dialog.findViewById(R.id.message_line).setBackgroundResource(R.color.eTClr);
            submitButton.showIdle();
        } else {
            // The selected item's toString is sent as the tag, so the spinner's item text becomes
            // the request value.
            String tagName = tagSpinner.getSelectedItem().toString();

            HashMap<String, String> hashMap;
            SupportListener presenter;
            ArrayList<File> arrayList;
            try {
                String obj = messageField.getText().toString();
                hashMap = new HashMap<>();
                hashMap.put("priority", "2");
                hashMap.put("status", "2");
                // The email is taken as the TextView displays it, with no check for an empty
                // value.
                hashMap.put("email", emailField.getText().toString());
                hashMap.put("subject", subjectField.getText().toString());
                hashMap.put("description", obj);
                hashMap.put("tag", tagName);
                presenter = fragment.presenter;
                // This is the same list AttachFileClickListener counts against its limit of four,
                // passed as it stands at this moment.
                arrayList = fragment.attachedFiles;
            } catch (Exception e) {
                e.printStackTrace();
                // If reading the fields throws, the click ends here and the button is left as it
                // is.
                return;
            }
            // The presenter is cast to ProfilePresenter. A failed submit is logged and the button reset.
            ProfilePresenter profilePresenter = (ProfilePresenter) presenter;
            try {
                profilePresenter.submitFeedback(hashMap, arrayList);
            } catch (Exception e) {
                e.printStackTrace();
                submitButton.showIdle();
            }
        }
    }
}
