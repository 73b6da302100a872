// 用户退出（断开连接）请求
public final class LogoutRequest extends ProtocolMessage {

  public String userId = null;
  public int gameId = 0;

  public LogoutRequest() {
    super("LOBBY", "LOGOUT");
  }

  public final byte[] encode() throws Exception {
    // userId must be non-empty and gameId positive, or encoding throws before any data is added.
    if (gameId <= 0 || !isNotEmpty(userId)) {
      throw new IllegalStateException("gameID,userID");
    }
    clearData();
    addData(userId == null ? null : userId.getBytes());
    addData(Integer.toString(gameId).getBytes());

    return super.encode();
  }
}
