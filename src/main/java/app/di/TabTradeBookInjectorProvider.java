/*
 * Each get() call builds a new mainTabProfileSectionInjectorFactory on the stored
 * MainActivityTabInjector, an inner class of AppComponentImpl, and returns it typed only as
 * Object.
 */
package app.di;

import javax.inject.Provider;

public class TabTradeBookInjectorProvider implements Provider<Object> {
    public final AppComponentImpl.MainActivityTabInjector component;

    public TabTradeBookInjectorProvider(AppComponentImpl.MainActivityTabInjector component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new mainTabProfileSectionInjectorFactory();
    }
}
