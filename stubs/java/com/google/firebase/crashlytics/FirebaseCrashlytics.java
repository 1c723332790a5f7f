// Stand-in for Firebase Crashlytics, the crash-reporting cloud service. No version that Maven Central
// serves fits this app's Firebase 20.1.5 libraries, and its cloud can't be reached here, so this keeps
// only what RocketApp calls: the one instance and its collection switch.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
