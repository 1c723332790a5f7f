/*
 * Each get() call builds a new mainTabChatSectionInjectorFactory on the stored
 * MainActivityTabInjector, an inner class of AppComponentImpl, and returns it typed only as
 * Object.
 */
package app.di;

import javax.inject.Provider;

public class TabNotificationsInjectorProvider implements Provider<Object> {
    public final AppComponentImpl.MainActivityTabInjector component;

    public TabNotificationsInjectorProvider(AppComponentImpl.MainActivityTabInjector component) {
        this.component = component;
    }

    @Override
    public Object get() {
        return component.new mainTabChatSectionInjectorFactory();
    }
}
