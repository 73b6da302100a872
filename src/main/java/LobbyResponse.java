// Lobby detail response
public final class LobbyResponse extends ProtocolMessage
{
    /**
     * Hands ProtocolMessage the fixed pair of identifying strings for this message.
     */
    public LobbyResponse() { super("LOBBY", "RDTLI"); }
    
    public int roomId       = 0;
    public String lobbyName = null;
    public int maxPlayers   = 0;
    public int currentPlayers = 0;

    /**
     * Runs the base parse and then reads data items 1 to 13 in order. Only items 1, 9, 10 and 11
     * are stored. The others are still converted and thrown away, so a non-numeric value in any
     * numeric slot makes parseInt throw and fails the whole parse.
     */
    public final void parse(byte[] b) throws Exception
    {
        super.parse(b);
        roomId          = Integer.parseInt(bytesToString(getDataItem(1)));
        fromUnicodeEscape(bytesToString(getDataItem(2)));
        Integer.parseInt(bytesToString(getDataItem(3)));
        fromUnicodeEscape(bytesToString(getDataItem(4)));
        Integer.parseInt(bytesToString(getDataItem(5)));
        Integer.parseInt(bytesToString(getDataItem(6)));
        Integer.parseInt(bytesToString(getDataItem(7)));
        fromUnicodeEscape(bytesToString(getDataItem(8)));
        lobbyName       = fromUnicodeEscape(bytesToString(getDataItem(9)));
        maxPlayers      = Integer.parseInt(bytesToString(getDataItem(10)));
        currentPlayers  = Integer.parseInt(bytesToString(getDataItem(11)));
        Integer.parseInt(bytesToString(getDataItem(12)));
        // Item 13 is fetched but not converted, so its content cannot make parsing fail.
        getDataItem(13);
    }
}
