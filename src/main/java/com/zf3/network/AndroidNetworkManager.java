/*
 * Reports the active network as an integer code and opens URLs either in an external viewer or in
 * WebViewActivity. The activity and context come from ServiceRegistry, so both must be set before
 * these methods run. Each open method first checks that some activity can handle the intent, and
 * returns false instead of starting it when none can.
 */
package com.zf3.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.platform.core.ServiceRegistry;

public class AndroidNetworkManager
{
    private boolean isIntentResolvable(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
        // which startActivity also requires for these intents.
        return ServiceRegistry.getInstance().getActivity().getPackageManager().
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * The codes are 1 for Wi-Fi, 2 for Ethernet, 3 for any mobile or WiMAX type, and 4 for a
     * connected VPN or any other type. The result is -1 when there is no connectivity service or
     * no active network.
     */
    @SuppressWarnings(value={"unused"})
    public int networkType() {
        ConnectivityManager cm = (ConnectivityManager)
                ServiceRegistry.getInstance().getContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return -1;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null) {
            // No active network: on API 21 and above, a connected VPN still counts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                if (info != null && info.isConnected()) {
                    return 4;
                }
            }

            return -1;
        }

        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return 2;

            case ConnectivityManager.TYPE_WIFI:
                return 1;

            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return 3;

            default:
                return 4;
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public boolean openInWebView(String uri) {
        Intent webViewIntent = new Intent (ServiceRegistry.getInstance().getContext(), WebViewActivity.class);
        // WebViewActivity reads the address from this "url" extra.
        webViewIntent.putExtra("url", uri);
        if (!isIntentResolvable(webViewIntent)) {
            return false;
        }
        ServiceRegistry.getInstance().getActivity().startActivity(webViewIntent);
        return true;
    }
    
    public boolean openUrl(String uri) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        if (!isIntentResolvable(browseIntent)) {
            return false;
        }
        ServiceRegistry.getInstance().getActivity().startActivity(browseIntent);
        return true;
    }
}
