/*
 * Reads a 16-bit header value from the start of a file-stream payload and pairs it with the node
 * type.
 */
package app.firmware;

import app.ble.FileStreamMessage;
import app.model.ByteUtils;

public class StatusHeader {

    private int headerValue;
    private FileStreamMessage.ResultCode nodeType;

    private StatusHeader(FileStreamMessage.ResultCode nodeType, int headerValue) {
        this.nodeType = nodeType;
        this.headerValue = headerValue;
    }

    /**
     * payload must not be null. Fewer than two bytes gives a header value of 0, which looks the
     * same as a real zero, and bytes after the first two are ignored.
     */
    public static StatusHeader parse(FileStreamMessage.ResultCode nodeType, byte[] payload) {
        StatusHeader statusHeader;

        if ( payload.length >= 2 ) {
            int headerValue = ByteUtils.readUInt16(payload, 0);

            statusHeader = new StatusHeader(nodeType, headerValue);
        } else {
            statusHeader = new StatusHeader(nodeType, 0);
        }

        return statusHeader;
    }

    public int getHeaderValue() {
        return headerValue;
    }

    public FileStreamMessage.ResultCode getNodeType() {
        return nodeType;
    }
}
