package com.priratra.djtiktok.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device.
 */
public class ConnectivityUtils {

    // check if a network is connected
    static boolean isConnected() {

        // get active network
        ConnectivityManager manager = (ConnectivityManager) OfflineApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();

        // connected?
        return network != null && network.isConnected();
    }
}
