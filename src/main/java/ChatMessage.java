// 聊天消息
public final class ChatMessage extends ProtocolMessage {

  public ChatMessage() {
    super("CHES", "CHAT");
  }

  public final byte[] encode() throws Exception {
    // Encoding needs a non-empty chatuser param, and the check runs before clearData, so a
    // rejected call leaves the previous data items in place.
    if (!isNotEmpty((String)params.get("chatuser"))) {
      throw new IllegalStateException("INVALID VALUE(chatUser)");
    }
    clearData();
    addData(params.get("chatuser") == null ? null : ((String)params.get("chatuser")).getBytes());
    // Only the message text passes through toUnicodeEscape; parse applies fromUnicodeEscape to the
    // same item 2.
    addData(params.get("message") == null ? null : toUnicodeEscape((String)params.get("message")).getBytes());

    return super.encode();
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);
    addParam("chatuser", bytesToString(getDataItem(1)));
    addParam("message", fromUnicodeEscape(bytesToString(getDataItem(2))));
    // An empty or absent chatuser is rejected only after both params have already been stored.
    if (!isNotEmpty((String)params.get("chatuser"))) {
      throw new IllegalStateException("INVALID VALUE(expUser)");
    }
  }
}
