// 排行榜记录
public final class TopScoreItem {

  public String userId = null;
  public String nickname = null;
  public long score = 0;
  public int rank = 0;

  /**
   * Joins the four fields as name=value pairs, each after a space, e.g. " userId=u1 nickname=n
   * score=5 rank=1"; a null text prints as null.
   */
  public final String toString() {
    StringBuffer sbf = new StringBuffer();
    sbf.append(" userId=");
    sbf.append(userId);
    sbf.append(" nickname=");
    sbf.append(nickname);
    sbf.append(" score=");
    sbf.append(score);
    sbf.append(" rank=");
    sbf.append(rank);
    return sbf.toString();
  }
}
