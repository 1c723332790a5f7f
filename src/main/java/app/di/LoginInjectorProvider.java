/*
 * Each get() call builds a new LoginActivityInjectorFactory on the stored AppComponentImpl and
 * returns it typed only as Object.
 */
package app.di;

import javax.inject.Provider;

public class LoginInjectorProvider implements Provider<Object> {
    public final AppComponentImpl component;

    public LoginInjectorProvider(AppComponentImpl component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new LoginActivityInjectorFactory();
    }
}
