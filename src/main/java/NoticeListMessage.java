import java.util.Vector;

// NoticeListMessage extends TextMessage and referenced by MessageClient
/**
 * NoticeListMessage
 */
public final class NoticeListMessage extends TextMessage {

	/**
	 * notice count
	 */
	public int count = 0;

	/**
	 * notice entry array
	 */
	private Vector entries = null;

	/**
	 * NoticeListMessage
	 */
	public NoticeListMessage() {
		super("NTLISTRE");
		entries = new Vector();
	}

    /**
     * get a notice entry
     * @param idx index
     * @return NoticeEntry
     */
    public final NoticeEntry getEntry(int idx) {
        return (NoticeEntry)entries.elementAt(idx);
    }

    /**
     * add a notice entry
     * @param entry
     */
    public final void addEntry(NoticeEntry entry) {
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
		NoticeEntry entry;
        entries.removeAllElements();
		this.count = Integer.parseInt(super.bytesToString(getDataItem(1)));
		int itemsPerEntry = 5;
		int entryCount = 0;
		
		if (this.count > 0) {
			entryCount = (super.getDataCount() - 1) / itemsPerEntry;
			for (int i = 0; i < entryCount; i++) {
                entry = new NoticeEntry();
                entry.id = Long.parseLong(super.bytesToString(getDataItem((i * itemsPerEntry) + 1 + 1)));
                entry.name = TextMessage.decodeText(super.bytesToString(getDataItem((i * itemsPerEntry) + 1 + 2)));
                entry.status = super.bytesToString(getDataItem((i * itemsPerEntry) + 1 + 3));
                entry.owner = TextMessage.decodeText(super.bytesToString(getDataItem((i * itemsPerEntry) + 1 + 4)));
                entry.count = Integer.parseInt(super.bytesToString(getDataItem((i * itemsPerEntry) + 1 + 5)));
				addEntry(entry);
			}
		}
	}
}
