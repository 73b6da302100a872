/**
 * A GENERIC/ACTIVE message that carries no data items of its own, so encoding and parsing both
 * hand straight to the base class.
 */
public final class ActiveMessage extends ProtocolMessage {

  public ActiveMessage() {
    super("GENERIC", "ACTIVE");
  }

  public final byte[] encode() throws Exception {
    return super.encode();
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);
  }
}
