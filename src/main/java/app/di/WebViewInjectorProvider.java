/*
 * Each get() call builds a new ForgotActivityTabInjectorFactory on the stored AppComponentImpl and
 * returns it typed only as Object.
 */
package app.di;

import javax.inject.Provider;

public class WebViewInjectorProvider implements Provider<Object> {
    public final AppComponentImpl component;

    public WebViewInjectorProvider(AppComponentImpl component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new ForgotActivityTabInjectorFactory();
    }
}
