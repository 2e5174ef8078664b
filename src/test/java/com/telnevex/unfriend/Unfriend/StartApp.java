package com.telnevex.unfriend.Unfriend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FacebookStandIn;

/**
 * Starts the app in its host (Robolectric) against the stand-in, and prints what the friend list
 * shows. Not part of the default test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        FacebookStandIn standIn = Host.start();
        final FriendList screen = Robolectric.buildActivity(FriendList.class).setup().get();
        Host.waitFor(() -> screen.friendsCountTv.getText().length() > 0);
        System.out.println(screen.nameTv.getText());
        System.out.println(screen.friendsCountTv.getText());
        for (ListModel model : screen.modelList) {
            System.out.println(model.getName() + "  Messages : " + model.getMessageCount());
        }
        standIn.stop();
    }
}
