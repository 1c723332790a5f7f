/*
 * Biometric prompt callback bound to an AuthActivity. Only success is overridden, so other prompt
 * events keep the base class behaviour. On success it sets the activity's auth state to 3 before
 * calling onBiometricSuccess.
 */
package app.auth.biometric;

import androidx.biometric.BiometricPrompt;

import app.rocket.com.ui.auth.AuthActivity;

public class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final AuthActivity activity;

    public BiometricAuthCallback(AuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
        activity.authStatus.setState(3);
        activity.onBiometricSuccess();
    }
}
