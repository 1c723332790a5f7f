/*
 * Each get() call builds a new mainTabNavigationSectionInjectorFactory on the stored
 * MainActivityTabInjector, an inner class of AppComponentImpl, and returns it typed only as
 * Object.
 */
package app.di;

import javax.inject.Provider;

public class TabFundsInjectorProvider implements Provider<Object> {
    public final AppComponentImpl.MainActivityTabInjector component;

    public TabFundsInjectorProvider(AppComponentImpl.MainActivityTabInjector component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new mainTabNavigationSectionInjectorFactory();
    }
}
