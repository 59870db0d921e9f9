package unnamed;

/** Supplies application settings (SettingsHolder's; nothing calls it). */
public interface SettingsProvider {
}
