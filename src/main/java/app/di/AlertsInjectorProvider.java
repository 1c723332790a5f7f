/*
 * Each get() call builds a new AuthActivityTabInjectorFactory on the stored AppComponentImpl and
 * returns it typed only as Object.
 */
package app.di;

import javax.inject.Provider;

public class AlertsInjectorProvider implements Provider<Object> {
    public final AppComponentImpl component;

    public AlertsInjectorProvider(AppComponentImpl component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new AuthActivityTabInjectorFactory();
    }
}
