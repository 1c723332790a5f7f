/*
 * Contract for logging in, resuming a deferred login, choosing a server and checking logged-in
 * state.
 */
package app.login.presenter;

public interface LoginPresenter {

    boolean isLoggedIn();

    void login(String username);

    void resume();

    void setServer(String server, boolean useDefaultServer);

}
