/*
 * Turns a BLE file-read Response into a ReadStatus and the bytes read. Only Success (more data)
 * and SuccessReadEof carry a payload. For other results, a null response, or a payload under 2
 * bytes, data stays null.
 */
package app.firmware;

import app.ble.Response;

import app.model.ByteUtils;

public class FileReadResponse
{
    public static enum ReadStatus
    {
        NoEOF,
        EOF,
        FileSystemError,
        UnknownResponse,
        CommError
    }

    private byte[] data;
    private ReadStatus status;

    public FileReadResponse(Response response)
    {
        if (response != null)
        {
            switch (response.getResult())
            {
                case Success:
                    this.status = ReadStatus.NoEOF;
                    this.parsePayload(response.getPayload());
                    break;
                case SuccessReadEof:
                    this.status = ReadStatus.EOF;
                    this.parsePayload(response.getPayload());
                    break;
                case FileSystemError:
                    this.status = ReadStatus.FileSystemError;
                    break;
                case CommunicationFailure:
                    this.status = ReadStatus.CommError;
                    break;
                default:
                    this.status = ReadStatus.UnknownResponse;
                    break;
            }
        }
        else
        {
            // A null response is treated as a communication error rather than an unknown one.
            this.status = ReadStatus.CommError;
        }
    }

    // The payload starts with a length field; the data follows at offset 2
    private void parsePayload(byte[] payload)
    {
        if ((payload == null) || (payload.length < 2))
        {
            return;
        }
        int len = ByteUtils.readLength(payload, 0);
        // If the declared length fits it is used, otherwise everything after the header is taken.
        // With a 202-byte payload, len 200 copies 200 bytes, and len 500 or a negative len also
        // copies 202 - 2 = 200.
        if ((len >= 0) && (len <= (payload.length - 2)))
        {
            this.data = new byte[len];
            System.arraycopy(payload, 2, this.data, 0, this.data.length);
        }
        else
        {
            this.data = new byte[payload.length - 2];
            System.arraycopy(payload, 2, this.data, 0, this.data.length);
        }
    }

    public byte[] getData()
    {
        return this.data;
    }

    public ReadStatus getStatus()
    {
        return this.status;
    }
}
