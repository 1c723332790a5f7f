package app.config;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the Firebase Analytics instance the API layer logs login and order events to.
 */
public class AnalyticsTracker {
    public final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsTracker(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
}
