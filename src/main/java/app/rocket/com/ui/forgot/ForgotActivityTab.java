package app.rocket.com.ui.forgot;

/**
 * The tablet form of the forgot-password screen (landscape); back leads to LoginActivityTab.
 */
public class ForgotActivityTab extends ForgotActivity {
}
