/*
 * Response variant that also carries a one-byte request id, so several replies of the same command
 * type in one list can be told apart by findById.
 */
package app.ble;

import app.model.CallCode;

import java.util.ArrayList;

public class ExtendedResponse extends Response {
    private byte requestId;

    //region Constructor Methods

    ExtendedResponse(CallCode id, DeviceCommand type, byte requestId, StatusCode result, byte[] payload) {
        super(id, type, result, payload);

        this.requestId = requestId;
    }

    //endregion

    //region Getter Methods

    public static ExtendedResponse findById(DeviceCommand type, byte requestId, ArrayList<Response> list) {
        if (list != null) {
            for (var response : list) {
                if (response.getType() == type
                        && response instanceof ExtendedResponse) {
                    var r = (ExtendedResponse) response;

                    if (r.getRequestId() == requestId) {
                        return r;
                    }
                }
            }
        }

        return null;
    }

    public byte getRequestId() {
        return requestId;
    }

    //endregion
}
