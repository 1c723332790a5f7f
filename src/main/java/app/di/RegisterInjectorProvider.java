/*
 * Each get() call builds a new ForgotActivityInjectorFactory on the stored AppComponentImpl and
 * returns it typed only as Object.
 */
package app.di;

import javax.inject.Provider;

public class RegisterInjectorProvider implements Provider<Object> {
    public final AppComponentImpl component;

    public RegisterInjectorProvider(AppComponentImpl component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new ForgotActivityInjectorFactory();
    }
}
