package app.di;

import android.app.Application;

import dagger.android.DaggerApplication;

import javax.inject.Singleton;

/**
 * Singleton-scoped root component that injects the DaggerApplication; its Builder takes the application.
 */
@Singleton
public interface AppComponent extends dagger.android.AndroidInjector<DaggerApplication> {

    interface Builder {
        Builder setApplication(Application application);

        AppComponent build();
    }

}
