/*
 * Display callbacks that LoginPresenterImpl drives; showUpdate receives entries 0 and 1 of the
 * version array.
 */
package app.login.presenter;

public interface LoginView {

    void hideLoading();

    void setStatus(int status);

    void showError(String message);

    void showLoading();

    void showLoginToken(String loginToken);

    void showNoData();

    void showUpdate(double latestVersion, int isUpdateAvailable);

}
