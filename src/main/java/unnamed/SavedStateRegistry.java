package unnamed;

/** The saved-state registry of one owner (a provider only holds it). */
public final class SavedStateRegistry {
}
