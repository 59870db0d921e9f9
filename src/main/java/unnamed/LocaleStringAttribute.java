package unnamed;

/** A LOCALE attribute: the characters it covers are in the language of localeTag. */
public final class LocaleStringAttribute extends StringAttribute {
  public final String localeTag;

  public LocaleStringAttribute(int start, int end, String localeTag) {
    super(start, end, LOCALE);
    this.localeTag = localeTag;
  }
}
