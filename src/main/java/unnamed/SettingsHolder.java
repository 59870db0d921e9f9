/*
 * Mutable pair of app settings and their provider; both are null until assigned.
 */
package unnamed;

public final class SettingsHolder {
  public AppSettings settings;
  public SettingsProvider provider;

  public SettingsHolder() {}
}
