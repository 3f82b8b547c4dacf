/*
 * Answers connectivity questions by asking the Android ConnectivityManager for the active network
 * on every call. Nothing is cached, so each answer reflects the network state at the moment of the
 * query.
 */
package org.welvavio.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.welvavio.offline.NetworkInformation;

public class AndroidNetworkInformation implements NetworkInformation {

    private final Context context;

    public AndroidNetworkInformation(Context context) {
        this.context = context;
    }

    @Override
    public boolean isOnline() {
        NetworkInfo activeNetwork = getNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public boolean isCellular() {
        NetworkInfo network = getNetworkInfo();
        // Any connected active network whose type is not Wi-Fi counts as cellular. When there is
        // no active network, the result is false rather than an error.
        return network != null && network.isConnected() && network.getType() != ConnectivityManager.TYPE_WIFI;
    }

    private NetworkInfo getNetworkInfo() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

}
