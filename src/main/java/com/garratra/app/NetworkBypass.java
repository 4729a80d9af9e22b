/*
 * Lets this app open its own URL connections over a non-VPN network picked through
 * ConnectivityManager. init must first supply a Context; until then open always uses the default
 * route.
 */
package com.garratra.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

final class NetworkBypass {

    private static volatile Context context;

    private NetworkBypass() {
    }

    static void init(Context appContext) {
        // Only the first non-null context is kept and later calls are ignored; the application
        // context is stored so the static field holds no Activity.
        if (appContext != null && context == null) {
            context = appContext.getApplicationContext();
        }
    }

    // Opens the connection over the first internet-capable non-VPN network, falling back to the default route.
    static URLConnection open(URL url) throws IOException {
        // The volatile field is read once into a local so the null check and the use see the same
        // value.
        Context appContext = context;
        if (appContext != null) {
            try {
                ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                if (manager != null) {
                    for (Network network : manager.getAllNetworks()) {
                        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                        if (capabilities == null) {
                            continue;
                        }
                        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            continue;
                        }
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            continue;
                        }
                        // When several networks qualify, the order of getAllNetworks decides which
                        // one is used.
                        return network.openConnection(url);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Reached before init, when no network qualifies, or when the search threw.
        return url.openConnection();
    }
}
