/*
 * Runs a foreground service that takes a serialized friend list from its start intent and removes
 * each entry in turn on an AsyncTask. Each removal is a form POST run through a single-thread
 * executor. Progress goes to one shared notification (id 1) and is also posted as String events on
 * EventBus. The service listens on that same bus for a "stop" message. The shouldrun flag, set on
 * the main thread and read by the background loop, ends the run at the next entry. The remaining
 * count lets the stop message report how many entries were left.
 */
package com.telnevex.unfriend.Unfriend;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.telnevex.unfriend.Functions;
import com.telnevex.unfriend.R;

import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class UnfriendService extends Service {
    /**
     * Set from the start intent's "sList" extra; if reading it throws, the field keeps its earlier
     * value.
     */
    List<ListModel> slist;
    /**
     * Volatile because onStop writes it on the main thread while the background loop reads it
     * before each entry.
     */
    volatile boolean shouldrun = true;
    String userId, xs, dtsg;
    /**
     * Written by the background loop after each entry and read by onStop on the main thread; it
     * stays 0 until the first entry is done.
     */
    int remaining = 0;
    Functions functions;
    ListHelper listHelper;
    Handler handler;

    /**
     * Both fields are static, so they outlive a single service instance. The update, completion
     * and stop methods rely on createNotification having set them first.
     */
    private static NotificationManager mNotifyManager;
    private static NotificationCompat.Builder mBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called from the background loop only when no entries remain after the current one.
     */
    void onComplete() {
        mBuilder.setContentText("All selected friends are removed successfully")
                .setContentTitle("Unfriend completed")
                .setOngoing(false);
        // Every update uses the foreground notification's id 1, so each notify replaces the
        // previous one.
        mNotifyManager.notify(1, mBuilder.build());
    }

    /**
     * The builder is built only once per process. Each call sets its running title, text and
     * ongoing state again, so a new run does not keep an earlier run's end state.
     */
    NotificationCompat.Builder createNotification() {
        // Tapping the notification opens the Remover activity.
        Intent notificationIntent = new Intent(this, Remover.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_MUTABLE);
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // Notification channels exist only from Android O; on older versions the builder's channel
        // id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyManager.createNotificationChannel(new NotificationChannel("Operation", "Operation", NotificationManager.IMPORTANCE_LOW));
        }
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(this, "Operation");
        }
        mBuilder.setContentTitle("Unfriend app running in  background")
                .setContentText("Removing friends")
                .setContentIntent(pendingIntent)
                .setSound(null)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                // Set the icon
                .setSmallIcon(R.drawable.ic_launcher_foreground);
        return mBuilder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Flag 0 detaches the foreground state but leaves the last notification posted, which is
        // why the completion and stop texts set ongoing to false.
        stopForeground(0);
    }

    /**
     * Receives every String posted on the default bus, including this service's own progress
     * messages; only "stop" has an effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        if (message.equals("stop")) {
            onStop(remaining);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a run is going on is ignored, so only one removal task runs.
        if (EventBus.getDefault().isRegistered(this)) {
            return START_NOT_STICKY;
        }
        EventBus.getDefault().register(this);
        functions = new Functions(getApplicationContext());
        listHelper = new ListHelper(this, 0);
        handler = new Handler(Looper.getMainLooper());
        try {
            slist = (List<ListModel>) intent.getSerializableExtra("sList");
        } catch (Exception e) {

        }
        // The foreground notification must be up before the long background task starts.
        startForeground(1, createNotification().build());
        new RemoveAs().execute();
        return START_NOT_STICKY;
    }

    /**
     * The parameter hides the field. Clearing shouldrun does not cut short a removal or sleep
     * already in progress; the loop breaks only at its next check. stopSelf leads to onDestroy,
     * which unregisters from the bus.
     */
    void onStop(int remaining) {
        shouldrun = false;
        stopSelf();
        mBuilder.setContentText(remaining + " friends were left to unfriend")
                .setContentTitle("Unfriend process is stopped")
                .setOngoing(false);
        mNotifyManager.notify(1, mBuilder.build());
    }

    /**
     * Blocks the calling thread until the Remove task finishes. Shutting down right after submit
     * lets the executor's thread end once the task completes. An exception from get is posted as
     * text on the bus and gives false.
     */
    public Boolean unfriend(String id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executor.submit(new Remove(id));
        executor.shutdown();
        try {
            return future.get();
        } catch (Exception e) {
            EventBus.getDefault().post(e.toString());
            e.printStackTrace();
        }
        return false;
    }

    void updateNotificationMessage(String message) {
        mBuilder.setContentText(message);
        mNotifyManager.notify(1, mBuilder.build());
    }

    void updateNotificationTitle(String title) {
        mBuilder.setContentTitle(title);
        mNotifyManager.notify(1, mBuilder.build());
    }

    class RemoveAs extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            // finished counts the entries done before the current one, so remaining = size -
            // finished - 1. With 10 entries the first pass gives 9 and the last gives 0.
            int finished = 0;
            // Each entry goes through title update, bus post, removal and result message, then
            // either a paced wait or the completion branch.
            for (ListModel model : slist) {
                if (!shouldrun) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UnfriendService.this, "Stopped", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                String p = "Removing " + model.getName() + " from friend list";
                updateNotificationTitle(p);
                EventBus.getDefault().post(p);
                // The local copy of the list is changed only when the request succeeded.
                if (unfriend(model.getId())) {
                    String d = "Removed successfully " + model.getName() + " from friend list";
                    updateNotificationTitle(d);
                    EventBus.getDefault().post(d);
                    try {
                        listHelper.removeFromLocal(model.getId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        String d = "Error while Removing " + model.getName() + " from friend list";
                        updateNotificationTitle(d);
                        EventBus.getDefault().post(d);
                    } catch (Exception e) {

                    }
                }
                // The completion branch below is chosen when this is the last entry, because
                // remaining is then 0.
                remaining = slist.size() - finished - 1;
                if (remaining != 0) {
                    String message = remaining + " left\n";
                    updateNotificationMessage(message);
                    EventBus.getDefault().post(message);
                    // Random delay between removals
                    try {
                        // The wait lies between 3000 and 7999 ms.
                        Thread.sleep(new Random().nextInt(5000) + 3000);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    // Incremented only on the non-final branch, so it counts entries followed by a
                    // wait.
                    finished++;
                    if (finished >= 0) {
                        // After every 9th entry the loop rests 20 s; at multiples of 36 it first
                        // adds 100 s. For example, after entry 9 it rests 20 s, and after entry 36
                        // it rests 120 s.
                        if (finished % 9 == 0) {
                            updateNotificationTitle("\nTaking a rest. Otherwise Facebook will block your account\n");
                            EventBus.getDefault().post("\nTaking a rest. Otherwise Facebook will block your account\n");
                            if (finished % 36 == 0) {
                                try {
                                    Thread.sleep(100000);
                                } catch (InterruptedException interruptedException) {
                                    interruptedException.printStackTrace();
                                }
                            }
                            try {
                                Thread.sleep(20000);
                            } catch (InterruptedException interruptedException) {
                                interruptedException.printStackTrace();
                            }
                        }
                    }
                } else {
                    EventBus.getDefault().post("Well done! All selected friends are removed\n");
                    // The notification is updated before stopping, and stopForeground(0) keeps
                    // that final text visible.
                    onComplete();
                    stopSelf();
                    stopForeground(0);
                    break;
                }
            }
            return null;
        }

        /**
         * Runs on the thread that called execute, before doInBackground, so Remove can read dtsg.
         */
        @Override
        protected void onPreExecute() {
            userId = functions.getCookie().c_user;
            xs = functions.getCookie().xs;
            dtsg = functions.getFbDtsg();
            super.onPreExecute();
        }
    }

    /**
     * Sends one unfriend request. It returns true when Jsoup completes the POST without throwing;
     * by default Jsoup throws on HTTP error statuses. The response body is only logged and not
     * checked.
     */
    class Remove implements Callable<Boolean> {
        String id;

        public Remove(String id) {
            this.id = id;
        }

        @Override
        public Boolean call() throws Exception {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("accept", "*/*");
            headers.put("accept-language", "en-US,en;q=0.9");
            headers.put("content-type", "application/x-www-form-urlencoded");
            headers.put("origin", "https://www.facebook.com");
            headers.put("referer", "https://www.facebook.com/friends/list");
            headers.put("sec-fetch-dest", "empty");
            headers.put("sec-fetch-mode", "cors");
            headers.put("sec-fetch-site", "same-origin");
            headers.put("viewport-width", "1496");
            headers.put("user-agent", functions.getUserAgent());
            headers.put("cookie", functions.getCookieHeader());

            HashMap<String, String> data = new HashMap<>();
            // The actor id is read from the cookie again on every call, not taken from the userId
            // field.
            data.put("av", functions.getCookie().c_user);
            data.put("dpr", "1.5");
            data.put("fb_dtsg", dtsg);
            data.put("jazoest", "22673");
            data.put("fb_api_caller_class", "RelayModern");
            data.put("fb_api_req_friendly_name", "FriendingCometUnfriendMutation");
            // Built by string concatenation, so the id is inserted into the JSON as is, without
            // escaping.
            data.put("variables", "{\"input\":{\"source\":\"friending_jewel\",\"unfriended_user_id\":\"" + id + "\",\"actor_id\":\"" + functions.getCookie().c_user + "\",\"client_mutation_id\":\"1\"},\"scale\":1}");
            data.put("doc_id", "4281078165250156");
            data.put("server_timestamps", "true");

            try {
                // Posts to the host given by functions plus /api/graphql/; the form fields above
                // are sent as the URL-encoded body.
                Connection.Response response = Jsoup.connect(functions.getHost() + "/api/graphql/")
                        .userAgent(functions.getUserAgent())
                        .data(data)
                        .headers(headers)
                        .method(Connection.Method.POST)
                        .execute();
                Log.i("post_data", response.body());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
