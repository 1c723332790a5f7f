/*
 * Wires the app's activities and fragments to their presenters and stores through the
 * dagger.android injector scheme. The Builder takes the Application and constructs the component,
 * whose initialize() fills eight providers of per-activity injector factories. inject() gives the
 * application a DispatchingAndroidInjector keyed by activity class. When an activity is
 * dispatched, its factory wraps it in an injector that sets the activity's own dispatcher and a
 * newly built presenter or store, each with a new ApiManager over the shared Application. The two
 * main-screen injectors add eight fragment-level providers, so their dispatchers can inject the
 * listed fragments, and they also build and inject up front the fragments the screen holds.
 */
package app.di;

import android.app.Application;

import app.api.ApiManager;
import app.api.RequestHelper;
import app.auth.biometric.AuthSettingsStore;
import app.login.presenter2.LoginPresenterImpl;
import app.rocket.com.ui.main.handlers.TradeSessionRepository;
import app.account.settings.AccountFragment;
import app.account.settings.ProfilePresenter;
import app.panel.EditOrderFragment;
import app.panel.OrderService;
import app.market.dialog.HoldingsPresenter;
import app.notification.journal.NotificationFragment;
import app.notification.journal.NotificationPresenterImpl;
import app.chart.ui.OrderFragment;
import app.chart.ui.TradePresenter;
import app.rocket.com.ui.search.SearchFragment;
import app.market.watchlist.WatchlistFragment;
import app.market.watchlist.WatchlistPresenter;
import app.order.ui.QuoteListFragment;
import app.order.ui.WatchlistManager;

import app.rocket.com.ui.auth.AuthActivity;
import app.rocket.com.ui.auth.AuthActivityTab;
import app.rocket.com.ui.forgot.ForgotActivity;
import app.rocket.com.ui.forgot.ForgotActivityTab;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.login.LoginActivityTab;
import app.rocket.com.ui.main.AppsFragment;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;
import dagger.android.support.DaggerFragment_MembersInjector;
import dagger.internal.DaggerCollections;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

/**
 * Caches no instances. Each ApiManager, presenter, factory and dispatching injector is created
 * anew on request, so two injections share only the Application reference and the provider objects
 * set in initialize().
 */
public final class AppComponentImpl implements AppComponent {

    /**
     * Provider fields for the eight activity types. They are null until initialize() runs from the
     * constructor, and every injectorMap() in this class and its nested injectors copies their
     * current values into the map it builds.
     */
    public Provider<AndroidInjector.Factory<?>> authActivityInjectorFactoryProvider;

    public Provider<AndroidInjector.Factory<?>>
            authActivityTabInjectorFactoryProvider;

    public Provider<AndroidInjector.Factory<?>>
            forgotActivityInjectorFactoryProvider;

    public Provider<AndroidInjector.Factory<?>>
            forgotActivityTabInjectorFactoryProvider;

    public Provider<AndroidInjector.Factory<?>>
            loginActivityInjectorFactoryProvider;

    public Provider<AndroidInjector.Factory<?>>
            loginActivityTabInjectorFactoryProvider;

    public Provider<AndroidInjector.Factory<?>>
            mainActivityInjectorFactoryProvider;

    public Provider<AndroidInjector.Factory<?>>
            mainActivityTabInjectorFactoryProvider;

    /**
     * The Application handed to the Builder. Every ApiManager built by this component and by its
     * nested injectors receives this same instance.
     */
    public final Application application;

    /**
     * Builder.build() calls this after rejecting a null application. initialize() has to run here
     * so the providers exist before inject() builds a map from them.
     */
    public AppComponentImpl(Application applicationParam) {

        this.application = applicationParam;
        initialize();
    }

    /**
     * Starting point for creating the component: call setApplication on the returned builder, then
     * build.
     */
    public static AppComponent.Builder builder() {
        return new Builder();
    }

    /**
     * Each provider is a lambda whose get() returns a new factory instance, so a dispatch never
     * reuses a factory from an earlier one. The factories are inner classes and reach this
     * component's application and injectorMap() through the enclosing instance.
     */
    private void initialize() {

        this.loginActivityInjectorFactoryProvider =
                () -> new LoginActivityInjectorFactory();

        this.mainActivityInjectorFactoryProvider =
                () -> new MainActivityInjectorFactory();

        this.forgotActivityInjectorFactoryProvider =
                () -> new ForgotActivityInjectorFactory();

        this.loginActivityTabInjectorFactoryProvider =
                () -> new LoginActivityTabInjectorFactory();

        this.mainActivityTabInjectorFactoryProvider =
                () -> new MainActivityTabInjectorFactory();

        this.forgotActivityTabInjectorFactoryProvider =
                () -> new ForgotActivityTabInjectorFactory();

        this.authActivityInjectorFactoryProvider =
                () -> new AuthActivityInjectorFactory();

        this.authActivityTabInjectorFactoryProvider =
                () -> new AuthActivityTabInjectorFactory();
    }

    /**
     * Places a dispatching injector built by injectorMap() into the application, by way of
     * injectApplication. After that, activities that ask the application for its injector are
     * resolved against the eight activity entries.
     */
    @Override
    public void inject(DaggerApplication instance) {

        injectApplication((DaggerApplication) instance);
    }

    /**
     * Builds a new DispatchingAndroidInjector on each call, from a fresh map of the eight activity
     * classes to their factory providers. The dispatcher picks a factory by the target's runtime
     * class, calls create with the target and then inject with the same object. It throws for a
     * class that has no key here, which includes every fragment type.
     */
    public final DispatchingAndroidInjector<Object> injectorMap() {

        // Insertion-ordered map sized for the eight entries added below, so it does not need to
        // grow while being filled.
        HashMap<Class<?>,
                Provider<AndroidInjector.Factory<?>>> ret = DaggerCollections.newLinkedHashMapWithExpectedSize(8);

        ret.put(LoginActivity.class, loginActivityInjectorFactoryProvider);

        ret.put(MainActivity.class, mainActivityInjectorFactoryProvider);

        ret.put(ForgotActivity.class, forgotActivityInjectorFactoryProvider);

        ret.put(LoginActivityTab.class, loginActivityTabInjectorFactoryProvider);

        ret.put(MainActivityTab.class, mainActivityTabInjectorFactoryProvider);

        ret.put(ForgotActivityTab.class, forgotActivityTabInjectorFactoryProvider);

        ret.put(AuthActivity.class, authActivityInjectorFactoryProvider);

        ret.put(AuthActivityTab.class, authActivityTabInjectorFactoryProvider);

        // With eight entries put, the size check picks the read-only wrapper. The empty-map branch
        // would apply only if nothing had been added.
        Map<Class<?>, Provider<AndroidInjector.Factory<?>>> classKeyed =
                ret.size() != 0 ? Collections.unmodifiableMap(ret) : Collections.emptyMap();
        // No string keys are supplied, so lookups depend only on the class keys above.
        Map<String, Provider<AndroidInjector.Factory<?>>> stringKeyed = Collections.emptyMap();
        return DispatchingAndroidInjector_Factory.newInstance(classKeyed, stringKeyed);
    }

    /**
     * Injects the application and drops the instance that injectDaggerApplication returns.
     */
    public void injectApplication(DaggerApplication instance) {

        injectDaggerApplication(instance);
    }

    private DaggerApplication injectDaggerApplication(DaggerApplication instance) {
        // Writes the application's injector field with the map as built at this moment. Later
        // activity dispatches through the application use this dispatcher instance.
        DaggerApplication_MembersInjector.injectAndroidInjector(instance, injectorMap());
        return instance;
    }

    /**
     * A builder for {@link AppComponent}.
     */

    public static final class Builder implements AppComponent.Builder {
        /**
         * Remains null until setApplication is called, and build() refuses to continue while it is
         * null.
         */
        public Application application;

        /**
         * Returns this builder so calls can be chained. A second call replaces the earlier value.
         */
        @Override
        public AppComponent.Builder setApplication(Application toAdd) {
            this.application = toAdd;
            return this;
        }

        @Override
        public AppComponent build() {
            // Throws IllegalStateException naming Application when no non-null application was
            // set, so build() never passes null to the constructor.
            Preconditions.checkBuilderRequirement(application, Application.class);
            return new AppComponentImpl(application);
        }
    }

    /**
     * Registered under LoginActivity.class. create casts its input, so any other type fails with
     * ClassCastException. The injector it returns keeps this activity for building the presenter.
     */
    public final class LoginActivityInjectorFactory
            implements
            AndroidInjector.Factory<Object> {

        public LoginActivityInjectorFactory() {
        }

        @Override
        public AndroidInjector<Object> create(Object input) {
            LoginActivity activity = (LoginActivity) input;
            return new LoginActivityInjector(activity);
        }
    }

    /**
     * Binds one LoginActivity to the injection of its presenter. The presenter receives the stored
     * activity rather than the inject target; the dispatcher passes the same object to both, so
     * they match in normal use.
     */
    public final class LoginActivityInjector
            implements
            AndroidInjector<Object> {

        public final LoginActivity activity;

        public LoginActivityInjector(LoginActivity loginActivityParam) {

            this.activity = loginActivityParam;
        }

        @Override
        public void inject(Object target) {

            injectLoginActivity((LoginActivity) target);
        }

        /**
         * First gives the activity the component-level dispatcher, which holds only activity
         * entries. It then assigns a new LoginPresenterImpl built from the activity and a new
         * ApiManager that has its own new RequestHelper.
         */
        private LoginActivity injectLoginActivity(LoginActivity instance) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, injectorMap());
            LoginPresenterImpl presenter = new
                    LoginPresenterImpl(
                    activity,
                    new ApiManager(
                            application,
                            new RequestHelper()));
            // Throws NullPointerException with this message if the presenter is null. Because the
            // value comes straight from a constructor call, it is non-null here.
            Preconditions.checkNotNull(presenter, "Cannot return null from a non-@Nullable @Provides method");
            instance.presenter = presenter;
            return instance;
        }
    }

    /**
     * Registered under MainActivity.class. Each create call builds a new MainActivityInjector, and
     * that injector's constructor sets up a new set of fragment providers.
     */
    public final class MainActivityInjectorFactory
            implements
            AndroidInjector.Factory<Object> {

        public MainActivityInjectorFactory() {
        }

        @Override
        public AndroidInjector<Object> create(Object input) {
            MainActivity activity = (MainActivity) input;
            return new MainActivityInjector(activity);
        }
    }

    /**
     * Injector for MainActivity that adds a fragment layer. It owns eight providers for fragment
     * types and its own injectorMap() that joins those with the component's activity providers.
     * Its nested fragment injectors resolve injectorMap() and createApiModule() to this class, so
     * fragments injected through it get the sixteen-entry dispatcher.
     */
    public final class MainActivityInjector
            implements
            AndroidInjector<Object> {

        public final MainActivity activity;

        public MainActivityInjector(MainActivity mainActivityParam) {

            this.activity = mainActivityParam;
            // Has to run in the constructor. The provider fields declared further down are null
            // until it does, and injectorMap() copies their values into each map.
            initialize(activity);
        }

        /**
         * Each lambda builds a new inner factory tied to this MainActivityInjector. Fragment
         * injectors created through it therefore use this injector's sixteen-entry injectorMap()
         * and createApiModule().
         */
        private void initialize(final MainActivity mainActivityParam) {

            this.feedSectionInjectorFactoryProvider =
                    () -> new FeedSectionInjectorFactory();

            this.detailSectionInjectorFactoryProvider =
                    () -> new DetailSectionInjectorFactory();

            this.navigationSectionInjectorFactoryProvider =
                    () -> new NavigationSectionInjectorFactory();

            this.settingsSectionInjectorFactoryProvider =
                    () -> new SettingsSectionInjectorFactory();

            this.searchSectionInjectorFactoryProvider =
                    () -> new SearchSectionInjectorFactory();

            this.historySectionInjectorFactoryProvider =
                    () -> new HistorySectionInjectorFactory();

            this.profileSectionInjectorFactoryProvider =
                    () -> new ProfileSectionInjectorFactory();

            this.chatSectionInjectorFactoryProvider =
                    () -> new ChatSectionInjectorFactory();
        }

        @Override
        public void inject(Object target) {

            injectMainActivity((MainActivity) target);
        }

        /**
         * Holds sixteen entries: the eight activity providers read from the enclosing component
         * via AppComponentImpl.this, then one provider for each fragment class. Because this
         * method has the same name as the component's method, calls to injectorMap() from this
         * class and its nested classes land here, not on the eight-entry version.
         */
        public final DispatchingAndroidInjector<Object> injectorMap() {

            HashMap<Class<?>,
                    Provider<AndroidInjector.Factory<?>>> ret = DaggerCollections.newLinkedHashMapWithExpectedSize(16);

            ret.put(LoginActivity.class, AppComponentImpl.this.loginActivityInjectorFactoryProvider);

            ret.put(MainActivity.class, AppComponentImpl.this.mainActivityInjectorFactoryProvider);

            ret.put(ForgotActivity.class, AppComponentImpl.this.forgotActivityInjectorFactoryProvider);

            ret.put(LoginActivityTab.class, AppComponentImpl.this.loginActivityTabInjectorFactoryProvider);

            ret.put(MainActivityTab.class, AppComponentImpl.this.mainActivityTabInjectorFactoryProvider);

            ret.put(ForgotActivityTab.class, AppComponentImpl.this.forgotActivityTabInjectorFactoryProvider);

            ret.put(AuthActivity.class, AppComponentImpl.this.authActivityInjectorFactoryProvider);

            ret.put(AuthActivityTab.class, AppComponentImpl.this.authActivityTabInjectorFactoryProvider);

            // From here on, each fragment class maps to a provider whose factory builds an
            // injector that sets that fragment's presenter. For example, a WatchlistFragment
            // dispatched through this map receives a new WatchlistPresenter.
            ret.put(WatchlistFragment.class, feedSectionInjectorFactoryProvider);

            ret.put(QuoteListFragment.class,
                    detailSectionInjectorFactoryProvider);

            ret.put(SearchFragment.class, navigationSectionInjectorFactoryProvider);

            ret.put(OrderFragment.class, settingsSectionInjectorFactoryProvider);

            ret.put(AccountFragment.class, searchSectionInjectorFactoryProvider);

            // The dialog-package OrderFragment is written in full to keep it apart from the chart
            // OrderFragment imported above. The two are separate keys with different injectors.
            ret.put(app.market.dialog.OrderFragment.class, historySectionInjectorFactoryProvider);

            ret.put(EditOrderFragment.class, profileSectionInjectorFactoryProvider);

            ret.put(NotificationFragment.class,
                    chatSectionInjectorFactoryProvider);

            // The sixteen puts always leave the map non-empty, so the read-only wrapper is used.
            // String keys stay empty, as at component level.
            Map<Class<?>, Provider<AndroidInjector.Factory<?>>> classKeyed =
                    ret.size() != 0 ? Collections.unmodifiableMap(ret) : Collections.emptyMap();
            Map<String, Provider<AndroidInjector.Factory<?>>> stringKeyed = Collections.emptyMap();
            return DispatchingAndroidInjector_Factory.newInstance(classKeyed, stringKeyed);
        }

        /**
         * Sets the activity's sixteen-entry dispatcher, builds its TradeSessionRepository, then
         * creates the fragments the activity holds. Each fragment gets a dispatcher from its own
         * injectorMap() call and its own presenter. Every createApiModule() call yields a separate
         * ApiManager, so no two presenters built here share one.
         */
        private MainActivity injectMainActivity(MainActivity instance) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, injectorMap());
            // The repository is built from the activity stored at construction, which is the same
            // object as the inject target when dispatched.
            TradeSessionRepository repository =
                    new TradeSessionRepository(
                            activity,
                            createApiModule());
            Preconditions.checkNotNull(repository, "Cannot return null from a non-@Nullable @Provides method");
            instance.mainView = repository;
            // These fragments are built and injected here instead of by the framework. Each gets
            // the same presenter type that its section injector would give it. If a fragment later
            // injects itself through the activity's dispatcher, that injector assigns a new
            // presenter of the same type.
            SearchFragment searchFragment = new SearchFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(searchFragment, injectorMap());
            searchFragment.presenter = new app.rocket.com.ui.search.WatchlistPresenter(createApiModule());
            instance.searchFragment = searchFragment;
            OrderFragment orderFragment = new OrderFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(orderFragment, injectorMap());
            orderFragment.presenter = new TradePresenter(createApiModule());
            instance.orderFragment = orderFragment;
            EditOrderFragment editOrderFragment = new EditOrderFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(editOrderFragment, injectorMap());
            editOrderFragment.presenter = new OrderService(createApiModule());
            instance.editOrderFragment = editOrderFragment;
            WatchlistFragment watchlistFragment = new WatchlistFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(watchlistFragment, injectorMap());
            watchlistFragment.presenter = new WatchlistPresenter(createApiModule());
            instance.watchlistFragment = watchlistFragment;
            // Two separate holdings fragments come from two calls to createHistorySection. Each
            // has its own dispatcher, HoldingsPresenter and ApiManager.
            instance.holdingsFragment = createHistorySection();
            instance.secondHoldingsFragment = createHistorySection();
            AccountFragment accountFragment = new AccountFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(accountFragment, injectorMap());
            accountFragment.presenter = new ProfilePresenter(createApiModule());
            instance.accountFragment = accountFragment;
            // AppsFragment is only constructed here. It gets no dispatcher and no presenter, and
            // it has no key in the map, so it cannot be dispatched through it.
            instance.appsFragment = new AppsFragment();
            NotificationFragment notificationFragment = new NotificationFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(notificationFragment, injectorMap());
            notificationFragment.presenter = new NotificationPresenterImpl(createApiModule());
            instance.notificationFragment = notificationFragment;
            return instance;
        }

        /**
         * Fragment-level providers, filled by initialize(). injectorMap() uses each one as the
         * value for exactly one fragment class.
         */
        public Provider<AndroidInjector.Factory<?>>
                feedSectionInjectorFactoryProvider;

        public Provider<AndroidInjector.Factory<?>>
                detailSectionInjectorFactoryProvider;

        public Provider<AndroidInjector.Factory<?>>
                navigationSectionInjectorFactoryProvider;

        public Provider<AndroidInjector.Factory<?>>
                settingsSectionInjectorFactoryProvider;

        public Provider<AndroidInjector.Factory<?>>
                searchSectionInjectorFactoryProvider;

        public Provider<AndroidInjector.Factory<?>>
                historySectionInjectorFactoryProvider;

        public Provider<AndroidInjector.Factory<?>>
                profileSectionInjectorFactoryProvider;

        public Provider<AndroidInjector.Factory<?>>
                chatSectionInjectorFactoryProvider;

        /**
         * Builds a dialog-package OrderFragment with a new dispatcher and a HoldingsPresenter over
         * a new ApiManager. These are the same steps the history-section injector applies to a
         * fragment it is handed.
         */
        public final app.market.dialog.OrderFragment createHistorySection() {
            app.market.dialog.OrderFragment fragment = new
                    app.market.dialog.OrderFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(fragment, injectorMap());
            fragment.presenter = new HoldingsPresenter(createApiModule());
            return fragment;
        }

        /**
         * Returns a new ApiManager on every call, each with its own RequestHelper, bound to the
         * component's application through the enclosing instance.
         */
        public final ApiManager createApiModule() {
            return new ApiManager(
                    application,
                    new RequestHelper());
        }

        /**
         * Factory behind the WatchlistFragment key. create casts its input, so another type fails
         * with ClassCastException.
         */
        public final class FeedSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public FeedSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                WatchlistFragment fragment = (WatchlistFragment) input;
                return new FeedSectionInjector(fragment);
            }
        }

        public final class FeedSectionInjector
                implements
                AndroidInjector<Object> {

            public FeedSectionInjector(WatchlistFragment watchListFragment) {
            }

            @Override
            public void inject(Object target) {

                injectWatchlistFragment((WatchlistFragment) target);
            }

            /**
             * Gives the fragment this MainActivity injector's sixteen-entry dispatcher, then sets
             * a new WatchlistPresenter with its own ApiManager.
             */
            private WatchlistFragment injectWatchlistFragment(WatchlistFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        WatchlistPresenter(
                        createApiModule());
                return instance;
            }
        }

        /**
         * Factory behind the QuoteListFragment key. It builds a new DetailSectionInjector for each
         * dispatch.
         */
        public final class DetailSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public DetailSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                QuoteListFragment fragment = (QuoteListFragment) input;
                return new DetailSectionInjector(fragment);
            }
        }

        public final class DetailSectionInjector
                implements
                AndroidInjector<Object> {

            public DetailSectionInjector(QuoteListFragment watchListDetailFragment) {
            }

            @Override
            public void inject(Object target) {

                injectQuoteListFragment((QuoteListFragment) target);
            }

            /**
             * The QuoteListFragment gets a WatchlistManager as its presenter, created over a new
             * ApiManager, after receiving the sixteen-entry dispatcher.
             */
            private QuoteListFragment injectQuoteListFragment(QuoteListFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        WatchlistManager(
                        createApiModule());
                return instance;
            }
        }

        /**
         * Factory behind the SearchFragment key. It casts its input and wraps it in a new
         * NavigationSectionInjector.
         */
        public final class NavigationSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public NavigationSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                SearchFragment fragment = (SearchFragment) input;
                return new NavigationSectionInjector(fragment);
            }
        }

        public final class NavigationSectionInjector
                implements
                AndroidInjector<Object> {

            public NavigationSectionInjector(SearchFragment searchFragment) {
            }

            @Override
            public void inject(Object target) {

                injectSearchFragment((SearchFragment) target);
            }

            /**
             * SearchFragment's presenter is the search-package WatchlistPresenter. It is named in
             * full because the market watchlist WatchlistPresenter is imported under the same
             * simple name.
             */
            private SearchFragment injectSearchFragment(SearchFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        app.rocket.com.ui.search.WatchlistPresenter(
                        createApiModule());
                return instance;
            }
        }

        /**
         * Factory behind the chart-package OrderFragment key, the type imported at the top.
         */
        public final class SettingsSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public SettingsSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                OrderFragment fragment = (OrderFragment) input;
                return new SettingsSectionInjector(fragment);
            }
        }

        public final class SettingsSectionInjector
                implements
                AndroidInjector<Object> {

            public SettingsSectionInjector(OrderFragment tradeFragment) {
            }

            @Override
            public void inject(Object target) {

                injectOrderFragment((OrderFragment) target);
            }

            /**
             * Sets a new TradePresenter on the chart OrderFragment, matching what
             * injectMainActivity gives its own orderFragment.
             */
            private OrderFragment injectOrderFragment(OrderFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        TradePresenter(
                        createApiModule());
                return instance;
            }
        }

        /**
         * Factory behind the AccountFragment key. It builds a new SearchSectionInjector per
         * dispatch.
         */
        public final class SearchSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public SearchSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                AccountFragment fragment = (AccountFragment) input;
                return new SearchSectionInjector(fragment);
            }
        }

        public final class SearchSectionInjector
                implements
                AndroidInjector<Object> {

            public SearchSectionInjector(AccountFragment accountFragment) {
            }

            @Override
            public void inject(Object target) {

                injectAccountFragment((AccountFragment) target);
            }

            /**
             * Sets a new ProfilePresenter over a new ApiManager after giving the AccountFragment
             * the sixteen-entry dispatcher.
             */
            private AccountFragment injectAccountFragment(AccountFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        ProfilePresenter(
                        createApiModule());
                return instance;
            }
        }

        /**
         * Factory behind the dialog-package OrderFragment key. The cast uses the fully qualified
         * type, so a chart OrderFragment fails it.
         */
        public final class HistorySectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public HistorySectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                app.market.dialog.OrderFragment fragment = (app.market.dialog.OrderFragment) input;
                return new HistorySectionInjector(fragment);
            }
        }

        public final class HistorySectionInjector
                implements
                AndroidInjector<Object> {

            public HistorySectionInjector(app.market.dialog.OrderFragment holdingsFragment) {
            }

            @Override
            public void inject(Object target) {

                injectHoldingsFragment((app.market.dialog.OrderFragment) target);
            }

            /**
             * Applies the same wiring as createHistorySection to an existing dialog OrderFragment:
             * dispatcher first, then a new HoldingsPresenter.
             */
            private app.market.dialog.OrderFragment injectHoldingsFragment(app.market.dialog.OrderFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        HoldingsPresenter(
                        createApiModule());
                return instance;
            }
        }

        /**
         * Factory behind the EditOrderFragment key.
         */
        public final class ProfileSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public ProfileSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                EditOrderFragment fragment = (EditOrderFragment) input;
                return new ProfileSectionInjector(fragment);
            }
        }

        public final class ProfileSectionInjector
                implements
                AndroidInjector<Object> {

            public ProfileSectionInjector(EditOrderFragment editOrderFragment) {
            }

            @Override
            public void inject(Object target) {

                injectEditOrderFragment((EditOrderFragment) target);
            }

            /**
             * Sets a new OrderService as the EditOrderFragment's presenter, built over a new
             * ApiManager.
             */
            private EditOrderFragment injectEditOrderFragment(EditOrderFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        OrderService(
                        createApiModule());
                return instance;
            }
        }

        /**
         * Factory behind the NotificationFragment key, the last of the eight fragment entries.
         */
        public final class ChatSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public ChatSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                NotificationFragment fragment = (NotificationFragment) input;
                return new ChatSectionInjector(fragment);
            }
        }

        public final class ChatSectionInjector
                implements
                AndroidInjector<Object> {

            public ChatSectionInjector(NotificationFragment notificationFragment) {
            }

            @Override
            public void inject(Object target) {

                injectNotificationFragment((NotificationFragment) target);
            }

            /**
             * Sets a new NotificationPresenterImpl on the NotificationFragment after giving it the
             * sixteen-entry dispatcher.
             */
            private NotificationFragment injectNotificationFragment(NotificationFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        NotificationPresenterImpl(
                        createApiModule());
                return instance;
            }
        }
    }

    /**
     * Registered under MainActivityTab.class. Each create call produces a new
     * MainActivityTabInjector with its own set of fragment providers.
     */
    public final class MainActivityTabInjectorFactory
            implements
            AndroidInjector.Factory<Object> {

        public MainActivityTabInjectorFactory() {
        }

        @Override
        public AndroidInjector<Object> create(Object input) {
            MainActivityTab tab = (MainActivityTab) input;
            return new MainActivityTabInjector(tab);
        }
    }

    /**
     * Uses the same wiring as MainActivityInjector, applied to MainActivityTab. Its providers,
     * factories and helpers are separate copies, so nested injectors here resolve injectorMap()
     * and createApiModule() to this class, not to MainActivityInjector.
     */
    public final class MainActivityTabInjector
            implements
            AndroidInjector<Object> {

        public final MainActivityTab tab;

        public MainActivityTabInjector(MainActivityTab mainTabActivityParam) {

            this.tab = mainTabActivityParam;
            // Has to run here so the provider fields are set before inject() calls injectorMap(),
            // which copies their values.
            initialize(tab);
        }

        /**
         * Each lambda builds a new mainTab factory tied to this injector. The factory classes
         * mirror those in MainActivityInjector one for one.
         */
        private void initialize(final MainActivityTab mainTabActivityParam) {

            this.feedSectionInjectorFactoryProvider =
                    () -> new mainTabFeedSectionInjectorFactory();

            this.detailSectionInjectorFactoryProvider =
                    () -> new mainTabDetailSectionInjectorFactory();

            this.navigationSectionInjectorFactoryProvider =
                    () -> new mainTabNavigationSectionInjectorFactory();

            this.settingsSectionInjectorFactoryProvider =
                    () -> new mainTabSettingsSectionInjectorFactory();

            this.searchSectionInjectorFactoryProvider =
                    () -> new mainTabSearchSectionInjectorFactory();

            this.historySectionInjectorFactoryProvider =
                    () -> new mainTabHistorySectionInjectorFactory();

            this.profileSectionInjectorFactoryProvider =
                    () -> new mainTabProfileSectionInjectorFactory();

            this.chatSectionInjectorFactoryProvider =
                    () -> new mainTabChatSectionInjectorFactory();
        }

        @Override
        public void inject(Object target) {

            injectMainActivityTab((MainActivityTab) target);
        }

        /**
         * Uses the same sixteen keys as the MainActivity version, but the fragment values are this
         * injector's providers, whose factories build the mainTab injectors below.
         */
        public final DispatchingAndroidInjector<Object> injectorMap() {

            HashMap<Class<?>,
                    Provider<AndroidInjector.Factory<?>>> ret = DaggerCollections.newLinkedHashMapWithExpectedSize(16);

            ret.put(LoginActivity.class, AppComponentImpl.this.loginActivityInjectorFactoryProvider);

            ret.put(MainActivity.class, AppComponentImpl.this.mainActivityInjectorFactoryProvider);

            ret.put(ForgotActivity.class, AppComponentImpl.this.forgotActivityInjectorFactoryProvider);

            ret.put(LoginActivityTab.class, AppComponentImpl.this.loginActivityTabInjectorFactoryProvider);

            ret.put(MainActivityTab.class, AppComponentImpl.this.mainActivityTabInjectorFactoryProvider);

            ret.put(ForgotActivityTab.class, AppComponentImpl.this.forgotActivityTabInjectorFactoryProvider);

            ret.put(AuthActivity.class, AppComponentImpl.this.authActivityInjectorFactoryProvider);

            ret.put(AuthActivityTab.class, AppComponentImpl.this.authActivityTabInjectorFactoryProvider);

            ret.put(WatchlistFragment.class, feedSectionInjectorFactoryProvider);

            ret.put(QuoteListFragment.class,
                    detailSectionInjectorFactoryProvider);

            ret.put(SearchFragment.class, navigationSectionInjectorFactoryProvider);

            ret.put(OrderFragment.class, settingsSectionInjectorFactoryProvider);

            ret.put(AccountFragment.class, searchSectionInjectorFactoryProvider);

            ret.put(app.market.dialog.OrderFragment.class, historySectionInjectorFactoryProvider);

            ret.put(EditOrderFragment.class, profileSectionInjectorFactoryProvider);

            ret.put(NotificationFragment.class,
                    chatSectionInjectorFactoryProvider);

            Map<Class<?>, Provider<AndroidInjector.Factory<?>>> classKeyed =
                    ret.size() != 0 ? Collections.unmodifiableMap(ret) : Collections.emptyMap();
            Map<String, Provider<AndroidInjector.Factory<?>>> stringKeyed = Collections.emptyMap();
            return DispatchingAndroidInjector_Factory.newInstance(classKeyed, stringKeyed);
        }

        /**
         * Mirrors injectMainActivity. The repository receives the stored tab, and every fragment
         * and presenter is built anew with its own ApiManager.
         */
        private MainActivityTab injectMainActivityTab(MainActivityTab instance) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, injectorMap());
            TradeSessionRepository repository =
                    new TradeSessionRepository(
                            tab,
                            createApiModule());
            Preconditions.checkNotNull(repository, "Cannot return null from a non-@Nullable @Provides method");
            instance.mainView = repository;
            SearchFragment searchFragment = new SearchFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(searchFragment, injectorMap());
            searchFragment.presenter = new app.rocket.com.ui.search.WatchlistPresenter(createApiModule());
            instance.searchFragment = searchFragment;
            OrderFragment orderFragment = new OrderFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(orderFragment, injectorMap());
            orderFragment.presenter = new TradePresenter(createApiModule());
            instance.orderFragment = orderFragment;
            EditOrderFragment editOrderFragment = new EditOrderFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(editOrderFragment, injectorMap());
            editOrderFragment.presenter = new OrderService(createApiModule());
            instance.editOrderFragment = editOrderFragment;
            WatchlistFragment watchlistFragment = new WatchlistFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(watchlistFragment, injectorMap());
            watchlistFragment.presenter = new WatchlistPresenter(createApiModule());
            instance.watchlistFragment = watchlistFragment;
            // Again two distinct holdings fragments, each built by its own createHistorySection
            // call.
            instance.holdingsFragment = createHistorySection();
            instance.secondHoldingsFragment = createHistorySection();
            AccountFragment accountFragment = new AccountFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(accountFragment, injectorMap());
            accountFragment.presenter = new ProfilePresenter(createApiModule());
            instance.accountFragment = accountFragment;
            // AppsFragment is only constructed, with no dispatcher or presenter.
            instance.appsFragment = new AppsFragment();
            NotificationFragment notificationFragment = new NotificationFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(notificationFragment, injectorMap());
            notificationFragment.presenter = new NotificationPresenterImpl(createApiModule());
            instance.notificationFragment = notificationFragment;
            return instance;
        }

        /**
         * Declared after its use in initialize(). Java allows this, and the constructor's call to
         * initialize() sets it before any map is built. The other provider fields below follow the
         * same rule.
         */
        public Provider<AndroidInjector.Factory<?>>
                feedSectionInjectorFactoryProvider;

        /**
         * Factory behind WatchlistFragment within the tab's map.
         */
        public final class mainTabFeedSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public mainTabFeedSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                WatchlistFragment fragment = (WatchlistFragment) input;
                return new mainTabFeedSectionInjector(fragment);
            }
        }

        public final class mainTabFeedSectionInjector
                implements
                AndroidInjector<Object> {

            public mainTabFeedSectionInjector(WatchlistFragment watchListFragment) {
            }

            @Override
            public void inject(Object target) {

                injectWatchlistFragment((WatchlistFragment) target);
            }

            /**
             * Sets the tab-level sixteen-entry dispatcher, then a new WatchlistPresenter.
             */
            private WatchlistFragment injectWatchlistFragment(WatchlistFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        WatchlistPresenter(
                        createApiModule());
                return instance;
            }
        }

        public Provider<AndroidInjector.Factory<?>>
                detailSectionInjectorFactoryProvider;

        /**
         * Factory behind QuoteListFragment within the tab's map.
         */
        public final class mainTabDetailSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public mainTabDetailSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                QuoteListFragment fragment = (QuoteListFragment) input;
                return new mainTabDetailSectionInjector(fragment);
            }
        }

        public final class mainTabDetailSectionInjector
                implements
                AndroidInjector<Object> {

            public mainTabDetailSectionInjector(QuoteListFragment watchListDetailFragment) {
            }

            @Override
            public void inject(Object target) {

                injectQuoteListFragment((QuoteListFragment) target);
            }

            /**
             * QuoteListFragment receives a WatchlistManager here too, as in the MainActivity
             * branch.
             */
            private QuoteListFragment injectQuoteListFragment(QuoteListFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        WatchlistManager(
                        createApiModule());
                return instance;
            }
        }

        public Provider<AndroidInjector.Factory<?>>
                navigationSectionInjectorFactoryProvider;

        /**
         * Factory behind SearchFragment within the tab's map.
         */
        public final class mainTabNavigationSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public mainTabNavigationSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                SearchFragment fragment = (SearchFragment) input;
                return new mainTabNavigationSectionInjector(fragment);
            }
        }

        public final class mainTabNavigationSectionInjector
                implements
                AndroidInjector<Object> {

            public mainTabNavigationSectionInjector(SearchFragment searchFragment) {
            }

            @Override
            public void inject(Object target) {

                injectSearchFragment((SearchFragment) target);
            }

            /**
             * Uses the search-package WatchlistPresenter, named in full for the same reason as in
             * the MainActivity branch.
             */
            private SearchFragment injectSearchFragment(SearchFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        app.rocket.com.ui.search.WatchlistPresenter(
                        createApiModule());
                return instance;
            }
        }

        public Provider<AndroidInjector.Factory<?>>
                settingsSectionInjectorFactoryProvider;

        /**
         * Factory behind the chart OrderFragment within the tab's map.
         */
        public final class mainTabSettingsSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public mainTabSettingsSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                OrderFragment fragment = (OrderFragment) input;
                return new mainTabSettingsSectionInjector(fragment);
            }
        }

        public final class mainTabSettingsSectionInjector
                implements
                AndroidInjector<Object> {

            public mainTabSettingsSectionInjector(OrderFragment tradeFragment) {
            }

            @Override
            public void inject(Object target) {

                injectOrderFragment((OrderFragment) target);
            }

            /**
             * Sets a new TradePresenter after the tab-level dispatcher.
             */
            private OrderFragment injectOrderFragment(OrderFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        TradePresenter(
                        createApiModule());
                return instance;
            }
        }

        public Provider<AndroidInjector.Factory<?>>
                searchSectionInjectorFactoryProvider;

        /**
         * Factory behind AccountFragment within the tab's map.
         */
        public final class mainTabSearchSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public mainTabSearchSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                AccountFragment fragment = (AccountFragment) input;
                return new mainTabSearchSectionInjector(fragment);
            }
        }

        public final class mainTabSearchSectionInjector
                implements
                AndroidInjector<Object> {

            public mainTabSearchSectionInjector(AccountFragment accountFragment) {
            }

            @Override
            public void inject(Object target) {

                injectAccountFragment((AccountFragment) target);
            }

            /**
             * Sets a new ProfilePresenter over a new ApiManager.
             */
            private AccountFragment injectAccountFragment(AccountFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        ProfilePresenter(
                        createApiModule());
                return instance;
            }
        }

        public Provider<AndroidInjector.Factory<?>>
                historySectionInjectorFactoryProvider;

        /**
         * Factory behind the dialog-package OrderFragment within the tab's map.
         */
        public final class mainTabHistorySectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public mainTabHistorySectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                app.market.dialog.OrderFragment fragment = (app.market.dialog.OrderFragment) input;
                return new mainTabHistorySectionInjector(fragment);
            }
        }

        public final class mainTabHistorySectionInjector
                implements
                AndroidInjector<Object> {

            public mainTabHistorySectionInjector(app.market.dialog.OrderFragment holdingsFragment) {
            }

            @Override
            public void inject(Object target) {

                injectHoldingsFragment((app.market.dialog.OrderFragment) target);
            }

            /**
             * Mirrors the tab's createHistorySection: dispatcher, then a new HoldingsPresenter.
             */
            private app.market.dialog.OrderFragment injectHoldingsFragment(app.market.dialog.OrderFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        HoldingsPresenter(
                        createApiModule());
                return instance;
            }
        }

        public Provider<AndroidInjector.Factory<?>>
                profileSectionInjectorFactoryProvider;

        /**
         * Factory behind EditOrderFragment within the tab's map.
         */
        public final class mainTabProfileSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public mainTabProfileSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                EditOrderFragment fragment = (EditOrderFragment) input;
                return new mainTabProfileSectionInjector(fragment);
            }
        }

        public final class mainTabProfileSectionInjector
                implements
                AndroidInjector<Object> {

            public mainTabProfileSectionInjector(EditOrderFragment editOrderFragment) {
            }

            @Override
            public void inject(Object target) {

                injectEditOrderFragment((EditOrderFragment) target);
            }

            /**
             * Sets a new OrderService as the presenter.
             */
            private EditOrderFragment injectEditOrderFragment(EditOrderFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        OrderService(
                        createApiModule());
                return instance;
            }
        }

        public Provider<AndroidInjector.Factory<?>>
                chatSectionInjectorFactoryProvider;

        /**
         * Factory behind NotificationFragment within the tab's map.
         */
        public final class mainTabChatSectionInjectorFactory
                implements
                AndroidInjector.Factory<Object> {

            public mainTabChatSectionInjectorFactory() {
            }

            @Override
            public AndroidInjector<Object> create(Object input) {
                NotificationFragment fragment = (NotificationFragment) input;
                return new mainTabChatSectionInjector(fragment);
            }
        }

        public final class mainTabChatSectionInjector
                implements
                AndroidInjector<Object> {

            public mainTabChatSectionInjector(NotificationFragment notificationFragment) {
            }

            @Override
            public void inject(Object target) {

                injectNotificationFragment((NotificationFragment) target);
            }

            /**
             * Sets a new NotificationPresenterImpl after the tab-level dispatcher.
             */
            private NotificationFragment injectNotificationFragment(NotificationFragment instance) {
                DaggerFragment_MembersInjector.injectAndroidInjector(instance, injectorMap());
                instance.presenter = new
                        NotificationPresenterImpl(
                        createApiModule());
                return instance;
            }
        }

        /**
         * Tab-level copy of createHistorySection. Its injectorMap() call resolves to the tab
         * injector's sixteen-entry map.
         */
        public final app.market.dialog.OrderFragment createHistorySection() {
            app.market.dialog.OrderFragment fragment = new
                    app.market.dialog.OrderFragment();
            DaggerFragment_MembersInjector.injectAndroidInjector(fragment, injectorMap());
            fragment.presenter = new HoldingsPresenter(createApiModule());
            return fragment;
        }

        /**
         * Returns a new ApiManager with a new RequestHelper on each call, bound to the component's
         * application.
         */
        public final ApiManager createApiModule() {
            return new ApiManager(
                    application,
                    new RequestHelper());
        }
    }

    /**
     * Registered under LoginActivityTab.class. It casts its input and keeps the tab in the
     * injector it returns.
     */
    public final class LoginActivityTabInjectorFactory
            implements
            AndroidInjector.Factory<Object> {

        public LoginActivityTabInjectorFactory() {
        }

        @Override
        public AndroidInjector<Object> create(Object input) {
            LoginActivityTab tab = (LoginActivityTab) input;
            return new LoginActivityTabInjector(tab);
        }
    }

    public final class LoginActivityTabInjector
            implements
            AndroidInjector<Object> {

        public final LoginActivityTab tab;

        public LoginActivityTabInjector(LoginActivityTab loginTabActivityParam) {

            this.tab = loginTabActivityParam;
        }

        @Override
        public void inject(Object target) {

            injectLoginActivityTab((LoginActivityTab) target);
        }

        /**
         * Same steps as injectLoginActivity, with the stored tab passed to LoginPresenterImpl. The
         * dispatcher it sets is the component-level one with activity entries only.
         */
        private LoginActivityTab injectLoginActivityTab(LoginActivityTab instance) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, injectorMap());
            LoginPresenterImpl presenter = new
                    LoginPresenterImpl(
                    tab,
                    new ApiManager(
                            application,
                            new RequestHelper()));
            // Fails with NullPointerException only if the presenter were null, which a constructor
            // result is not.
            Preconditions.checkNotNull(presenter, "Cannot return null from a non-@Nullable @Provides method");
            instance.presenter = presenter;
            return instance;
        }
    }

    /**
     * Registered under ForgotActivity.class.
     */
    public final class ForgotActivityInjectorFactory
            implements
            AndroidInjector.Factory<Object> {

        public ForgotActivityInjectorFactory() {
        }

        @Override
        public AndroidInjector<Object> create(Object input) {
            ForgotActivity activity = (ForgotActivity) input;
            return new ForgotActivityInjector(activity);
        }
    }

    public final class ForgotActivityInjector
            implements
            AndroidInjector<Object> {

        public final ForgotActivity activity;

        public ForgotActivityInjector(ForgotActivity forgotActivityParam) {

            this.activity = forgotActivityParam;
        }

        @Override
        public void inject(Object target) {

            injectForgotActivity((ForgotActivity) target);
        }

        /**
         * Sets the component-level dispatcher on the ForgotActivity, then assigns a presenter
         * built from the stored activity and a new ApiManager.
         */
        private ForgotActivity injectForgotActivity(ForgotActivity instance) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, injectorMap());
            // Uses the LoginPresenterImpl from app.login.presenter. It is a different class from
            // the presenter2 one given to LoginActivity and is named in full because that simple
            // name is already imported.
            app.login.presenter.LoginPresenterImpl presenter = new
                    app.login.presenter.LoginPresenterImpl(
                    activity,
                    new ApiManager(
                            application,
                            new RequestHelper()));
            Preconditions.checkNotNull(presenter, "Cannot return null from a non-@Nullable @Provides method");
            instance.presenter = presenter;
            return instance;
        }
    }

    /**
     * Registered under ForgotActivityTab.class.
     */
    public final class ForgotActivityTabInjectorFactory
            implements
            AndroidInjector.Factory<Object> {

        public ForgotActivityTabInjectorFactory() {
        }

        @Override
        public AndroidInjector<Object> create(Object input) {
            ForgotActivityTab tab = (ForgotActivityTab) input;
            return new ForgotActivityTabInjector(tab);
        }
    }

    public final class ForgotActivityTabInjector
            implements
            AndroidInjector<Object> {

        public final ForgotActivityTab tab;

        public ForgotActivityTabInjector(ForgotActivityTab forgotTabActivityParam) {

            this.tab = forgotTabActivityParam;
        }

        @Override
        public void inject(Object target) {

            injectForgotActivityTab((ForgotActivityTab) target);
        }

        /**
         * Same as the ForgotActivity injection, with the stored tab passed to the
         * app.login.presenter LoginPresenterImpl.
         */
        private ForgotActivityTab injectForgotActivityTab(ForgotActivityTab instance) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, injectorMap());
            app.login.presenter.LoginPresenterImpl presenter = new
                    app.login.presenter.LoginPresenterImpl(
                    tab,
                    new ApiManager(
                            application,
                            new RequestHelper()));
            Preconditions.checkNotNull(presenter, "Cannot return null from a non-@Nullable @Provides method");
            instance.presenter = presenter;
            return instance;
        }
    }

    /**
     * Registered under AuthActivity.class. It casts its input and keeps the activity in the new
     * injector.
     */
    public final class AuthActivityInjectorFactory
            implements
            AndroidInjector.Factory<Object> {

        public AuthActivityInjectorFactory() {
        }

        @Override
        public AndroidInjector<Object> create(Object input) {
            AuthActivity activity = (AuthActivity) input;
            return new AuthActivityInjector(activity);
        }
    }

    public final class AuthActivityInjector
            implements
            AndroidInjector<Object> {

        public final AuthActivity activity;

        public AuthActivityInjector(AuthActivity authActivityParam) {

            this.activity = authActivityParam;
        }

        @Override
        public void inject(Object target) {

            injectAuthActivity((AuthActivity) target);
        }

        /**
         * Assigns an AuthSettingsStore rather than a presenter, built from the stored AuthActivity
         * and a new ApiManager, after setting the component-level dispatcher.
         */
        private AuthActivity injectAuthActivity(AuthActivity instance) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, injectorMap());
            AuthSettingsStore authSettings = new
                    AuthSettingsStore(
                    activity,
                    new ApiManager(
                            application,
                            new RequestHelper()));
            Preconditions.checkNotNull(authSettings, "Cannot return null from a non-@Nullable @Provides method");
            instance.authSettings = authSettings;
            return instance;
        }
    }

    /**
     * Registered under AuthActivityTab.class, the eighth activity key.
     */
    public final class AuthActivityTabInjectorFactory
            implements
            AndroidInjector.Factory<Object> {

        public AuthActivityTabInjectorFactory() {
        }

        @Override
        public AndroidInjector<Object> create(Object input) {
            AuthActivityTab tab = (AuthActivityTab) input;
            return new AuthActivityTabInjector(tab);
        }
    }

    public final class AuthActivityTabInjector
            implements
            AndroidInjector<Object> {

        public final AuthActivityTab tab;

        public AuthActivityTabInjector(AuthActivityTab authTabActivityParam) {

            this.tab = authTabActivityParam;
        }

        @Override
        public void inject(Object target) {

            injectAuthActivityTab((AuthActivityTab) target);
        }

        /**
         * Same as the AuthActivity injection, but the AuthSettingsStore is built from the stored
         * tab.
         */
        private AuthActivityTab injectAuthActivityTab(AuthActivityTab instance) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, injectorMap());
            AuthSettingsStore authSettings = new
                    AuthSettingsStore(
                    tab,
                    new ApiManager(
                            application,
                            new RequestHelper()));
            Preconditions.checkNotNull(authSettings, "Cannot return null from a non-@Nullable @Provides method");
            instance.authSettings = authSettings;
            return instance;
        }
    }
}
