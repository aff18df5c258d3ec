package app.settings;

/**
 * Custom exception to represent a mismatch between .LATEST_SETTING_VERSION and
 * .AppSettings#SETTING_VERSION
 */
public class SettingsVersionException extends Exception {
}
