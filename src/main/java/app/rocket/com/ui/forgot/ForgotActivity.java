/*
 * Collects a client id and hands it to the injected LoginPresenter, which answers through the
 * LoginView callbacks: loading disables the input, setStatus marks the button done, showLoginToken
 * writes the reply text under the field, and errors become a long toast. onCreate points the
 * presenter at a server before any submit can run. Back, by key or button, reopens the phone or
 * tablet login screen to match this form.
 */
package app.rocket.com.ui.forgot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.config.OnActionListener;
import app.config.ToastManager;
import app.login.presenter.LoginPresenter;
import app.login.presenter.LoginView;
import app.rocket.com.R;
import app.rocket.com.base.BaseDaggerActivity;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.login.LoginActivityTab;
import app.rocket.com.util.MyLoadingButton;
import app.util.AppActions;

import javax.inject.Inject;

/**
 * Forgot password: the client id goes to forget_password.php, whose reply ("0|message") is shown;
 * the login screen passes its API domain as "login_domain" (empty until its version check found
 * one, and then this screen runs the check itself). Back returns to the login screen, which
 * finished when it opened this one.
 */
public class ForgotActivity extends BaseDaggerActivity implements LoginView, OnActionListener {

    @Inject
    public LoginPresenter presenter;
    public EditText userNameInput;
    public TextView messageView;
    public MyLoadingButton submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        userNameInput = findViewById(R.id.userName);
        messageView = findViewById(R.id.msg);
        submitButton = findViewById(R.id.submit);
        submitButton.setMyButtonClickListener(new MyLoadingButton.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                submit();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // A missing extra becomes an empty string, so the presenter always gets a non-null domain.
        String domain = getIntent().getStringExtra("login_domain");
        presenter.setServer(domain == null ? "" : domain, true);
    }

    /**
     * The id is taken as the login screen takes it: upper case, without the "-T6341" suffix.
     */
    public final void submit() {
        // Upper-casing first lets a lower-case suffix match too: "ab12-t6341" becomes
        // "AB12-T6341", and the split keeps "AB12".
        String userId = userNameInput.getText().toString().toUpperCase().split("-T6341")[0];
        if (userId.isEmpty()) {
            findViewById(R.id.errorUsername).setVisibility(View.VISIBLE);
            userNameInput.requestFocus();
            // The button is returned to idle here because no presenter callback will reset it for
            // an empty id.
            submitButton.showIdle();
            return;
        }
        findViewById(R.id.errorUsername).setVisibility(View.INVISIBLE);
        messageView.setText("");
        presenter.login(userId);
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP drops any screens stacked above an existing login screen; the login screen
        // finished earlier, so a new one is normally started.
        Intent intent = new Intent(this, this instanceof ForgotActivityTab ? LoginActivityTab.class : LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // A zero transition makes the switch back appear instant.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void showLoading() {
        userNameInput.setEnabled(false);
    }

    @Override
    public void hideLoading() {
        userNameInput.setEnabled(true);
        submitButton.showIdle();
    }

    @Override
    public void setStatus(int status) {
        // Every status value is treated alike: the button only shows done.
        submitButton.showDone();
    }

    @Override
    public void showLoginToken(String loginToken) {
        messageView.setText(loginToken);
    }

    @Override
    public void showError(String message) {
        // The toast is skipped once this screen is no longer active.
        if (ToastManager.isContextActive(this, null)) {
            ToastManager.showToast(this, message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void showNoData() {
        AppActions.showAlert(this, null, "");
    }

    @Override
    public void showUpdate(double latestVersion, int isUpdateAvailable) {
        // This screen is passed as the OnActionListener, so the update dialog's action comes back
        // through onAction.
        AppActions.checkUpdate(this, latestVersion, isUpdateAvailable, this);
    }

    @Override
    public void onAction() {
        presenter.resume();
    }
}
