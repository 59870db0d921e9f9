package unnamed;

/** The display cutout a set of insets reports; the holders here report none. */
public final class CutoutInfo {
}
