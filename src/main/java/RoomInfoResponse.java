public final class RoomInfoResponse extends TextMessage {
    public int count;
    public RoomEntry roomInfo;

    public RoomInfoResponse() {
        super("NTINFORE");

        this.count = 0;
        this.roomInfo = null;
        // Created up front so parse can fill fields directly, without a null check.
        this.roomInfo = new RoomEntry();
    }

    @Override
    public final void parse(final byte[] data) throws Exception {
        super.parse(data);

        String temp = super.bytesToString(super.getDataItem(1));
        // A count item that is not a decimal integer throws NumberFormatException.
        this.count = Integer.parseInt(temp);

        // second item must be numeric, its value is not used
        temp = super.bytesToString(super.getDataItem(2));
        // Parsed only to validate; a non-numeric item throws here.
        Integer.parseInt(temp);

        // Items 3 to 9 are read only when count is positive. roomInfo is not reset otherwise, so a
        // reused object keeps its earlier values.
        if (this.count > 0) {
            temp = super.bytesToString(super.getDataItem(3));
            this.roomInfo.roomId = Long.parseLong(temp);
            temp = super.bytesToString(super.getDataItem(4));
            this.roomInfo.roomName = TextMessage.decodeText(temp);
            temp = super.bytesToString(super.getDataItem(5));
            // Unlike name, description and extra data, the owner name is stored without
            // decodeText.
            this.roomInfo.ownerName = temp;
            temp = super.bytesToString(super.getDataItem(6));
            this.roomInfo.roomDescription = TextMessage.decodeText(temp);
            temp = super.bytesToString(super.getDataItem(7));
            this.roomInfo.extraData = TextMessage.decodeText(temp);
            temp = super.bytesToString(super.getDataItem(8));
            this.roomInfo.statusCode = Integer.parseInt(temp);
            temp = super.bytesToString(super.getDataItem(9));
            this.roomInfo.flags = Integer.parseInt(temp);
        }
    }
}
