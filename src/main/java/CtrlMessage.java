/**
 * <p>玩牌过程中用于两个客户端传递控制信息时使用的消息协议</p>
 */

public final class CtrlMessage extends ProtocolMessage {

  public String userId = null; // 发送消息的userID
  public long seqId = 0; // 消息序号
  public int ctrlType = 0; // 控制消息类型
  public int ctrlPos = 0; // 控制位置
  public String ctrlContent = null; // 控制消息内容
  public String message = null; // 传递的文字消息
  public int action = 0;
  public int reply = 0; // 消息回复
  public int param = 0; // 消息参数
  public String data1 = null;
  public String data2 = null;

  public CtrlMessage() {
    super("LOBBY", "CTRL");
  }

  public final byte[] encode() throws Exception {
    // All eleven fields are written as data items in a fixed order, and parse reads them back by
    // position 1 through 11, so the two lists must stay aligned item for item.
    clearData();
    // Null string fields go out as null items, while every numeric field is always written as
    // decimal text so parse can hand it to parseInt or parseLong.
    addData(userId == null ? null : userId.getBytes());
    addData(Long.toString(seqId).getBytes());
    addData(Integer.toString(ctrlType).getBytes());
    addData(Integer.toString(ctrlPos).getBytes());
    addData(ctrlContent == null ? null : ctrlContent.getBytes());
    // message is the only field escaped; parse undoes it with fromUnicodeEscape on item 6.
    addData(message == null ? null : toUnicodeEscape(message).getBytes());
    addData(Integer.toString(action).getBytes());
    addData(Integer.toString(reply).getBytes());
    addData(Integer.toString(param).getBytes());
    addData(data1 == null ? null : data1.getBytes());
    addData(data2 == null ? null : data2.getBytes());
    return super.encode();
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);

    userId = bytesToString(getDataItem(1));
    // Numeric items have no fallback, so a non-numeric value throws NumberFormatException partway
    // through, after the earlier fields have already been overwritten.
    seqId = Long.parseLong(bytesToString(getDataItem(2)));
    ctrlType = Integer.parseInt(bytesToString(getDataItem(3)));
    ctrlPos = Integer.parseInt(bytesToString(getDataItem(4)));
    ctrlContent = bytesToString(getDataItem(5));
    message = fromUnicodeEscape(bytesToString(getDataItem(6)));
    action = Integer.parseInt(new String(getDataItem(7)));
    reply = Integer.parseInt(bytesToString(getDataItem(8)));
    param = Integer.parseInt(bytesToString(getDataItem(9)));
    data1 = bytesToString(getDataItem(10));
    data2 = bytesToString(getDataItem(11));
  }

  /**
   * Extends the base description with every field as a space-separated name=value pair, in the
   * same order as the wire items.
   */
  public final String toString() {
    StringBuffer sbf = new StringBuffer(super.toString());
    sbf.append(" userID=");
    sbf.append(userId);
    sbf.append(" seqID=");
    sbf.append(seqId);
    sbf.append(" ctrlType=");
    sbf.append(ctrlType);
    sbf.append(" ctrlPos=");
    sbf.append(ctrlPos);
    sbf.append(" ctrlContent=");
    sbf.append(ctrlContent);
    sbf.append(" message=");
    sbf.append(message);
    sbf.append(" action=");
    sbf.append(action);
    sbf.append(" reply=");
    sbf.append(reply);
    sbf.append(" param=");
    sbf.append(param);
    sbf.append(" data1=");
    sbf.append(data1);
    sbf.append(" data2=");
    sbf.append(data2);
    return sbf.toString();
  }

}
