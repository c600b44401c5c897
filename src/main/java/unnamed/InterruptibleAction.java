/*
 * Declares a single run method that may throw any exception.
 */
package unnamed;

public interface InterruptibleAction {
  void run() throws Exception;
}
