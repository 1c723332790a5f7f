package app.account.settings;

/**
 * The profile presenter's calls. Callers cast it to ProfilePresenter for the rest.
 */
public interface SupportListener {
    void loadBankDetails(String ucc, String usessionToken, boolean fetch);

    void loadUserLog(String ucc, String token, String uname);

    String getEncodedUserId();
}
