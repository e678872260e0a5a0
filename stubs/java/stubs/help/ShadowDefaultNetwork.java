package stubs.help;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * TEST STAND-IN, not product code. It plays the phone's answer to a default-network callback,
 * which Robolectric's ConnectivityManager leaves out: as on a phone, a callback registered while
 * a network is up hears at once that it is available (the help video player waits for that before
 * it loads its page). Otherwise Robolectric's. A Robolectric shadow:
 * @Config(shadows = ShadowDefaultNetwork.class).
 */
@Implements(ConnectivityManager.class)
public class ShadowDefaultNetwork extends ShadowConnectivityManager {
    @Implementation
    @Override
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        super.registerDefaultNetworkCallback(callback);
        Network network = getActiveNetwork();
        if (network != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onAvailable(network));
        }
    }
}
