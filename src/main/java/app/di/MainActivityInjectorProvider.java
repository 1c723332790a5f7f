/*
 * Each get() call builds a new MainActivityInjectorFactory on the stored AppComponentImpl and
 * returns it typed only as Object.
 */
package app.di;

import javax.inject.Provider;

public class MainActivityInjectorProvider implements Provider<Object> {
    public final AppComponentImpl component;

    public MainActivityInjectorProvider(AppComponentImpl component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new MainActivityInjectorFactory();
    }
}
