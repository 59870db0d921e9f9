package unnamed;

import android.content.Context;

/** Makes a library entry whose version is read from the container's Context. */
public final class ComponentFactory implements InstanceFactory {
  public final String name;
  public final int kind;
  public final VersionExtractor extractor;

  public ComponentFactory(String name, int kind, VersionExtractor extractor) {
    this.name = name;
    this.kind = kind;
    this.extractor = extractor;
  }

  @Override
  public Object create(ServiceLocator container) {
    return new LibraryEntry(name, extractor.extract((Context) container.getByClass(Context.class)));
  }
}
