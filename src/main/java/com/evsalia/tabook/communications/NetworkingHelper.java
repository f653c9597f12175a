/*
 * Reports whether a mobile or Wi-Fi network is up by scanning every NetworkInfo that the system
 * ConnectivityManager returns and matching its type name; the two checks share only the stored
 * Context.
 */
package com.evsalia.tabook.communications;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkingHelper {

    //Members
    private Context mContext;

    /*
     * Contructor method for NetworkingHelper
     */
    public NetworkingHelper(Context context) {
        // The Context is kept only to look up the connectivity service on each call, so no network
        // state is cached between calls.
        mContext = context;
    }

    /*
     * Helper method to check if current device is connected via mobile connection
     */
    public boolean isMobileConnected() {
        boolean isMobileConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();
        // The loop does not stop at the first match: the result is true if any entry named
        // "MOBILE" qualifies, and false for an empty array.
        for (NetworkInfo netInfo : networkInfoArray) {
            if (netInfo.getTypeName().equals("MOBILE")) {
                // A network that is still connecting counts too, so true can come before traffic
                // can flow.
                if (netInfo.isConnectedOrConnecting()) {
                    isMobileConnected = true;
                }
            }
        }
        return isMobileConnected;
    }

    /*
     * Helper method to check if current device is connected via wifi connection
     */
    public boolean isWifiConnected() {
        boolean isWifiConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo netInfo : networkInfoArray) {
            // This is the same scan as the mobile check, with equals comparing the type name
            // "WIFI" case-sensitively.
            if (netInfo.getTypeName().equals("WIFI")) {
                if (netInfo.isConnectedOrConnecting()) {
                    isWifiConnected = true;
                }
            }
        }
        return isWifiConnected;
    }
}
