/*
 * Robolectric tests that start UnfriendService with an intent carrying ListModel entries under
 * "sList", run it against the local HTTP server returned by Host.start, and check the notification
 * with id 1 and the server's friend set. setUp clears the service's static mNotifyManager and
 * mBuilder by reflection before every test, and tearDown stops the server, so each test begins
 * with no leftover notification objects.
 */
package com.telnevex.unfriend.Unfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.FacebookStandIn;

@RunWith(RobolectricTestRunner.class)
public class UnfriendServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    FacebookStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = Host.start();
        // The service keeps its notification manager and builder for the process; each test is a
        // new process here.
        for (String name : new String[]{"mNotifyManager", "mBuilder"}) {
            Field field = UnfriendService.class.getDeclaredField(name);
            field.setAccessible(true);
            // Passing null as the instance works only while both fields are static; on an instance
            // field Field.set with a null target throws NullPointerException.
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Flags 0 and start id 1; a test that sends a second command must give a new start id, as the
     * first test does with 2.
     */
    ServiceController<UnfriendService> start(ListModel... models) {
        Intent intent = new Intent(app, UnfriendService.class).putExtra("sList", new ArrayList<>(Arrays.asList(models)));
        return Robolectric.buildService(UnfriendService.class, intent).create().startCommand(0, 1);
    }

    Notification notification() {
        return shadowOf(manager).getNotification(1);
    }

    /**
     * Gives "" while no notification with id 1 has been posted, so a waitFor condition can poll
     * this before the service posts anything; a missing extra comes back as the text "null".
     */
    String text(String key) {
        Notification notification = notification();
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void removesInBackgroundWithProgressOnChannel() throws Exception {
        ServiceController<UnfriendService> service = start(new ListModel("Zoë Adams", "100002", "", 57, 0, 0, 0),
                new ListModel("Björn Lind", "100003", "", 3, 0, 0, 0));
        service.startCommand(0, 2);
        // The foreground id must be 1, the same id notification() reads from the manager.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(manager.getNotificationChannel("Operation"));
        Host.waitFor(() -> text(Notification.EXTRA_TITLE).equals("Unfriend completed"));
        assertEquals("Operation", notification().getChannelId());
        assertFalse(standIn.isFriend("100002"));
        assertFalse(standIn.isFriend("100003"));
    }

    @Test
    public void stopPostEndsWithCountLeft() throws Exception {
        // Three friends are queued so the run can be caught part way, after one removal and before
        // the others.
        start(new ListModel("Zoë Adams", "100002", "", 57, 0, 0, 0), new ListModel("Björn Lind", "100003", "", 3, 0, 0, 0),
                new ListModel("Chloé Martin", "100004", "", 120, 0, 0, 0));
        // "2 left" means one of the three has gone, so at this point 100002 should be removed and
        // 100003 and 100004 still friends, which the checks below expect.
        Host.waitFor(() -> text(Notification.EXTRA_TEXT).equals("2 left\n"));
        EventBus.getDefault().post("stop");
        // The title and text are checked right after the post, with no wait, while the toast below
        // is waited for.
        assertEquals("Unfriend process is stopped", text(Notification.EXTRA_TITLE));
        assertEquals("2 friends were left to unfriend", text(Notification.EXTRA_TEXT));
        Host.waitFor(() -> "Stopped".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(standIn.isFriend("100002"));
        assertTrue(standIn.isFriend("100003"));
        assertTrue(standIn.isFriend("100004"));
    }
}
