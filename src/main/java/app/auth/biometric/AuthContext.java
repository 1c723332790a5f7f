/*
 * Marker interface with no members; AuthSettingsStore takes one in its constructor.
 */
package app.auth.biometric;

public interface AuthContext {
}
