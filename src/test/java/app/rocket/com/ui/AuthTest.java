/*
 * Tests the app lock screen against the stub server that Stub sets up: setting an access code,
 * refusing a wrong one, unlocking with the right one, logging out after three wrong codes, and
 * unlocking through the biometric callback. Each call to enter opens a fresh lock screen, so the
 * count of attempts left carries over from one screen to the next.
 */
package app.rocket.com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.api.Prefs;
import app.auth.biometric.BiometricAuthCallback;
import app.rocket.com.R;
import app.rocket.com.ui.auth.AuthActivity;
import app.rocket.com.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends Stub {

    /**
     * Opens the screen with no FOR_CHANGE extra, so the submitted code is checked rather than
     * stored.
     */
    AuthActivity enter(String code) {
        AuthActivity lock = open(AuthActivity.class, new Intent());
        type(lock, R.id.pwd, code);
        press(lock, R.id.submit);
        return lock;
    }

    /** An access code is set, a wrong one is refused with the attempts left, the right one unlocks. */
    @Test
    public void accessCode() {
        // FOR_CHANGE set to TRUE puts the screen in set-code mode, so the code is saved under
        // ACCESS_AUTH.
        AuthActivity set = open(AuthActivity.class, new Intent().putExtra("FOR_CHANGE", "TRUE"));
        type(set, R.id.pwd, "2580");
        press(set, R.id.submit);
        assertEquals("2580", Prefs.getString2(app, "ACCESS_AUTH"));
        AuthActivity lock = enter("1111");
        assertEquals("Wrong access code, 2 attempt(s) left", ((TextView) lock.findViewById(R.id.errorPassword)).getText().toString());
        lock = enter("2580");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertEquals(0, Prefs.getInt2(app, "USER_AUTH"));
    }

    /** The third wrong code logs out to the login screen; the biometric prompt's success unlocks. */
    @Test
    public void lockoutAndBiometric() throws Exception {
        Prefs.putString(app, "ACCESS_AUTH", "2580");
        Prefs.putString(app, "CODE1", "Rocket@123");
        // Three wrong codes, each on a new screen; the third logs out and clears the stored CODE1.
        enter("1111");
        enter("2222");
        enter("3333");
        awaitStarted(LoginActivity.class);
        assertEquals("", Prefs.getString2(app, "CODE1"));
        AuthActivity lock = open(AuthActivity.class, new Intent());
        // The success callback is called directly with a null result, since the device's biometric
        // prompt is not run here.
        new BiometricAuthCallback(lock).onAuthenticationSucceeded(null);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
