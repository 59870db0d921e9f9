package unnamed;

/** A type a component needs from the container. */
public final class ComponentDependency {
  public final QualifiedType type;

  private ComponentDependency(QualifiedType type) {
    this.type = type;
  }

  public static ComponentDependency required(Class<?> type) {
    return new ComponentDependency(QualifiedType.of(type));
  }
}
