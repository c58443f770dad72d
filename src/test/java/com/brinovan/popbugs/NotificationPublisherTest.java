/*
 * Sends broadcasts to the NotificationPublisher receiver with an id, title and text as extras,
 * then inspects what the shadow NotificationManager holds. broadcast idles the main looper so the
 * receiver has run before any assertion. A valid broadcast must post an auto-cancelling
 * notification whose tap opens MainActivity. A zero id, an empty title or an empty text must post
 * nothing.
 */
package com.brinovan.popbugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));

    private void broadcast(int id, String title, String text) {
        app.sendBroadcast(new Intent(app, NotificationPublisher.class).putExtra("notification-id", id)
                .putExtra("notification-title", title).putExtra("notification-text", text));
        // Delivering the broadcast needs this idle; without it the receiver would not have run
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastPostsNotificationOpeningGame() {
        broadcast(7, "Bugs are back", "Come and pop them");
        Notification n = nm.getNotification(7);
        assertEquals("Bugs are back", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come and pop them", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void zeroIdOrEmptyTitleOrTextPostsNothing() {
        broadcast(0, "Bugs are back", "Come and pop them");
        broadcast(3, "", "Come and pop them");
        broadcast(4, "Bugs are back", "");
        // None of the three broadcasts posted, so the manager holds nothing.
        assertEquals(0, nm.size());
    }
}
