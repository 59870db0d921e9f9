package unnamed;

/** Application settings (SettingsHolder's; nothing reads them). */
public final class AppSettings {
}
