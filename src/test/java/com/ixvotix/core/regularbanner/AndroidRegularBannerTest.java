/*
 * Drives a banner subclass through show, click and hide, and checks the child count of the
 * RelativeLayout held in ServiceRegistry. Show and hide work is posted to the main looper, so each
 * step idles that looper before it asserts. Clicks are recorded in the subclass together with the
 * name of the thread they arrive on. The last step registers null for the layout and checks that a
 * later show adds nothing.
 */
package com.ixvotix.core.regularbanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvotix.core.ZAdContext;
import com.platform.core.ServiceRegistry;
import com.zaldelix.ctr.GameScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidRegularBannerTest {
    private GameScreen screen;
    private ZAdContext context;

    @Before
    public void setUp() {
        screen = new GameScreen();
        context = ServiceRegistry.getInstance().get(ZAdContext.class);
    }

    @After
    public void tearDown() {
        GameScreen.closeAll();
    }

    /** A banner as an ad module makes one. */
    static class TestBanner extends AndroidRegularBanner {
        final List<String> clicks = new ArrayList<>();

        TestBanner(ZAdContext context) {
            super(context);
        }

        @Override
        protected void nativeOnClick() {
            // The thread name is what the test checks, so the click must reach the module on the
            // game thread and not on the thread that called onClick.
            clicks.add(Thread.currentThread().getName());
        }
    }

    @Test
    public void theBannerIsShownOnceHiddenOnceAndClicksReachTheModule() {
        RelativeLayout layout = ServiceRegistry.getInstance().get(RelativeLayout.class);
        int before = layout.getChildCount();
        TestBanner banner = new TestBanner(context);
        View ad = new View(screen.activity);
        List<Integer> extra = new ArrayList<>();
        // The callback records the child count when it runs, and the expected value is before + 1,
        // so it runs only after the view is in the layout; the second show of the same view must
        // neither add a child nor run its callback.
        banner.showBanner(ad, () -> extra.add(layout.getChildCount()));
        banner.showBanner(ad, () -> extra.add(-1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, layout.getChildCount());
        assertEquals(List.of(before + 1), extra);

        banner.onClick();
        // An empty task on the game thread, queued after the click, so the click forwarded there
        // has run before the list is read.
        screen.onGameThread(() -> { });
        assertEquals(1, banner.clicks.size());
        assertTrue(banner.clicks.get(0).startsWith("GLThread"));

        banner.hideBanner(ad);
        // A second hide of the same view must be a no-op: the count returns to before, not one
        // below it.
        banner.hideBanner(ad);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, layout.getChildCount());

        // With the registry entry cleared, the local layout still refers to the old layout, which
        // must stay unchanged by the show that follows.
        ServiceRegistry.getInstance().registerWithClass(RelativeLayout.class, null);
        banner.showBanner(new View(screen.activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, layout.getChildCount());
    }
}
