/**
 * One entry of a NTLISTRE list (RoomListLaw) or the NTINFORE notice (RoomInfoResponse).
 */
public final class RoomEntry {

  public long roomId = 0;
  public String roomName = null;
  public String status = null;
  public String owner = null;
  public int count = 0;
  public String ownerName = null;
  public String roomDescription = null;
  public String extraData = null;
  public int statusCode = 0;
  public int flags = 0;
}
