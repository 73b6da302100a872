// 信息请求，msgType 不小于 0，msgId 大于 0
public final class NtInfoRequest extends TextMessage {

  public int msgType = 0;
  public long msgId = 0;

  private String content = null;
  private int version = 1;
  private int subType = 0;
  private String extra = null;

  public NtInfoRequest() {
    super("NTINFO");
  }

  public final byte[] encode() throws Exception {
    // msgType must be zero or greater and msgId positive, otherwise encoding throws before any
    // data is cleared or added.
    if ( (msgType < 0) || (msgId <= 0)) {
      throw new IllegalStateException("msgtype,msgID");
    }
    clearData();
    addData(Integer.toString(msgType).getBytes());
    addData(Long.toString(msgId).getBytes());
    // On the wire subType is item 3 and version item 4, the reverse of their declaration order;
    // content and extra follow as items 5 and 6, null when unset.
    addData(Integer.toString(subType).getBytes());
    addData(Integer.toString(version).getBytes());
    addData(content == null ? null : content.getBytes());
    addData(extra == null ? null : extra.getBytes());
    return super.encode();
  }

}
