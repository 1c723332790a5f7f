/*
 * Each get() call builds a new AuthActivityInjectorFactory on the stored AppComponentImpl and
 * returns it typed only as Object.
 */
package app.di;

import javax.inject.Provider;

public class SettingsInjectorProvider implements Provider<Object> {
    public final AppComponentImpl component;

    public SettingsInjectorProvider(AppComponentImpl component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new AuthActivityInjectorFactory();
    }
}
