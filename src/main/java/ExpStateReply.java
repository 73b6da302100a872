// 退出游戏状态消息回应
public final class ExpStateReply extends ProtocolMessage {

  public String expUser = null;

  public ExpStateReply() {
    super("LOBBY", "EXPSTATE");
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);
    expUser = bytesToString(getDataItem(1));
    // Item 2 is only required to parse as an integer; a non-numeric value makes parse throw
    // NumberFormatException.
    Integer.parseInt(bytesToString(getDataItem(2)));
    // A reply whose item 1 is empty is rejected after expUser has already been set.
    if (!isNotEmpty(expUser)) {
      throw new IllegalStateException("INVALID VALUE(expUser)");
    }
  }
}
