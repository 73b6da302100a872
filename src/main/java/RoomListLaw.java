import java.util.Vector;

// RoomListLaw extends TextMessage and referenced by MessageClient
/**
 * RoomListLaw
 */
public final class RoomListLaw extends TextMessage {

	/**
	 * room count
	 */
	public int count = 0;

	/**
	 * room entry array
	 */
	private Vector entries = null;

	/**
	 * RoomListLaw
	 */
	public RoomListLaw() {
		super("NTLISTRE");
		entries = new Vector();
	}

    /**
     * get a room entry
     * @param idx index
     * @return RoomEntry
     */
    public final RoomEntry getEntry(int idx) {
        return (RoomEntry)entries.elementAt(idx);
    }

    /**
     * add a room entry
     * @param entry
     */
    public final void addEntry(RoomEntry entry) {
        entries.addElement(entry);
    }

	/**
	 * parse NTLISTRE
	 * 
	 * @param message
	 *            byte[]
	 * @exception Exception
	 */
	public final void parse(byte message[]) throws Exception {
		super.parse(message);
		RoomEntry entry;
        entries.removeAllElements();
		this.count = Integer.parseInt(super.bytesToString(getDataItem(1)));
		int gualtCol = 5;
		int basic = 0;
		
		if (this.count > 0) {
			basic = (super.getDataCount() - 1) / gualtCol;
			for (int i = 0; i < basic; i++) {
                entry = new RoomEntry();
                entry.roomId = Long.parseLong(super.bytesToString(getDataItem((i * gualtCol) + 1 + 1)));
                entry.roomName = TextMessage.decodeText(super.bytesToString(getDataItem((i * gualtCol) + 1 + 2)));
                entry.status = super.bytesToString(getDataItem((i * gualtCol) + 1 + 3));
                entry.owner =TextMessage.decodeText(super.bytesToString(getDataItem((i * gualtCol) + 1 + 4)));
                entry.count = Integer.parseInt(super.bytesToString(getDataItem((i * gualtCol) + 1 + 5)));
				addEntry(entry);
			}
		}
	}
}
