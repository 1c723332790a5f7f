/*
 * Each get() call builds a new MainActivityTabInjectorFactory on the stored AppComponentImpl and
 * returns it typed only as Object, never reusing an instance.
 */
package app.di;

import javax.inject.Provider;

public class MainActivityTabInjectorProvider implements Provider<Object> {
    public final AppComponentImpl component;

    public MainActivityTabInjectorProvider(AppComponentImpl component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new MainActivityTabInjectorFactory();
    }
}
