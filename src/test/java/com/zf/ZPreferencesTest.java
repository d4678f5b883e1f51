/*
 * Checks ZPreferences defaults, that values one instance writes and flushes are read by a new
 * instance over the same context, and that the newest instance becomes ZPreferences.instance.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZPreferencesTest {
    @Test
    public void valuesAreKeptAcrossANewPreferencesAndFlushed() {
        Context context = RuntimeEnvironment.getApplication();
        ZPreferences first = new ZPreferences(context);
        assertFalse(first.hasKey("coins"));
        // A missing key reads as 0, as the given default, or as an empty string.
        assertEquals(0, first.getIntForKey("coins"));
        assertEquals(5, first.getIntForKey("coins", 5));
        assertEquals("", first.getStringForKey("name"));
        first.setIntForKey("coins", 12, true);
        first.setStringforKey("name", "om nom", false);
        // 2^40 = 1099511627776 is above the int range; it is read straight from the package's
        // default shared preferences file, where ZPreferences keeps its values.
        first.setInt64ForKey("elapsed", 1L << 40, false);
        first.flush();

        ZPreferences second = new ZPreferences(context);
        assertEquals(second, ZPreferences.instance);
        assertTrue(second.hasKey("coins"));
        assertEquals(12, second.getIntForKey("coins", 5));
        assertEquals("om nom", second.getStringForKey("name"));
        assertEquals(0.5f, second.getFloatForKey("ratio", 0.5f), 0f);
        assertEquals(1L << 40, context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getLong("elapsed", 0));
    }
}
