/*
 * Checks that AndroidFileSystem answers from whatever activity ServiceRegistry holds when it is
 * called, not one fixed at construction.
 */
package com.zf3.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.platform.core.ServiceRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileSystemTest {
    @After
    public void tearDown() {
        ServiceRegistry.getInstance().reset();
    }

    @Test
    public void answersFromTheRegistryContext() {
        AndroidFileSystem fileSystem = new AndroidFileSystem();
        // With no activity registered, asset lookup returns false and the files directory is null,
        // rather than throwing.
        ServiceRegistry.getInstance().reset();
        assertFalse(fileSystem.assetExists("hello.txt"));
        assertNull(fileSystem.filesDirectory());

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Registered after the file system was built, and the same instance now sees it.
        ServiceRegistry.getInstance().setActivity(activity);
        assertTrue(fileSystem.assetExists("hello.txt"));
        assertFalse(fileSystem.assetExists("absent.txt"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), fileSystem.filesDirectory());
        assertEquals(activity.getCacheDir().getAbsolutePath(), fileSystem.cachesDirectory());
        // The reported files directory is itself seen as an existing file.
        assertTrue(fileSystem.fileExists(fileSystem.filesDirectory()));
    }
}
