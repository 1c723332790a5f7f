/*
 * Marker type for injection; callers cast it to NotificationPresenterImpl.
 */
package app.notification.journal;

public interface NotificationPresenter {
}
