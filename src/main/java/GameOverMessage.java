// GameOverMessage extends ProtocolMessage and referenced by MessageClient
/**
 * GameOverMessage
 */
public final class GameOverMessage extends ProtocolMessage {
	/**
	 * GameOverMessage
	 */
	public GameOverMessage() {
		super("CHES", "GAMEOVER");
	}

	/*
	 * Player 1 : <winnerid>
	 * <userid1><tscore1><score1><level1><numberplay1> <numberwin1><numberrunaway1><numbertie1><money1>
	 * <currmoney1> Player 2 : <userid2><tscore2><score2><level2>
	 * <numberplay2> <numberwin2><numberrunaway2><numbertie2><money2>
	 * <currmoney2>
	 * 
	 * インデックスの 1ベース
	 */
	/**
	 * parse CHES:GAMEOVER
	 * 
	 * @param raw
	 *            byte[]
	 * @exception Exception
	 */
	public final void parse(byte raw[]) throws Exception {
		// The superclass parse runs first; the getDataItem reads below depend on the state it
		// fills from raw.
		super.parse(raw);
		// Prints the whole raw message to standard output, decoded with the platform default
		// charset.
		System.out.println(new String(raw));

		// Items are 1-based: item 1 is the winner, items 2 to 11 the first player and 12 to 21 the
		// second, in the same field order.
		addParam("winnerid", super.bytesToString(getDataItem(1)));

		addParam("userid1", super.bytesToString(getDataItem(2)));
		addParam("tscore1", super.bytesToString(getDataItem(3)));
		addParam("score1", super.bytesToString(getDataItem(4)));
		addParam("level1", super.bytesToString(getDataItem(5)));
		addParam("numberplay1", super.bytesToString(getDataItem(6)));
		addParam("numberwin1", super.bytesToString(getDataItem(7)));
		addParam("numberrunaway1", super.bytesToString(getDataItem(8)));
		addParam("numbertie1", super.bytesToString(getDataItem(9)));
		addParam("money1", super.bytesToString(getDataItem(10)));
		// Each value is stored as a string; no field is converted to a number here.
		addParam("currmoney1", super.bytesToString(getDataItem(11)));

		// Same ten fields as player one, offset by ten: item 12 is userid2, item 21 currmoney2.
		addParam("userid2", super.bytesToString(getDataItem(12)));
		addParam("tscore2", super.bytesToString(getDataItem(13)));
		addParam("score2", super.bytesToString(getDataItem(14)));
		addParam("level2", super.bytesToString(getDataItem(15)));
		addParam("numberplay2", super.bytesToString(getDataItem(16)));
		addParam("numberwin2", super.bytesToString(getDataItem(17)));
		addParam("numberrunaway2", super.bytesToString(getDataItem(18)));
		addParam("numbertie2", super.bytesToString(getDataItem(19)));
		addParam("money2", super.bytesToString(getDataItem(20)));
		addParam("currmoney2", super.bytesToString(getDataItem(21)));
	}
}
