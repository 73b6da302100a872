import java.util.Vector;

/**
 * First-in first-out message queue. Callers synchronize and wait/notify on the queue itself.
 */
public final class MessageQueue {

  private Vector messages = null;

  public MessageQueue(int capacity) {
    messages = new Vector(capacity);
  }

  public final void add(Object message) {
    messages.addElement(message);
  }

  /** Removes and returns the oldest message, or null when the queue is empty. */
  public final Object take() {
    if (messages.isEmpty()) {
      return null;
    }
    Object message = messages.elementAt(0);
    messages.removeElementAt(0);
    return message;
  }

  public final boolean isEmpty() {
    return messages.isEmpty();
  }
}
