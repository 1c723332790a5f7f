/*
 * Application entry point that builds the Dagger component for injection and turns on MultiDex
 * before anything else loads. In onCreate it starts the shared Volley queue, enables Crashlytics
 * reporting and sets up the global Universal Image Loader with a 50 MiB disk cache.
 */
package app.rocket.com;

import android.content.Context;

import androidx.multidex.MultiDex;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;

import app.api.VolleyQueueManager;
import app.di.AppComponent;
import app.di.AppComponentImpl;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public final class RocketApp extends DaggerApplication {

    @Override
    public AndroidInjector<? extends DaggerApplication> applicationInjector() {
        // The component is built with this application and injects it straight away, so the
        // application's own fields are filled before DaggerApplication hands the injector out.
        AppComponentImpl.Builder builder = (AppComponentImpl.Builder) AppComponentImpl.builder();
        builder.setApplication(this);
        AppComponent appComponent = builder.build();
        ((AppComponentImpl) appComponent).injectApplication(this);
        return appComponent;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after super so the secondary dex files are on the class path before onCreate
        // touches classes that may live in them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VolleyQueueManager.getInstance(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // init imageloader
        ImageLoaderConfiguration.Builder mImageCacheParams = new ImageLoaderConfiguration.Builder(this);

        mImageCacheParams.threadPriority(3);

        mImageCacheParams.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        mImageCacheParams.diskCacheSize(50 * 1024 * 1024);
        // LIFO serves the most recently queued image first.
        mImageCacheParams.tasksProcessingOrder(QueueProcessingType.LIFO);
        mImageCacheParams.writeDebugLogs();
        // Init must run before any load call on the ImageLoader singleton.
        ImageLoader.getInstance().init(mImageCacheParams.build());
    }
}
