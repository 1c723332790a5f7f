/*
 * Each get() call builds a new NavigationSectionInjectorFactory on the stored
 * MainActivityInjector, an inner class of AppComponentImpl, and returns it typed only as Object.
 */
package app.di;

import javax.inject.Provider;

public class FundsInjectorProvider implements Provider<Object> {
    public final AppComponentImpl.MainActivityInjector component;

    public FundsInjectorProvider(AppComponentImpl.MainActivityInjector component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new NavigationSectionInjectorFactory();
    }
}
