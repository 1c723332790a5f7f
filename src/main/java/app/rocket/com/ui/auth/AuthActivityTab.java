package app.rocket.com.ui.auth;

/**
 * The tablet form of the app lock (landscape); its logout leads to LoginActivityTab.
 */
public class AuthActivityTab extends AuthActivity {
}
