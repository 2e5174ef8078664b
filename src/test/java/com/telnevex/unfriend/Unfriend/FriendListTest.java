/*
 * Drives the FriendList screen under Robolectric against a local host started by Host. Before each
 * test, Host places the host's address in the app's store and the viewer's cookies in
 * CookieManager. Some tests let the screen fetch from that host and wait for the friend count to
 * appear; others first save a list with ListHelper, so the screen opens from the store. Results
 * are checked through the screen's fields, started intents, toasts and dialogs. Robolectric gives
 * each test a fresh store, so writing "premium" before open decides the paid or unpaid path.
 */
package com.telnevex.unfriend.Unfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.telnevex.unfriend.Functions;
import com.telnevex.unfriend.RateDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FacebookStandIn;

@RunWith(RobolectricTestRunner.class)
public class FriendListTest {
    /**
     * Uses the same app store as the screen, so values written here, such as "premium", are the
     * ones the screen reads.
     */
    Application app = RuntimeEnvironment.getApplication();
    Functions functions = new Functions(app);
    FacebookStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = Host.start();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    FriendList open() {
        // setup runs create, start and resume. Draining the main looper afterwards lets posted
        // work finish before any assertion.
        FriendList screen = Robolectric.buildActivity(FriendList.class).setup().get();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        return screen;
    }

    FriendList openFetched() throws Exception {
        final FriendList screen = open();
        // The count text stays empty until the fetch has filled the list, so non-empty text marks
        // the end of loading.
        Host.waitFor(() -> screen.friendsCountTv.getText().length() > 0);
        return screen;
    }

    /** Saves a list of n friends, as a fetch would, Friend 0 the least messaged. */
    void saveFriends(int n) {
        List<ListModel> models = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The fourth argument is set to i, so the saved order is ascending by message count;
            // each friend gets its own id.
            models.add(new ListModel("Friend " + i, String.valueOf(200000 + i), "", i, 0, 0, 0));
        }
        // Stores the list the way a completed fetch would, so open() shows it without contacting
        // the host.
        new ListHelper(app, 0).saveList(models);
    }

    static List<String> names(List<ListModel> models) {
        List<String> names = new ArrayList<>();
        for (ListModel model : models) {
            names.add(model.getName());
        }
        return names;
    }

    /**
     * After a fetch the screen shows the viewer's name and five friends, fewest messages first.
     * The adapter holds the same five, five entries are saved as JSON, and the log strip is
     * collapsed because no removal service is running.
     */
    @Test
    public void opensListFromHostLeastMessagedFirst() throws Exception {
        FriendList screen = openFetched();
        assertEquals("Alex Morgan", screen.nameTv.getText().toString());
        assertEquals("Friends : 5", screen.friendsCountTv.getText().toString());
        assertEquals(Arrays.asList("Dmitri Ivanov", "Björn Lind", "Emma Clarke", "Zoë Adams", "Chloé Martin"),
                names(screen.modelList));
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals(5, new JSONArray(functions.read("100001list_data")).length());
        assertEquals(0, screen.logView.getLayoutParams().height);
    }

    @Test
    public void reopensSavedListWithoutHost() {
        saveFriends(3);
        FriendList screen = open();
        assertEquals("Friends : 3", screen.friendsCountTv.getText().toString());
        assertEquals(0, standIn.getRequests());
    }

    @Test
    public void updateListDropsFriendGoneOnHost() throws Exception {
        final FriendList screen = openFetched();
        // Removes one friend on the host directly through the same graphql endpoint, sending the
        // session cookie and token. The host now has four friends while the screen still shows
        // five.
        Jsoup.connect(standIn.getUrl() + "/api/graphql/").header("cookie", functions.getCookieHeader())
                .data("fb_dtsg", functions.getFbDtsg()).data("doc_id", "4281078165250156")
                .data("variables", "{\"input\":{\"unfriended_user_id\":\"100004\"}}").post();
        // Update fetches again: the count drops to four, and the removed friend leaves both the
        // screen and the stored list.
        screen.updateListBtn.performClick();
        Host.waitFor(() -> screen.friendsCountTv.getText().toString().equals("Friends : 4"));
        assertFalse(names(screen.modelList).contains("Chloé Martin"));
        assertFalse(functions.read("100001list_data").contains("100004"));
    }

    @Test
    public void spinnerTogglesOrder() {
        saveFriends(3);
        FriendList screen = open();
        Spinner spinner = screen.spinner;
        // The false argument skips the animation. Selecting 1 shows the most messaged friend
        // first, and selecting 0 restores the fewest-first order.
        spinner.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(Arrays.asList("Friend 2", "Friend 1", "Friend 0"), names(screen.modelList));
        spinner.setSelection(0, false);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(Arrays.asList("Friend 0", "Friend 1", "Friend 2"), names(screen.modelList));
    }

    @Test
    public void unpaidSelectsFirstForty() {
        // With 45 friends and no premium, the select-all box takes the first 40 in display order,
        // and a second tap clears the selection.
        saveFriends(45);
        FriendList screen = open();
        screen.checkBox.performClick();
        assertEquals(40, screen.adapter.selectedList.size());
        assertEquals(screen.modelList.subList(0, 40), screen.adapter.selectedList);
        screen.checkBox.performClick();
        assertEquals(0, screen.adapter.selectedList.size());
    }

    @Test
    public void paidSelectsTheNumberTyped() {
        // With premium set, the box opens the how-many dialog instead. Entering 201 exceeds the
        // 200 limit and empty text is invalid, and each gets its own toast. Entering 7 selects
        // seven rows and closes the dialog.
        functions.write("premium", "true");
        saveFriends(45);
        FriendList screen = open();
        screen.checkBox.performClick();
        assertTrue(screen.howMany.isShowing());
        screen.countInput.setText("201");
        screen.select.performClick();
        assertEquals("You can not select more then 200 friends", ShadowToast.getTextOfLatestToast());
        screen.countInput.setText("");
        screen.select.performClick();
        assertEquals("Enter a valid input", ShadowToast.getTextOfLatestToast());
        screen.countInput.setText("7");
        screen.select.performClick();
        assertEquals(7, screen.adapter.selectedList.size());
        assertFalse(screen.howMany.isShowing());
    }

    @Test
    public void unfriendRefusesEmptySelectionAndSecondRun() {
        saveFriends(3);
        FriendList screen = open();
        // An empty selection is refused first; then, with all three selected and the service
        // reported running, a second run is refused.
        screen.unfriendBtn.performClick();
        assertEquals("No one is selected", ShadowToast.getTextOfLatestToast());
        screen.checkBox.performClick();
        // Makes ServiceTools.isServiceRunning report UnfriendService as running.
        runningService();
        screen.unfriendBtn.performClick();
        assertEquals("Already removing in background", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidUnfriendOffersPremiumThenRemoverWithAds() {
        saveFriends(3);
        FriendList screen = open();
        screen.checkBox.performClick();
        // Without premium, unfriending shows the offer sheet, and tapping the purchase button
        // leaves isPremium false. Continuing with ads starts Remover with the three selected
        // friends and finishes this screen.
        screen.unfriendBtn.performClick();
        assertTrue(screen.bottomSheetDialog.isShowing());
        screen.purchaseBtn.performClick();
        assertFalse(screen.billingHandeler.isPremium());
        screen.okWith.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Remover.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, ((List<?>) intent.getSerializableExtra("sList")).size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void paidUnfriendStartsRemover() {
        functions.write("premium", "true");
        saveFriends(3);
        FriendList screen = open();
        // Selects two rows directly; with premium, unfriending starts Remover at once with prime
        // set.
        screen.adapter.selectItems(2);
        screen.unfriendBtn.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Remover.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, ((List<?>) intent.getSerializableExtra("sList")).size());
        assertTrue(intent.getBooleanExtra("prime", false));
    }

    @Test
    public void rateDialogShowsOnceAfterRemovals() {
        saveFriends(3);
        RateDialog rateDialog = new RateDialog(app);
        // Five counted removals make canShow true, so the first unfriend tap shows the rate dialog
        // before any selection check.
        for (int i = 0; i < 5; i++) {
            rateDialog.increaseCount();
        }
        FriendList screen = open();
        screen.unfriendBtn.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click handler run before the started activity is read; its market link carries
        // the app's package.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.telnevex.unfriend",
                shadowOf(screen).getNextStartedActivity().getData().toString());
        // rate_shown is now set, so the same tap falls through to the empty-selection toast.
        screen.unfriendBtn.performClick();
        assertEquals("No one is selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logStripShowsBackgroundRemovalAndOpensRemover() throws Exception {
        saveFriends(3);
        // With the service reported running at open, the strip is expanded to logViewHeight and
        // says that removal runs in the background.
        runningService();
        final FriendList screen = open();
        assertEquals("Unfriending in background", screen.logText.getText().toString());
        assertEquals(screen.logViewHeight, screen.logView.getLayoutParams().height);
        Intent intent = new Intent(app, UnfriendService.class)
                .putExtra("sList", new ArrayList<>(Collections.singletonList(
                        new ListModel("Emma Clarke", "100006", "", 12, 0, 0, 0))));
        // Starts the real service with one friend to remove. The strip picks up the service's
        // final message, and tapping the strip opens Remover.
        Robolectric.buildService(UnfriendService.class, intent).create().startCommand(0, 1);
        Host.waitFor(() -> screen.logText.getText().toString().equals("Well done! All selected friends are removed"));
        screen.logView.performClick();
        assertEquals(Remover.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileOpensWebView() {
        saveFriends(3);
        FriendList screen = open();
        // A profile tap shows a dialog whose content is a WebView loading a fixed profile address,
        // not one built from the host setting.
        screen.profileLayout.performClick();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("https://m.facebook.com/profile.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void adBannerOpensStore() {
        saveFriends(3);
        FriendList screen = open();
        // Tapping the banner opens the market page of another package.
        screen.ad.performClick();
        assertEquals("market://details?id=com.cotzero.inscooll",
                shadowOf(screen).getNextStartedActivity().getData().toString());
    }

    void runningService() {
        // The shadow ActivityManager returns exactly this list from getRunningServices, so
        // UnfriendService is the only service that appears to be running.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, UnfriendService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }
}
