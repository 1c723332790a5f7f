package app.rocket.com.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.auth.biometric.AuthContext;
import app.auth.biometric.AuthSettings;
import app.auth.biometric.BiometricAuthCallback;
import app.rocket.com.R;
import app.rocket.com.base.BaseDaggerActivity;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.login.LoginActivityTab;
import app.rocket.com.util.MyLoadingButton;

import javax.inject.Inject;

/**
 * The app lock. With "FOR_CHANGE" (settings) or no access code stored it takes a new 4-digit code;
 * otherwise it asks for the stored code, or the device's biometric prompt where the device has
 * one. RESULT_OK means unlocked (or a code was set). Three wrong codes, or "forgot access code",
 * clear the stored codes and log out to the login screen.
 */
public class AuthActivity extends BaseDaggerActivity implements AuthContext {

    @Inject
    public AuthSettings authSettings;
    /**
     * How the screen was passed: 1 a new code was set, 2 the code was typed, 3 the biometric
     * prompt succeeded.
     */
    public AuthStatus authStatus = new AuthStatus();
    public EditText codeInput;
    public TextView errorView;
    public boolean settingCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        codeInput = findViewById(R.id.pwd);
        errorView = findViewById(R.id.errorPassword);
        settingCode = "TRUE".equals(getIntent().getStringExtra("FOR_CHANGE")) || authSettings.getAccessCode().isEmpty();
        ((TextView) findViewById(R.id.title)).setText(settingCode ? "Set a 4-digit access code" : "Enter your access code");
        ((MyLoadingButton) findViewById(R.id.submit)).setMyButtonClickListener(new MyLoadingButton.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                submit();
            }
        });
        findViewById(R.id.forgotPassword).setVisibility(settingCode ? View.GONE : View.VISIBLE);
        findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutToLogin();
            }
        });
        if (!settingCode && BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricAuthCallback(this))
                    .authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.app_name))
                            .setNegativeButtonText("Use access code").build());
        }
    }

    public final void submit() {
        String code = codeInput.getText().toString();
        ((MyLoadingButton) findViewById(R.id.submit)).showIdle();
        if (code.length() != 4) {
            showError("Please enter a 4-digit access code");
        } else if (settingCode) {
            authSettings.saveAccessCode(code);
            authStatus.setState(1);
            unlock();
        } else if (code.equals(authSettings.getAccessCode())) {
            authStatus.setState(2);
            unlock();
        } else {
            int attempts = authSettings.getAttempts() + 1;
            authSettings.setAttempts(attempts);
            codeInput.setText("");
            if (attempts >= 3) {
                logoutToLogin();
            } else {
                showError("Wrong access code, " + (3 - attempts) + " attempt(s) left");
            }
        }
    }

    public final void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    public void onBiometricSuccess() {
        if (authStatus.state == 3) {
            unlock();
        }
    }

    public final void unlock() {
        authSettings.setAttempts(0);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Clears the codes and the session (AuthSettings.clearAccess) and opens the login screen.
     */
    public final void logoutToLogin() {
        authSettings.clearAccess();
        authSettings.setAttempts(0);
        Intent intent = new Intent(this, this instanceof AuthActivityTab ? LoginActivityTab.class : LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public static class AuthStatus {
        public int state;

        public void setState(int state) {
            this.state = state;
        }
    }
}
