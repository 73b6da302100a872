/**
 * Growing byte buffer used by ProtocolMessage.encode.
 */
public final class ByteArrayBuilder {

  /**
   * Only the first length bytes hold content; the rest is spare room left by growth.
   */
  private byte[] buffer = new byte[64];
  private int length = 0;

  public final void append(byte[] data) {
    ensureCapacity(length + data.length);
    System.arraycopy(data, 0, buffer, length, data.length);
    length += data.length;
  }

  public final void append(byte data) {
    ensureCapacity(length + 1);
    buffer[length++] = data;
  }

  public final byte[] toByteArray() {
    byte[] result = new byte[length];
    System.arraycopy(buffer, 0, result, 0, length);
    return result;
  }

  private void ensureCapacity(int size) {
    if (size > buffer.length) {
      // Takes the larger of the needed size and double the old one, so one byte past a full 64
      // gives 128.
      byte[] grown = new byte[Math.max(size, buffer.length * 2)];
      System.arraycopy(buffer, 0, grown, 0, length);
      buffer = grown;
    }
  }
}
