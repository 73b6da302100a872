/**
 * Ack Message
 *
 */

public final class AckMessage extends ProtocolMessage {

  /**
   * Fixes this message's two identifiers to GENERIC and ACK for the base class.
   */
  public AckMessage() {
    super("GENERIC", "ACK");
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);
    // Only the first data item is read from a parsed acknowledgement.
    getDataItem(1);
  }

}
