package unnamed;

import java.util.Collections;
import java.util.Map;

/** A named field of an encoded object, with its properties (such as its proto tag). */
public final class FieldSpec {
  public final String name;
  public final Map<Class<?>, Object> properties;

  public FieldSpec(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  public static FieldSpec of(String name) {
    return new FieldSpec(name, Collections.emptyMap());
  }
}
