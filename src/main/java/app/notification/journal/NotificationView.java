/*
 * Callbacks the presenter drives: loading on and off, errors, and parsed notification lists.
 */
package app.notification.journal;

import app.model.Notification2;

import java.util.ArrayList;

public interface NotificationView {
    void showLoading();
    void hideLoading();

    void onError(String message);
    

    void showNotifications(ArrayList<Notification2> items);
}
