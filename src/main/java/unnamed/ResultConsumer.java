/*
 * A single-method callback that receives one result object through accept.
 */
package unnamed;

public interface ResultConsumer {
  void accept(Object result);
}
