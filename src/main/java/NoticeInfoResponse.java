public final class NoticeInfoResponse extends TextMessage {
    public int count;
    public NoticeEntry notice;

    public NoticeInfoResponse() {
        super("NTINFORE");

        this.count = 0;
        // Created up front so parse can fill fields directly, without a null check.
        this.notice = new NoticeEntry();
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

        // Items 3 to 9 are read only when count is positive. notice is not reset otherwise, so a
        // reused object keeps its earlier values.
        if (this.count > 0) {
            temp = super.bytesToString(super.getDataItem(3));
            this.notice.id = Long.parseLong(temp);
            temp = super.bytesToString(super.getDataItem(4));
            this.notice.title = TextMessage.decodeText(temp);
            temp = super.bytesToString(super.getDataItem(5));
            // Unlike name, description and extra data, the owner name is stored without
            // decodeText.
            this.notice.time = temp;
            temp = super.bytesToString(super.getDataItem(6));
            this.notice.source = TextMessage.decodeText(temp);
            temp = super.bytesToString(super.getDataItem(7));
            this.notice.content = TextMessage.decodeText(temp);
            temp = super.bytesToString(super.getDataItem(8));
            this.notice.statusCode = Integer.parseInt(temp);
            temp = super.bytesToString(super.getDataItem(9));
            this.notice.flags = Integer.parseInt(temp);
        }
    }
}
