/*
 * Holds a parsed leaderboard reply: result and userPosition come from items 1 and 2, then result
 * entries are each built into a TopScoreItem and kept in a Vector. parse empties the list first,
 * so each parse replaces the previous entries instead of appending. addTopScore also adds entries
 * directly, and getTopScore reads them back by 0-based index. toString lists the stored entries
 * after the two counts.
 */
import java.util.Vector;

// 排行榜数据回应
public final class TopScoreReply extends TextMessage {

  public int result = 0;
  public int userPosition = 0;
  private Vector topScores = null;

  public TopScoreReply() {
    super("TOPSCORERE");
    topScores = new Vector();
  }

  public final TopScoreItem getTopScore(int index) {
    // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size - 1.
    return (TopScoreItem) topScores.elementAt(index);
  }

  public final void addTopScore(TopScoreItem toAdd) {
    topScores.addElement(toAdd);
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);

    topScores.removeAllElements();
    result = Integer.parseInt(bytesToString(getDataItem(1)));
    userPosition = Integer.parseInt(bytesToString(getDataItem(2)));
    // A result of zero or less leaves the list empty.
    if (result > 0) {
      // 每条排行记录占4个数据项
      for (int i = 0; i < result; i++) {
        TopScoreItem tmp = new TopScoreItem();
        // Entry i starts at item 3 + 4i; for example the second entry (i = 1) reads items 7 to 10.
        tmp.userId = bytesToString(getDataItem(2 + 4 * i + 1));
        tmp.nickname = decodeText(bytesToString(getDataItem(2 + 4 * i + 2)));
        tmp.score = Long.parseLong(bytesToString(getDataItem(2 + 4 * i + 3)));
        tmp.rank = Integer.parseInt(bytesToString(getDataItem(2 + 4 * i + 4)));

        addTopScore(tmp);
      }
    }
  }

  public final String toString() {
    StringBuffer sbf = new StringBuffer(super.toString());
    sbf.append(" result=");
    sbf.append(result);
    sbf.append(" userPosition=");
    sbf.append(userPosition);
    sbf.append(" topscores=");
    for (int i = 0; i < topScores.size(); i++) {
      sbf.append(((TopScoreItem) topScores.elementAt(i)).toString());
    }
    return sbf.toString();
  }
}
