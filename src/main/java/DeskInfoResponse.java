/**
 * Parses a LOBBY DESKINFO reply. Item 1 is the room id and item 2 is a desk count. Each later item
 * becomes a status1, status2 and so on with a matching deskid. If the count is zero or less, only
 * roomid is stored.
 */
public final class DeskInfoResponse
  extends ProtocolMessage
{
  public DeskInfoResponse()
  {
    super("LOBBY", "DESKINFO");
  }
  
  public final void parse(byte[] rawData)
    throws Exception
  {
    super.parse(rawData);
    
    String roomid = super.bytesToString(super.getDataItem(1));
    addParam("roomid", roomid);
    int deskCount = Integer.parseInt(super.bytesToString(super.getDataItem(2)));
    // The count is capped at the number of items after the first two, so 5 items allow at most 3
    // desks, read from items 3 to 5.
    if (deskCount > super.getDataCount() - 2) {
      deskCount = super.getDataCount() - 2;
    }
    if (deskCount <= 0) {
      return;
    }
    addParam("deskcount", String.valueOf(deskCount));
    for (int i = 0; i < deskCount; i++)
    {
      String deskId = String.valueOf(i + 1);
      addParam("deskid" + deskId, deskId);
      addParam("status" + deskId, super.bytesToString(super.getDataItem(i + 2 + 1)));
    }
  }
}
