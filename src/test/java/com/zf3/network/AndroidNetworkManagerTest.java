/*
 * Checks AndroidNetworkManager against the activity in ServiceRegistry, covering its network type
 * codes, URL opening and web view page. The connectivity service and package manager are set up
 * through Robolectric shadows.
 */
package com.zf3.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.platform.core.ServiceRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidNetworkManagerTest {
    private Activity activity;
    /**
     * Built before setUp registers the activity, so the manager reads the activity from the
     * registry at call time.
     */
    private final AndroidNetworkManager manager = new AndroidNetworkManager();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        ServiceRegistry.getInstance().setActivity(activity);
    }

    @After
    public void tearDown() {
        ServiceRegistry.getInstance().reset();
    }

    /**
     * Builds a NetworkInfo of the given type that is either fully connected or fully disconnected,
     * in both detailed and plain state.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void networkTypeForWifiMobileNoneAndVpn() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        // Codes seen in this test: Wi-Fi 1, mobile 3, connected VPN 4, nothing connected -1.
        assertEquals(1, manager.networkType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(3, manager.networkType());
        // With no active network, the VPN entry decides: disconnected gives -1, and connected
        // gives 4.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_VPN, network(ConnectivityManager.TYPE_VPN, false));
        assertEquals(-1, manager.networkType());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_VPN, network(ConnectivityManager.TYPE_VPN, true));
        assertEquals(4, manager.networkType());
    }

    @Test
    public void openUrlOnlyWhenSomethingHandlesIt() {
        // Nothing handles the view intent yet, so openUrl refuses and starts nothing.
        assertFalse(manager.openUrl("https://example.org/"));

        Intent view = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://example.org/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for the same view intent makes openUrl succeed and start an
        // activity with that data.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(manager.openUrl("https://example.org/"));
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void openInWebViewShowsTheUrlAndFinishesOnPause() {
        // Starts WebViewActivity rather than an outside handler, passing the URL in the intent.
        assertTrue(manager.openInWebView("https://example.org/page"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class, started).setup();
        WebViewActivity page = controller.get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The web view is the first child of the content frame and has loaded the URL from the
        // intent.
        assertEquals("https://example.org/page", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        // Pausing the page finishes it.
        controller.pause();
        assertTrue(page.isFinishing());
    }
}
