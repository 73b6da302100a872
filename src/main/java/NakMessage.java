/* Nak Message
 *
 */

public final class NakMessage extends ProtocolMessage {

  public int errorCode = 0;

  public NakMessage() {
    super("GENERIC", "NAK");
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);
    // Item 1 must be decimal text or parse throws NumberFormatException; only that item is stored.
    errorCode = Integer.parseInt(bytesToString(getDataItem(1)));
    getDataItem(2);
    getDataItem(3);
  }

}
