package unnamed;

/** Supplies the current application settings. */
public interface SettingsProvider {
  AppSettings get();
}
