/**
 * Lets one thread at a time run an HTTP exchange.
 */
public final class IoLock {

  private boolean locked = false;

  public final synchronized void lock() throws InterruptedException {
    while (locked) {
      wait();
    }
    locked = true;
  }

  public final synchronized void unlock() {
    locked = false;
    notify();
  }
}
