package app.account.settings;

/**
 * Marker type with no methods. Callers cast it to ProfilePresenter.
 */
public interface SupportListener {
}
