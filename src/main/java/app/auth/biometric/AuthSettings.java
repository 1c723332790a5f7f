/*
 * Contract for an access code, an attempt count, an enabled flag and clearing access.
 */
package app.auth.biometric;

public interface AuthSettings {
    void clearAccess();

    String getAccessCode();

    int getAttempts();

    boolean isEnabled();

    void saveAccessCode(String accessCode);

    void setAttempts(int attempts);
}
