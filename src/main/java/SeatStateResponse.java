/**
 * Parses a LOBBY STATE reply for one seat into named string params read from data items 1 to 13 by
 * fixed position. Only the nickname has its unicode escapes decoded, and all other values are kept
 * as raw strings.
 */
public final class SeatStateResponse extends ProtocolMessage {
    public SeatStateResponse() {
        super("LOBBY", "STATE");
    }

    @Override
    public final void parse(final byte[] data) throws Exception {
        super.parse(data);

        // Item 1 is the seat id, and each later item maps to its param by index.
        super.addParam("seatid", super.bytesToString(super.getDataItem(1)));
        super.addParam("state", super.bytesToString(super.getDataItem(2)));
        super.addParam("userid", super.bytesToString(super.getDataItem(3)));
        super.addParam("nickname", fromUnicodeEscape(super.bytesToString(super.getDataItem(4))));
        super.addParam("icon", super.bytesToString(super.getDataItem(5)));
        super.addParam("sex", super.bytesToString(super.getDataItem(6)));
        super.addParam("score", super.bytesToString(super.getDataItem(7)));
        super.addParam("level", super.bytesToString(super.getDataItem(8)));
        super.addParam("numberplay", super.bytesToString(super.getDataItem(9)));
        super.addParam("numberwin", super.bytesToString(super.getDataItem(10)));

        super.addParam("numberrunaway", super.bytesToString(super.getDataItem(11)));
        super.addParam("numbertie", super.bytesToString(super.getDataItem(12)));
        super.addParam("money", super.bytesToString(super.getDataItem(13)));

        // The seat id is checked only after every param has been stored, so a reply with an empty
        // seat id throws with its params already filled in.
        String seatID = (String) this.params.get("seatid");
        if (!isNotEmpty(seatID))
            throw new IllegalStateException("INVALID VALUE(seatID)");
    }
}
