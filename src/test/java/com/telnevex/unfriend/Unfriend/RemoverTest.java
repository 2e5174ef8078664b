/*
 * Runs the Remover screen under Robolectric against the local host from Host. Three friends are
 * saved first, so each removal can be checked against both the host and the stored list. Without
 * premium the screen removes the selection itself and writes each step to logText; with premium it
 * passes the selection to UnfriendService. Further tests cover recreating the screen mid-pass, a
 * failed removal, and the banner, stop and back paths to FriendList.
 */
package com.telnevex.unfriend.Unfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.widget.TextView;

import com.telnevex.unfriend.Functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.FacebookStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoverTest {
    Application app = RuntimeEnvironment.getApplication();
    Functions functions = new Functions(app);
    FacebookStandIn standIn;
    /**
     * Ids 100002 and 100003 are the ones checked on the host with isFriend; the message counts are
     * 57 and 3.
     */
    ListModel zoe = new ListModel("Zoë Adams", "100002", "", 57, 0, 0, 0);
    ListModel bjorn = new ListModel("Björn Lind", "100003", "", 3, 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        standIn = Host.start();
        // The third friend is never selected, so it must stay both on the host and in the stored
        // list.
        new ListHelper(app, 0).saveList(Arrays.asList(bjorn, zoe, new ListModel("Dmitri Ivanov", "100005", "", 0, 0, 0, 0)));
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** The selection as FriendList hands it on, parcelled as Android does between components. */
    Intent selection(ListModel... models) {
        // The list travels as a Serializable extra under "sList".
        Intent intent = new Intent(app, Remover.class).putExtra("sList", new ArrayList<>(Arrays.asList(models)));
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a Parcel and reading it back gives Remover its own copies of the
        // models, as delivery between components would, rather than the test's instances.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    Remover open(Intent intent) {
        return Robolectric.buildActivity(Remover.class, intent).setup().get();
    }

    @Test
    public void unpaidRemovesEachSelectedFriend() throws Exception {
        final Remover remover = open(selection(zoe, bjorn));
        // Removal follows the given order, zoe first, and the log counts down with "1 left". Both
        // friends leave the host and the store, and rate_count reaches 2, one per successful
        // removal.
        Host.waitFor(() -> remover.logText.contains("Well done! All selected friends are removed"));
        for (String line : new String[]{"You selected 2 friends", "Removing Zoë Adams from friend list",
                "Removed successfully Zoë Adams from friend list", "1 left", "Removed successfully Björn Lind from friend list"}) {
            assertTrue(line, remover.logText.contains(line));
        }
        assertFalse(standIn.isFriend("100002"));
        assertFalse(standIn.isFriend("100003"));
        assertTrue(standIn.isFriend("100005"));
        String saved = functions.read("100001list_data");
        assertFalse(saved.contains("100002") || saved.contains("100003"));
        assertTrue(saved.contains("100005"));
        assertEquals("2", functions.read("rate_count"));
    }

    @Test
    public void recreatedScreenStopsTheEarlierPass() throws Exception {
        ActivityController<Remover> controller = Robolectric.buildActivity(Remover.class, selection(zoe, bjorn)).setup();
        // recreate destroys the first instance, whose pass ends with a "Stopped" toast, while the
        // new instance still removes the friends.
        final Remover remover = controller.recreate().get();
        Host.waitFor(() -> remover.logText.contains("Well done!"));
        assertEquals("Stopped", ShadowToast.getTextOfLatestToast());
        assertFalse(standIn.isFriend("100003"));
    }

    @Test
    public void refusedRemovalIsLogged() throws Exception {
        // Removing this id fails on the host, so the log shows an error and rate_count is never
        // written; it reads back as "null".
        final Remover remover = open(selection(new ListModel("Farid Haddad", "100007", "", 9, 0, 0, 0)));
        Host.waitFor(() -> remover.logText.contains("Well done!"));
        assertTrue(remover.logText.contains("Error while Removing Farid Haddad from friend list"));
        assertEquals("null", functions.read("rate_count"));
    }

    @Test
    public void bannerExplainsAndStopAndBackReturnToList() {
        // Opened without a selection. The banner shows the explanation alert, and Stop returns to
        // FriendList and finishes this screen.
        Remover remover = open(new Intent(app, Remover.class));
        remover.ad.performClick();
        assertTrue(remover.alert.isShowing());
        assertEquals("Please understand!",
                ((TextView) remover.alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        remover.stop.performClick();
        assertEquals(FriendList.class.getName(), shadowOf(remover).getNextStartedActivity().getComponent().getClassName());
        assertTrue(remover.isFinishing());

        remover = open(new Intent(app, Remover.class));
        // Back also returns to FriendList and leaves shouldrun false.
        remover.onBackPressed();
        assertEquals(FriendList.class.getName(), shadowOf(remover).getNextStartedActivity().getComponent().getClassName());
        assertFalse(remover.shouldrun);
    }

    @Test
    public void paidHandsSelectionToService() {
        functions.write("premium", "true");
        // With premium, the screen logs the count and starts UnfriendService with the selection.
        // Robolectric records the service start without running it, so the host still has the
        // friend.
        Remover remover = open(selection(zoe, bjorn));
        assertTrue(remover.logText.contains("You selected 2 friends"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UnfriendService.class.getName(), service.getComponent().getClassName());
        assertEquals(2, ((List<?>) service.getSerializableExtra("sList")).size());
        assertTrue(standIn.isFriend("100002"));
    }
}
