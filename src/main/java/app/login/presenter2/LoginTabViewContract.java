/*
 * Display contract for the tabbed login screen: loading, status, error, token, no-data and update
 * callbacks, plus message display and tab panel visibility and reset.
 */
package app.login.presenter2;

public interface LoginTabViewContract {

    void hideLoading();

    void resetTabs();

    void setMessage(String message);

    void setStatus(int status);

    void showError(String error);

    void showLoading();

    void showLoginToken(String token);

    void showMessage(String message);

    void showNoData();

    void showTabsEmpty();

    void showTabsPanel();

    void showUpdate(double ver, int updateRequired);

}
