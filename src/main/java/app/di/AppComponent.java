package app.di;

import dagger.android.DaggerApplication;

import javax.inject.Singleton;

/**
 * Singleton-scoped root component that injects the DaggerApplication; its Builder is empty.
 */
@Singleton
public interface AppComponent extends dagger.android.AndroidInjector<DaggerApplication> {

    interface Builder {
    }

}
