package app.ble;

import android.util.Log;

import app.model.ByteUtils;
import app.model.CallCode;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A decoded reply: the id, command group, status and payload bytes.
 */
public class Response {
    private CallCode id;

    private DeviceCommand type;

    private StatusCode result;

    private byte[] payload;

    //region Constructor Methods

    public Response(CallCode id, DeviceCommand type, StatusCode result, byte[] payload) {
        this.id = id;
        this.type = type;
        this.result = result;
        this.payload = payload;
    }

    //endregion

    //region Getter Methods

    public static Response findByPrefix(DeviceCommand type, byte prefix, ArrayList<Response> list) {
        if (list != null) {
            for (Response message : list) {
                if (message != null
                        && message.getType() != null
                        && message.getType() == type
                        && message.getPayload().length > 0
                        && message.getPayload()[0] == prefix) {
                    return message;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first non-null response of the type, or null.
     */
    public static Response findByType(DeviceCommand type, ArrayList<Response> list) {
        if (list != null) {
            for (Response message : list) {
                if (message != null
                        && message.getType() != null
                        && message.getType() == type) {
                    return message;
                }
            }
        }

        return null;
    }

    public DeviceCommand getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    public CallCode getId() {
        return id;
    }

    public StatusCode getResult() {
        return result;
    }

    //endregion

    //region Special Methods

    /**
     * This method expects a Response with a *supplemental* result code embedded as the first byte
     * of the payload, such as what is used for File Stream transfers. Calling this method will
     * update the result StatusCode and remove the first byte of data from the payload.
     */
    public void extractResult() {
        // Payloads shorter than two bytes leave both result and payload unchanged, so at least one
        // data byte always remains. Example: 01 AA becomes Success with payload AA.
        if (payload != null && payload.length >= 2) {
            result = StatusCode.fromCode(payload[0]);

            // Delete the first byte of the payload.
            payload = ByteUtils.subArray(payload, 1, payload.length - 1);
        }
    }

    /**
     * Logs this response and its payload bytes.
     */
    public void dump() {
        Log.d("Response", toString() + " Payload: " + ByteUtils.toHex(payload, true));
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%02X ", id.getValue()) +
                type.name() +
                " Result: " + result.name() +
                " Payload Length: " + payload.length;
    }

    //endregion
}
