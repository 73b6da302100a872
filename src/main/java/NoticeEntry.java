/**
 * One entry of a NTLISTRE list (NoticeListMessage) or the NTINFORE notice (NoticeInfoResponse).
 */
public final class NoticeEntry {

  public long id = 0;
  public String name = null;
  public String title = null;
  public String status = null;
  public String owner = null;
  public int count = 0;
  public String time = null;
  public String source = null;
  public String content = null;
  public int statusCode = 0;
  public int flags = 0;
}
