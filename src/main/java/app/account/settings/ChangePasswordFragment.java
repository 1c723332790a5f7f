/*
 * Screen for changing the account password, with fields for the old, new and confirmed password,
 * each having its own error label, underline and show/hide toggle. onCreate stores the host
 * activity as context, onCreateView inflates the layout into rootView, and onViewCreated looks up
 * the views and wires every listener, so the field and button references are null until that has
 * run. The submit button checks the fields in a fixed order and stops at the first failure. When
 * every check passes, it hands the passwords and the client name to the host activity's
 * mainView.submitForm. resetFields puts the button back to idle and can also clear the fields.
 */
package app.account.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.LoginData;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.MyLoadingButton;

import org.json.JSONException;

public class ChangePasswordFragment extends Fragment {

    public View rootView;

    /**
     * Whether each field currently shows plain text. Each flag starts false and is flipped by that
     * field's toggle icon, which also swaps the icon image.
     */
    public boolean oldPasswordVisible = false;
    public boolean newPasswordVisible = false;
    public boolean confirmPasswordVisible = false;
    public EditText oldPasswordField, newPasswordField, confirmPasswordField;
    /**
     * Host activity, stored in onCreate. Submit and back cast it to MainActivityTab or
     * MainActivity, so it must be one of those.
     */
    public Context context;
    public MyLoadingButton submitButton;

    public ChangePasswordFragment() {
    }

    /**
     * Looks the string up through the stored context first, then through the fragment's own
     * resources, printing and swallowing each failure. For example, if context is still null the
     * first lookup throws and the second is tried. When both fail it returns an empty string, so
     * an error label gets empty text instead of the click handler failing.
     */
    public String getStringSafe(int resourceId) {
        try {
            return context.getResources().getString(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            return getResources().getString(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
        // Stored here because the click handlers and getStringSafe read context later instead of
        // calling getActivity.
        context = getActivity();
    }

    /**
     * Hides a field's error label and restores its normal underline colour as soon as the text
     * changes to something non-empty. Emptying a field leaves the label as it is, so an error
     * stays visible until the user types again. Only afterTextChanged does any work.
     */
    public final void addErrorClearingWatcher(EditText field, final View error, final View line) {
        try {
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().isEmpty()) {
                        return;
                    }
                    error.setVisibility(View.INVISIBLE);
                    line.setBackgroundResource(R.color.tClr6);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the submit button to idle, and when changed is true it first empties all three
     * fields. It does nothing before onCreateView has set rootView. Any exception, such as the
     * fields not yet being looked up, is printed and ignored.
     */
    public void resetFields(boolean changed) {
        try {
            if (rootView != null) {
                if (changed) {
                    oldPasswordField.setText("");
                    confirmPasswordField.setText("");
                    newPasswordField.setText("");
                }
                submitButton.showIdle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_changepassword, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        // These lookups must come before the listeners below, which read the stored references.
        oldPasswordField = rootView.findViewById(R.id.pwd);
        confirmPasswordField = rootView.findViewById(R.id.cpwd);
        newPasswordField = rootView.findViewById(R.id.npwd);
        submitButton = rootView.findViewById(R.id.registration);
        addErrorClearingWatcher(oldPasswordField, rootView.findViewById(R.id.errorPassword), rootView.findViewById(R.id.pwd_line));
        addErrorClearingWatcher(newPasswordField, rootView.findViewById(R.id.errornPassword), rootView.findViewById(R.id.npwd_line));
        addErrorClearingWatcher(confirmPasswordField, rootView.findViewById(R.id.errorcPassword), rootView.findViewById(R.id.cpwd_line));
        submitButton.setMyButtonClickListener(new MyLoadingButton.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                String oldPassword = oldPasswordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();
                String newPassword = newPasswordField.getText().toString();
                // The checks run in this order: old empty, new empty, new format, confirm empty,
                // confirm mismatch. Each failure shows its message, switches the underline to the
                // error colour, focuses the field and returns the button to idle before returning,
                // so only the first problem is reported.
                if (oldPassword.isEmpty()) {
                    TextView error = rootView.findViewById(R.id.errorPassword);
                    error.setVisibility(View.VISIBLE);
                    error.setText(getStringSafe(R.string.error_opwd));
                    rootView.findViewById(R.id.pwd_line).setBackgroundResource(R.color.eTClr);
                    oldPasswordField.requestFocus();
                    submitButton.showIdle();
                    return;
                }
                if (newPassword.isEmpty()) {
                    TextView error = rootView.findViewById(R.id.errornPassword);
                    error.setVisibility(View.VISIBLE);
                    error.setText(getStringSafe(R.string.error_npwd));
                    rootView.findViewById(R.id.npwd_line).setBackgroundResource(R.color.eTClr);
                    newPasswordField.requestFocus();
                    submitButton.showIdle();
                    return;
                }
                // 8 to 12 characters with a letter, a digit and a special character
                if (newPassword.length() < 8 || newPassword.length() > 12
                        || !newPassword.matches("(?=.*[a-zA-Z])(?=.*\\d)(?=.*[$@$!%*-/=+?&])[A-Za-z\\d$@$!%*-/=+?&]{8,}")) {
                    // Reached when the length is outside 8 to 12 or the pattern fails. For
                    // example, "abcdefgh" (no digit) and "abc12345" (no special character) land
                    // here, while "abc1234!" passes. The pattern's own {8,} has no upper bound, so
                    // the 12-character cap comes only from the length test.
                    TextView error = rootView.findViewById(R.id.errornPassword);
                    error.setVisibility(View.VISIBLE);
                    error.setText(getStringSafe(R.string.error_vpwd));
                    rootView.findViewById(R.id.npwd_line).setBackgroundResource(R.color.eTClr);
                    newPasswordField.requestFocus();
                    submitButton.showIdle();
                    return;
                }
                if (confirmPassword.isEmpty()) {
                    TextView error = rootView.findViewById(R.id.errorcPassword);
                    error.setVisibility(View.VISIBLE);
                    error.setText(getStringSafe(R.string.error_cpwd));
                    rootView.findViewById(R.id.cpwd_line).setBackgroundResource(R.color.eTClr);
                    confirmPasswordField.requestFocus();
                    submitButton.showIdle();
                    return;
                }
                // Exact, case-sensitive comparison. It runs only after the new password has passed
                // its checks, so a mismatch message never hides a format message.
                if (!confirmPassword.equals(newPassword)) {
                    TextView error = rootView.findViewById(R.id.errorcPassword);
                    error.setVisibility(View.VISIBLE);
                    error.setText(getStringSafe(R.string.error_ncpwd));
                    rootView.findViewById(R.id.cpwd_line).setBackgroundResource(R.color.eTClr);
                    confirmPasswordField.requestFocus();
                    submitButton.showIdle();
                    return;
                }

                try {
                    LoginData data = LoginData.getInstance(context);
                    // The static MainActivityTab.isTablet flag chooses the host type, and context
                    // is cast to match. Unlike every failure branch, this path does not return the
                    // button to idle.
                    if (MainActivityTab.isTablet)
                        ((MainActivityTab) context).mainView.submitForm(oldPassword, newPassword, confirmPassword, data.userInfo.clientName);
                    else
                        ((MainActivity) context).mainView.submitForm(oldPassword, newPassword, confirmPassword, data.userInfo.clientName);
                } catch (JSONException e) {
                    // A JSONException while loading LoginData or submitting resets the button so
                    // the form can be sent again.
                    e.printStackTrace();
                    submitButton.showIdle();
                }
            }
        });
        rootView.findViewById(R.id.showPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the flag becomes true the transformation is removed and the text shows
                // plainly; otherwise it is masked again. The icon follows the new state.
                oldPasswordVisible = !oldPasswordVisible;
                if (oldPasswordVisible) {
                    oldPasswordField.setTransformationMethod(null);
                    ((ImageView) view).setImageResource(R.drawable.ic_show_pwd);
                } else {
                    oldPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                    ((ImageView) view).setImageResource(R.drawable.ic_hide_pwd);
                }
                // reset cursor position
                oldPasswordField.setSelection(oldPasswordField.getText().toString().length());
            }
        });
        // Same toggle for the confirm field, with its own flag.
        rootView.findViewById(R.id.cshowPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPasswordVisible = !confirmPasswordVisible;
                if (confirmPasswordVisible) {
                    confirmPasswordField.setTransformationMethod(null);
                    ((ImageView) view).setImageResource(R.drawable.ic_show_pwd);
                } else {
                    confirmPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                    ((ImageView) view).setImageResource(R.drawable.ic_hide_pwd);
                }
                // reset cursor position
                confirmPasswordField.setSelection(confirmPasswordField.getText().toString().length());
            }
        });
        // Same toggle for the new-password field, with its own flag.
        rootView.findViewById(R.id.nshowPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPasswordVisible = !newPasswordVisible;
                if (newPasswordVisible) {
                    newPasswordField.setTransformationMethod(null);
                    ((ImageView) view).setImageResource(R.drawable.ic_show_pwd);
                } else {
                    newPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                    ((ImageView) view).setImageResource(R.drawable.ic_hide_pwd);
                }
                // reset cursor position
                newPasswordField.setSelection(newPasswordField.getText().toString().length());
            }
        });
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isTablet flag picks the cast, as on submit.
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) context).onBackPressed();
                } else {
                    ((MainActivity) context).onBackPressed();
                }
            }
        });
    }
}
