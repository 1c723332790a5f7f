/*
 * Implements AuthSettings on top of the ApiManager session. The attempt count and the access code
 * go through Prefs using the session's context, while clearing access and the enabled flag are
 * handed to the session.
 */
package app.auth.biometric;

import javax.inject.Inject;

import app.api.ApiManager;
import app.api.Prefs;

/**
 * Backed by Prefs: the attempt count lives under "USER_AUTH" and the access code under
 * "ACCESS_AUTH".
 */
public class AuthSettingsStore implements AuthSettings {
    public ApiManager session;

    @Override
    public int getAttempts() {
        return Prefs.getInt2(this.session.context, "USER_AUTH");
    }

    @Override
    public void saveAccessCode(String accessCode) {
        Prefs.putString(this.session.context, "ACCESS_AUTH", accessCode);
    }

    @Override
    public String getAccessCode() {
        return Prefs.getString2(this.session.context, "ACCESS_AUTH");
    }

    @Override
    public void setAttempts(int attempts) {
        Prefs.putInt(this.session.context, "USER_AUTH", attempts);
    }

    @Override
    public void clearAccess() {
        // Access is cleared in three steps, in this order: session logout, then saveCode2 with an
        // empty string, then an empty CODE1 preference.
        this.session.logout("Access", "Forgot access");
        this.session.saveCode2("");
        Prefs.putString(this.session.context, "CODE1", "");
    }

    @Inject
    public AuthSettingsStore(AuthContext context, ApiManager apiManager) {
        this.session = apiManager;
    }

    @Override
    public boolean isEnabled() {
        // Reports the session's isDarkTheme result as the enabled flag.
        return this.session.isDarkTheme();
    }
}
