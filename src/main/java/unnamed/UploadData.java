package unnamed;

/**
 * A file attached to a form request (request slot 11): sent as one part of the multipart body.
 */
public final class UploadData {
    /** The form field the data is sent under. */
    public String field;
    /** The file name sent with it. */
    public String fileName;
    public String contentType = "application/octet-stream";
    public byte[] data;

    public UploadData(String field, String fileName, byte[] data) {
        this.field = field;
        this.fileName = fileName;
        this.data = data;
    }

    public boolean hasData() {
        return this.data != null && this.data.length > 0;
    }
}
