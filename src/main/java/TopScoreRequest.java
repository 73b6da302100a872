//排行榜数据请求
public final class TopScoreRequest extends TextMessage {

  public int scoreType = 1; //排行榜号
  public String userName = null;
  public int gameId = 0;
  public int pageCount = 1;
  public int pageSize = 1;

  private String roomName = null;
  private String deskName = null;
  private String gameName = null;

  public TopScoreRequest() {
    super("TOPSCORE");
  }

  public final byte[] encode() throws Exception {
    // Only scoreType is validated and must be positive; pageCount, pageSize and gameId are sent as
    // given, zero included.
    if (scoreType <= 0) {
      throw new IllegalStateException("scoretype");
    }
    clearData();
    // Items go out as scoreType, pageCount, pageSize and gameId, then the four strings, which
    // differs from the field declaration order.
    addData(Integer.toString(scoreType).getBytes());
    addData(Integer.toString(pageCount).getBytes());
    addData(Integer.toString(pageSize).getBytes());
    addData(Integer.toString(gameId).getBytes());
    addData(userName == null ? null : userName.getBytes());
    // roomName, deskName and gameName are private and start as null, and in that state items 6 to
    // 8 go out as null items.
    addData(roomName == null ? null : roomName.getBytes());
    addData(deskName == null ? null : deskName.getBytes());
    addData(gameName == null ? null : gameName.getBytes());
    return super.encode();
  }
}
