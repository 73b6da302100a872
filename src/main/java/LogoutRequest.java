// 用户退出（断开连接）请求
public final class LogoutRequest extends ProtocolMessage {

  public String gameId = null;
  public int userId = 0;

  public LogoutRequest() {
    super("LOBBY", "LOGOUT");
  }

  public final byte[] encode() throws Exception {
    // gameId must be non-empty and userId positive, or encoding throws before any data is added.
    if (userId <= 0 || !isNotEmpty(gameId)) {
      throw new IllegalStateException("gameID,userID");
    }
    clearData();
    addData(gameId == null ? null : gameId.getBytes());
    addData(Integer.toString(userId).getBytes());

    return super.encode();
  }
}
