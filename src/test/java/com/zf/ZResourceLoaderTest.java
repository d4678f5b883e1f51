/*
 * Exercises ZResourceLoader against a Robolectric activity held by ServiceRegistry. It covers
 * reads from bundled assets, the internal and external address prefixes and plain absolute paths,
 * along with listing by name prefix and suffix, removal, and folder creation and removal. setUp
 * registers a fresh activity before the loader is built, and tearDown resets the registry, so no
 * test inherits another's context.
 */
package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.platform.core.ServiceRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ZResourceLoaderTest {
    private Activity activity;
    private ZResourceLoader loader;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // Registered here and reset in tearDown, so each test resolves addresses against its own
        // activity.
        ServiceRegistry.getInstance().setActivity(activity);
        loader = new ZResourceLoader();
    }

    @After
    public void tearDown() {
        ServiceRegistry.getInstance().reset();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void loadsAndSavesOverEveryAddressKind() {
        assertArrayEquals(bytes("hello asset\n"), loader.loadData("assets://hello.txt"));
        assertArrayEquals(bytes("hello asset\n"), loader.loadData("hello.txt"));
        // A missing file comes back as null, not as an exception.
        assertNull(loader.loadData("internal://missing.bin"));

        loader.saveData(bytes("one"), "internal://saves/one.sav");
        loader.saveData(bytes("two"), "internal://saves/two.sav");
        // This .txt file sits in the same folder so the check below can show that the ".sav"
        // suffix filter leaves it out.
        loader.saveData(bytes("skip"), "internal://saves/one.txt");
        assertTrue(loader.isFileExists("internal://saves/one.sav"));
        assertArrayEquals(bytes("one"), loader.loadData("internal://saves/one.sav"));
        String[] saves = loader.getFiles("internal://saves", "", ".sav");
        // Sorted before comparing, so the check does not depend on the order getFiles returns.
        java.util.Arrays.sort(saves);
        assertArrayEquals(new String[] {"one.sav", "two.sav"}, saves);
        // A name prefix that matches nothing gives null, not an empty array.
        assertNull(loader.getFiles("internal://saves", "three", ""));
        loader.saveData(bytes("top"), "internal://top.sav");
        assertArrayEquals(bytes("top"), loader.loadData("internal://top.sav"));

        loader.saveData(bytes("ext"), "external://cloud/ext.sav");
        assertTrue(loader.isFileExists("external://cloud/ext.sav"));
        assertArrayEquals(bytes("ext"), loader.loadData("external://cloud/ext.sav"));

        // An absolute path under the cache directory, outside every address prefix, is read and
        // written as given.
        String absolute = new File(activity.getCacheDir(), "abs.bin").getAbsolutePath();
        loader.saveData(bytes("abs"), absolute);
        assertArrayEquals(bytes("abs"), loader.loadData(absolute));
        loader.remove(absolute);
        assertFalse(loader.isFileExists(absolute));

        loader.remove("internal://saves/two.sav");
        assertFalse(loader.isFileExists("internal://saves/two.sav"));
    }

    @Test
    public void foldersAreMadeAndRemovedUnderInternal() {
        loader.createFolder("internal://levels/box1");
        assertTrue(loader.isFileExists("internal://levels/box1"));
        assertTrue(new File(activity.getFilesDir(), "levels/box1").isDirectory());
        loader.saveData(bytes("x"), "internal://levels/box1/level.dat");

        loader.removeFolder("internal://levels/box1");
        assertFalse(loader.isFileExists("internal://levels/box1"));
        // Checks that removeFolder left no relative "levels" folder behind in the working
        // directory.
        assertFalse(new File("levels").exists());
    }
}
