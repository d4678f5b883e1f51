/*
 * Checks what ZSystemInfo reports about the running app and about other installed packages, which
 * are added through Robolectric's shadow package manager.
 */
package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ZSystemInfoTest {
    /**
     * Installs a package with the given name and version name into the activity's shadow package
     * manager.
     */
    private static void install(Activity activity, String name, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void describesTheAppAndItsNeighbours() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ZSystemInfo info = new ZSystemInfo(activity);
        assertEquals("com.zaldelix.ctrexperiments.ads", info.getPackageName());
        assertEquals("1.13.0", info.getAppVersion());
        assertEquals("1", info.getBuildNumber());
        assertEquals("", info.getCarrierId());
        // Matches the SDK level this test runs at under Robolectric.
        assertEquals(35, info.getOSVersionAsInt());

        install(activity, "com.zaldelix.other", "2.0");
        install(activity, "org.listed", "3.1");
        install(activity, "org.unlisted", "1.0");
        assertTrue(info.haveApplicationInstalled("org.listed"));
        assertFalse(info.haveApplicationInstalled("org.absent"));
        // The result lists packages sharing the app's own package prefix plus those in the passed
        // list, each as name:version, with the app's own entry last. The unlisted package is left
        // out.
        String[] apps = info.getInstalledApps(new ArrayList<>(Collections.singletonList("org.listed")));
        // Sorts every entry but the last, which stays in place as the app's own entry.
        java.util.Arrays.sort(apps, 0, apps.length - 1);
        assertArrayEquals(new String[] {"com.zaldelix.other:2.0", "org.listed:3.1",
                "com.zaldelix.ctrexperiments.ads:1.13.0"}, apps);
    }
}
