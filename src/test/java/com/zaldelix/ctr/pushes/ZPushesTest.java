/*
 * Checks the notification ZPushes.sendNotification posts for a push bundle and the intent its
 * content PendingIntent launches. Both are read back from Robolectric's NotificationManager by the
 * id they were posted under.
 */
package com.zaldelix.ctr.pushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZPushesTest {
    private static Notification send(Bundle extras, int id) {
        Context context = RuntimeEnvironment.getApplication();
        ZPushes.sendNotification(context, extras, id);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private static Intent launch(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aNotificationFromAPushBundle() {
        Bundle shop = new Bundle();
        // The text comes from payload here and from message in the second bundle; the upper-case P
        // key becomes the intent's lower-case p extra.
        shop.putString("payload", "Candy time");
        shop.putString("P", "abcdef");
        shop.putString(ZPushes.SHOP_KEY, "true");
        // Sounds switched off leaves only DEFAULT_LIGHTS; the second bundle sets no sounds key and
        // gets sound and lights together.
        shop.putBoolean(ZPushes.SOUNDS_KEY, false);
        Notification first = send(shop, 1);
        assertEquals("Candy time", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Experiments", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.DEFAULT_LIGHTS, first.defaults);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("drawable", context.getResources().getResourceTypeName(first.getSmallIcon().getResId()));
        assertNotNull(first.getLargeIcon());
        // The launch intent targets CtrActivity and carries both the shop flag and the
        // started-from-notification marker as the string true.
        Intent intent = launch(first);
        assertEquals("com.zaldelix.ctr.CtrActivity", intent.getComponent().getClassName());
        assertEquals("abcdef", intent.getCharSequenceExtra("p").toString());
        assertEquals("true", intent.getStringExtra(ZPushes.SHOP_KEY));
        assertEquals("true", intent.getStringExtra(ZPushes.STARTED_FROM_NOTIFICATION));

        Bundle plain = new Bundle();
        plain.putString("message", "Come back");
        // A lower-case p key is not carried over, so p comes out empty, and without a shop key the
        // intent gets no shop extra.
        plain.putString("p", "abcde");
        Notification second = send(plain, 2);
        assertEquals("Come back", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, second.defaults);
        assertEquals("", launch(second).getCharSequenceExtra("p").toString());
        assertNull(launch(second).getStringExtra(ZPushes.SHOP_KEY));
    }
}
