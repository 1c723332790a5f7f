package app.config;

/**
 * Process-wide switches. enabled turns on the per-request timing log; login sets it for the debug
 * user ids.
 */
public class AppFlags {
    public static boolean enabled = false;
}
