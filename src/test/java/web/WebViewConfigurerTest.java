/*
 * Checks under Robolectric that WebViewConfigurer.configure makes a fresh WebView fill its parent,
 * run JavaScript, autoplay media without a user gesture, and drop its vertical scroll bar and
 * touch focus. It also checks that Visibility.Companion.fromValue maps known numbers to states and
 * any other number to Hidden.
 */
package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import visibility.Visibility;

@RunWith(RobolectricTestRunner.class)
public class WebViewConfigurerTest {
    @Test
    public void configuresAFullScreenScriptedView() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        WebViewConfigurer.configure(view);
        // A new view has no layout params, so this also shows that configure sets them.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertFalse(view.getSettings().getMediaPlaybackRequiresUserGesture());
        assertFalse(view.isVerticalScrollBarEnabled());
        assertFalse(view.isFocusableInTouchMode());
    }

    @Test
    public void visibilityFromValueFallsBackToHidden() {
        assertEquals(Visibility.VisibleWithDelay, Visibility.Companion.fromValue(1));
        assertTrue(Visibility.Companion.fromValue(2).isVisible());
        assertEquals(Visibility.Hidden, Visibility.Companion.fromValue(7));
    }
}
