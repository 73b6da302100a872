/**
 * A player as the client knows him: account, profile, statistics and place at a desk.
 */
public final class PlayerInfo
{
    public String   userId          = "";
    public String   nickname        = "";
    public boolean  male            = true;
    public int      avatar          = 0;
    private int     level           = 0;
    public long     totalScore      = 0;
    public long     roundScore      = 0;
    public long     playCount       = 0;
    public long     winCount        = 0;
    public long     runawayCount    = 0;
    public long     tieCount        = 0;
    public long     money           = 0;
    public int      state           = 0;
    public int      seat            = 0;
    public int      deskId          = 0;
    public int      roomId          = 0;
    public boolean  isRed           = false;
    public String   chatText        = null;
    public boolean  newPlayer       = false;

    public final void setIcon(int icon)
    {
        avatar = icon;
    }

    /** 1 male, 0 female, the item order of the sex screen. */
    public final int sexCode()
    {
        return male ? 1 : 0;
    }

    public final String sexText()
    {
        return male ? "男" : "女";
    }

    public final void setLevel(int level)
    {
        this.level = level;
    }

    /** The rank title of the level. */
    public final String getLevel()
    {
        return MainChess.rankNames[level];
    }

    /** Runaways per games played, e.g. "5%". */
    public final String getDisconnectRate()
    {
        if (playCount <= 0)
            return "0%";
        return String.valueOf(runawayCount * 100 / playCount) + "%";
    }
}
