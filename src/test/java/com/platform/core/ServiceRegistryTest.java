/*
 * Checks how ServiceRegistry scopes registrations around an activity, how getContext keeps the
 * first activity's application context even after a second activity is set, and what reset clears.
 * The test expects a registerWithClass value to outlive reset, while a registerInstance value made
 * with an activity set is gone after reset, even when the same activity is set again.
 */
package com.platform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceRegistryTest {
    private final ServiceRegistry registry = ServiceRegistry.getInstance();

    @After
    public void tearDown() {
        registry.reset();
    }

    @Test
    public void globalBeforeAnActivityScopedAfterAndResetKeepsGlobals() {
        // The registry is a process-wide singleton, so state left by other tests is cleared first.
        registry.reset();
        registry.registerWithClass(Integer.class, 1);
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        registry.setActivity(first);
        registry.registerWithClass(Integer.class, 2);
        registry.registerInstance("scoped");
        assertEquals(Integer.valueOf(2), registry.get(Integer.class));
        assertEquals("scoped", registry.get(String.class));
        assertSame(first.getApplicationContext(), registry.getContext());

        registry.setActivity(Robolectric.buildActivity(Activity.class).create().get());
        assertSame(first.getApplicationContext(), registry.getContext());

        registry.reset();
        assertNull(registry.getActivity());
        assertNull(registry.getContext());
        assertEquals(Integer.valueOf(2), registry.get(Integer.class));
        registry.setActivity(first);
        // Setting the same activity again after reset does not bring back the registration made
        // through registerInstance.
        assertNull(registry.get(String.class));
    }
}
