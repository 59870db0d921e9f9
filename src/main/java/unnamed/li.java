package unnamed;

/** The Firebase app as messaging sees it: its project's sender id. */
public final class li {
  public final String senderId;

  public li(String senderId) {
    this.senderId = senderId;
  }
}
