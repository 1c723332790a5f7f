/*
 * Each get() call builds a new LoginActivityTabInjectorFactory on the stored AppComponentImpl and
 * returns it typed only as Object.
 */
package app.di;

import javax.inject.Provider;

public class SplashInjectorProvider implements Provider<Object> {
    public final AppComponentImpl component;

    public SplashInjectorProvider(AppComponentImpl component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new LoginActivityTabInjectorFactory();
    }
}
