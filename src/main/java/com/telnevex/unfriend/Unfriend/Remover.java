/*
 * Removes the friends chosen on the previous screen and shows progress in a text log, newest line
 * first. A premium user's list goes to UnfriendService, and any String posted on the EventBus is
 * added to the log. For everyone else a RemoveAs task sends one unfriend request per friend
 * through Remove, waits a random pause between friends and takes a longer break after every ninth.
 * The volatile shouldrun flag is the only link between the UI and that loop: the stop button, back
 * press and onDestroy clear it, and the loop reads it once per friend.
 */
package com.telnevex.unfriend.Unfriend;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.appodeal.ads.Appodeal;
import com.telnevex.unfriend.AdHelper;
import com.telnevex.unfriend.BillingHandeler;
import com.telnevex.unfriend.BillingInterface;
import com.telnevex.unfriend.Functions;
import com.telnevex.unfriend.R;
import com.telnevex.unfriend.RateDialog;

import java.io.Serializable;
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

public class Remover extends AppCompatActivity implements BillingInterface {
    /**
     * Bound to the main looper in onCreate, so work RemoveAs posts here runs on the UI thread.
     */
    Handler handler;

    RateDialog rateDialog;
    ListHelper listHelper;
    Functions functions;
    /**
     * Filled by RemoveAs.onPreExecute before the background loop starts, and Remove puts dtsg into
     * every request.
     */
    String dtsg,userId,xs;
    /**
     * Volatile because the main thread writes it while the RemoveAs background thread reads it.
     */
    volatile Boolean shouldrun=true;
    TextView log;
    AlertDialog alert;
    List<ListModel>slist,itemList;
    Button stop;
    private String int_id="int1";
    RelativeLayout ad;
    int adshow=1;
    int cou=0;
    BillingHandeler billingHandeler;


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The loop checks this only before each friend, so a request or pause already under way
        // still runs to its end.
        shouldrun=false;
        Intent intent=new Intent(getApplicationContext(),FriendList.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unfriend_main);
        EventBus.getDefault().register(this);

        Intent intent=getIntent();

        // init runs here, before the isPremium check that picks between the service and the local
        // task.
        billingHandeler=new BillingHandeler(this);
        billingHandeler.init();

        ad=findViewById(R.id.ad);

        // The unchecked cast fails quietly: any exception leaves slist null, and then nothing is
        // started.
        try {
            slist=(List<ListModel>) intent.getSerializableExtra("sList");
        }catch (Exception e){

        }
        stop=findViewById(R.id.stop);
        functions=new Functions(this);
        handler=new Handler(getMainLooper());
        log=findViewById(R.id.log);
        listHelper=new ListHelper(this,0);

        rateDialog =new RateDialog(this);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every String subscriber gets this, including this activity's own onMessageEvent,
                // which logs it before finish runs.
                EventBus.getDefault().post("stop");
                shouldrun=false;
                Intent intent= new Intent(getApplicationContext(),FriendList.class);
                startActivity(intent);
                finish();
            }
        });

        // Explains the slow pace; it is shown only when the ad view is tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please understand!");
        builder.setMessage("If we make this process so fast then facebook will lock your account for suspicious activity! So we had to make this process slow.")
                .setCancelable(false)
                .setPositiveButton("I understood", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alert= builder.create();

        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.show();

            }
        });

        if (slist!=null){
            setLog("You selected "+slist.size()+" friends");
            // Premium: the service does the work and progress reaches this screen only through
            // EventBus messages. Otherwise the removal runs in this activity.
            if (billingHandeler.isPremium()){
                Intent serviceIntent=new Intent(this,UnfriendService.class);
                // Casting is allowed because the list came from getSerializableExtra.
                serviceIntent.putExtra("sList", (Serializable) slist);
                startService(serviceIntent);

            }else {
                new RemoveAs().execute();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running RemoveAs stops at its next item, so a recreated screen's pass is the only one.
        shouldrun=false;
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery keeps setLog's TextView update on the UI thread.
     */
    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onMessageEvent(String message){
        setLog(message);
    }

    @Override
    public void onSkuListGet(List<SkuDetails> skuDetailsList) {

    }

    @Override
    public void onPurchase() {

    }

    /**
     * Cleared in onPause and set in onResume, and read before an ad is shown so one appears only
     * while this screen is in front.
     */
    boolean isOnActivity=true;

    @Override
    protected void onPause() {
        super.onPause();
        isOnActivity=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnActivity=true;
    }


    String logText="";
    /**
     * Puts each new line at the top: logging "a" and then "b" gives "b\na\n". Any exception from
     * setText is swallowed.
     */
    public void setLog(String text){
        logText=text+"\n"+logText;
        try {
            log.setText(logText);
        }catch (Exception e){

        }
    }

    /**
     * onPreExecute runs on the UI thread before doInBackground, so the cookie values and token are
     * ready before the first request.
     */
    class RemoveAs extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] objects) {
            int count=0;

            for (final ListModel model:slist){
                if (shouldrun){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            setLog("Removing "+model.getName()+" from friend list");

                        }
                    });
                    // Blocks this background thread until Remove finishes. On success the friend's
                    // id is also passed to listHelper.removeFromLocal.
                    if (unfriend(model.getId())){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                rateDialog.increaseCount();
                                setLog("Removed successfully "+model.getName()+" from friend list");
                                try {
                                    listHelper.removeFromLocal(model.getId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else {

                       handler.post(new Runnable() {
                           @Override
                           public void run() {
                               try {
                                   setLog("Error while Removing "+model.getName()+" from friend list");
                               }catch (Exception e){

                               }
                           }
                       });
                    }
                }else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Remover.this, "Stopped", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return null;
                }

                // Friends still left after this one: with 5 selected, the first pass (count 0)
                // gives 4 and the fifth gives 0.
                final int i=slist.size()-count-1;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (i==0){
                            setLog("Well done! All selected friends are removed\n");
                            stop.setText("Go To Home");
                        }else {
                            setLog(i+" left\n");

                        }
                    }
                });

                // The last friend ends the task here, before any pause.
                if (i==0){
                    return null;
                }

                count++;

                // random delay between requests so the account is not flagged
                try {
                    // nextInt(3500) gives 0 to 3499, so each pause lasts 2500 to 5999 ms.
                    Thread.sleep(new Random().nextInt(3500)+2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (count>=0){
                    // count has already been increased, so this holds after the 9th, 18th and
                    // later friends and adds 14 seconds of rest, with an ad in between for
                    // non-premium users.
                    if (count%9==0){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setLog("\nTaking a rest. Otherwise Facebook will block your account\nUntil then, watch an ad\n");
                            }
                        });


                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }


                        if (!billingHandeler.isPremium()){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isOnActivity){

                                        AdHelper.showAd(Remover.this);
                                    }
                                }
                            });
                        }

                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                    }
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            if (!billingHandeler.isPremium()){

                Appodeal.show(Remover.this,Appodeal.INTERSTITIAL);
            }


            userId=functions.getCookie().c_user;
            xs =functions.getCookie().xs;
            dtsg=functions.getFbDtsg();
            super.onPreExecute();
        }
    }


    /**
     * Uses a new single-thread executor for each call; shutdown still lets the submitted task run.
     * future.get blocks the caller, and any exception it throws is logged and turned into false.
     */
    public Boolean unfriend(String id){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executor.submit(new Remove(id));
        executor.shutdown();
        try {
            return future.get();
        } catch (Exception e) {
            setLog(e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends one unfriend request for the given id as a browser-style form POST to the host's
     * graphql endpoint.
     */
    class Remove implements Callable<Boolean> {
        String id;
        public Remove(String id) {
            this.id=id;

        }

        @Override
        public Boolean call() throws Exception {
            HashMap<String,String> headers=new HashMap<>();

            headers.put("accept", "*/*");
            headers.put("accept-language", "en-US,en;q=0.9");
            headers.put("content-type","application/x-www-form-urlencoded");
            headers.put("origin", "https://www.facebook.com");
            headers.put("referer", "https://www.facebook.com/friends/list");
            headers.put("sec-fetch-dest", "empty");
            headers.put("sec-fetch-mode", "cors");
            headers.put("sec-fetch-site", "same-origin");
            headers.put("viewport-width", "1496");
            headers.put("user-agent",functions.getUserAgent() );
            headers.put("cookie",functions.getCookieHeader());

            HashMap<String,String> formData=new HashMap<>();
            formData.put("av",functions.getCookie().c_user);
            formData.put("dpr","1.5");
            formData.put("fb_dtsg",dtsg);
            formData.put("jazoest","22673");
            formData.put("fb_api_caller_class","RelayModern");
            formData.put("fb_api_req_friendly_name","FriendingCometUnfriendMutation");
            // The id is inserted into this JSON text without escaping, so it must not contain
            // quote or backslash characters.
            formData.put("variables","{\"input\":{\"source\":\"friending_jewel\",\"unfriended_user_id\":\""+id+"\",\"actor_id\":\""+functions.getCookie().c_user+"\",\"client_mutation_id\":\"1\"},\"scale\":1}");
            formData.put("doc_id","4281078165250156");
            formData.put("server_timestamps","true");

            try {
                // Jsoup throws on non-2xx status by default, so true means a 2xx reply. The body
                // is logged under "post_data" and not checked further.
                Connection.Response response=Jsoup.connect(functions.getHost()+"/api/graphql/").userAgent(functions.getUserAgent()).data(formData).headers(headers).method(Connection.Method.POST).execute();

                Log.i("post_data",response.body());
                return true;
            }
            catch (Exception e){

                e.printStackTrace();
            }
            return false;
        }
    }

}
