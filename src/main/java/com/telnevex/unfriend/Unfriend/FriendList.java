/*
 * Shows the signed-in user's friend list, lets the user select friends and hands that selection to
 * the Remover screen. ListHelper builds or loads the list and reports back through the
 * ListGeneratorProgress callbacks, often from worker threads, so both callbacks post their UI work
 * to a main-looper handler. The saved JSON under the user's id plus "list_data" decides whether a
 * fresh fetch runs. String messages on EventBus update a log strip, which onResume shows only
 * while UnfriendService is running. BillingHandeler's premium check decides the ad, how many
 * friends can be selected and whether the purchase sheet appears.
 */
package com.telnevex.unfriend.Unfriend;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.SkuDetails;
import com.android.facebook.ads;
import com.appodeal.ads.Appodeal;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telnevex.unfriend.AdHelper;
import com.telnevex.unfriend.BillingHandeler;
import com.telnevex.unfriend.BillingInterface;
import com.telnevex.unfriend.Functions;
import com.telnevex.unfriend.Loader;
import com.telnevex.unfriend.R;
import com.telnevex.unfriend.RateDialog;
import com.telnevex.unfriend.ServiceTools;
import com.telnevex.unfriend.WebviewDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FriendList extends AppCompatActivity implements ListGeneratorProgress, BillingInterface {

    /**
     * The list last delivered by onCompleteProgress. The spinner listener reverses it in place and
     * gives the same object back to the adapter.
     */
    List<ListModel> modelList;
    Functions functions;
    RecyclerView recyclerView;
    static Thread thread;
    CircleImageView dpView;
    TextView nameTv, friendsCountTv;
    LinearLayout profileLayout;
    Dialog howMany, animation;
    EditText countInput;
    Button select;
    Handler handler;
    RateDialog rateDialog;
    LinearLayout updateListBtn;
    LinearLayout.LayoutParams layoutParams;
    Context context;
    Loader loader;
    ListHelper listHelper;
    CheckBox checkBox;
    Adapter adapter;
    Button unfriendBtn;
    TextView logText;
    RelativeLayout logView, ad;
    BottomSheetDialog bottomSheetDialog;
    LottieAnimationView purchaseBtn;
    CardView okWith;
    BillingHandeler billingHandeler;
    WebviewDialog webviewDialog;
    Spinner spinner;
    /**
     * Labels for the order spinner. The chosen position is only logged, because the listener
     * reverses the order whichever label was picked.
     */
    String[] items = {"Non-interactive", "Interactive"};
    int s = 0;
    Boolean isOnActivity = true;
    int spinnerCalls = 0;
    String tag = "FriendList";
    int logViewHeight = 0;
    private String int_id = "int1";
    List<Object> modelBase = new ArrayList<>();
    int adShown=0;
    String packageName = "";
    boolean isActivityAlive = true;

    @Override
    public void onProgress(final int progress, final String log) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loader.showLoader();
                loader.setMessage(log);
                loader.setProgress(progress);
            }
        });
    }

    void loadList() {
        // Only the exact stored texts "null" and "[]" start a fresh fetch. Any other text is
        // parsed as the saved list by ListHelper.getSavedList.
        String json = functions.read(functions.getCookie().c_user + "list_data");
        Log.i("List_data", json);
        if (json.equals("null") || json.equals("[]")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listHelper.updateList();
                }
            }).start();
        } else {
            listHelper.getSavedList();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        billingHandeler.isPremium();
        finish();

    }

    @Override
    public void onCompleteProgress(final List<ListModel> list) {
        // Assigned on the calling thread before the post, so the spinner listener reverses this
        // list and not the empty one from onCreate.
        modelList = list;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new adapter replaces the placeholder built in onCreate. From here on, the
                // checkbox, the count dialog and the unfriend button all act on this adapter's
                // selection.
                adapter = new Adapter(list, context);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
                // The picture and name come from storage that ListHelper.updateUserInfo filled
                // while scanning the friend data.
                Glide.with(context).load(functions.read(functions.getCookie().c_user + "dp")).into(dpView);
                nameTv.setText(functions.read(functions.getCookie().c_user + "name"));
                friendsCountTv.setText("Friends : " + list.size());
                // The timing is staged: the loader closes about 1 s after the list arrives, and
                // the ad check runs about 7 s after that, so at about 8 s.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The post can run after the activity has finished, so any
                                    // failure while dismissing is ignored.
                                    loader.dismiss();
                                } catch (Exception e) {

                                }
                            }
                        });
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // adShown only ever grows, so later list refreshes in this
                                    // activity never show a second ad.
                                    if(adShown==0){
                                        if (!billingHandeler.isPremium()) {
                                            AdHelper.showAd(FriendList.this);
                                        }
                                        adShown++;
                                    }

                                } catch (Exception e) {

                                }

                            }
                        });
                    }
                }).start();

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of setup matters. The handler, loader and listHelper must exist before
        // loadList runs, since ListHelper casts this activity to ListGeneratorProgress and the
        // callbacks use the handler and loader.
        setContentView(R.layout.activity_friend_list);
        updateListBtn = findViewById(R.id.update_btn);
        billingHandeler = new BillingHandeler(this);
        billingHandeler.init();
        EventBus.getDefault().register(this);
        webviewDialog = new WebviewDialog(this);
        dpView = findViewById(R.id.dp);
        spinner = findViewById(R.id.spinner);
        functions = new Functions(this);
        howMany = new Dialog(this);
        howMany.setContentView(R.layout.how_many);
        recyclerView = findViewById(R.id.recyclerView);
        profileLayout = findViewById(R.id.profile_layout);
        friendsCountTv = findViewById(R.id.friendsCountTv);
        nameTv = findViewById(R.id.nameTv);
        checkBox = findViewById(R.id.checkbox);
        unfriendBtn = findViewById(R.id.unfriend_btn);
        logText = findViewById(R.id.log);
        logView = findViewById(R.id.logview);
        ad = findViewById(R.id.ad);
        select = howMany.findViewById(R.id.select);
        countInput = howMany.findViewById(R.id.count_s);
        // Both branches hide the ad view. Only the non-premium branch initializes Appodeal, which
        // the later interstitial calls rely on.
        if (!billingHandeler.isPremium()) {
            ad.setVisibility(View.GONE);
            Log.i("tag__", "init");
            Appodeal.initialize(FriendList.this, "YOUR_APPODEAL_APP_KEY", 259);
        } else {
            ad.setVisibility(View.GONE);
        }
        // logViewHeight keeps the layout's original height of the log strip, so onResume can
        // restore it after collapsing it to 0.
        layoutParams = (LinearLayout.LayoutParams) logView.getLayoutParams();
        logViewHeight = layoutParams.height;
        // Opens the store page through the market scheme. If no app can handle that scheme,
        // ActivityNotFoundException is thrown and the web address is opened instead.
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cotzero.inscooll")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cotzero.inscooll")));
                }
            }
        });
        modelList = new ArrayList<>();
        context = this;
        handler = new Handler(getMainLooper());
        loader = new Loader(this);
        listHelper = new ListHelper(this);
        // A placeholder adapter with a null list, used until onCompleteProgress installs the real
        // one.
        adapter = new Adapter(null, this);
        rateDialog = new RateDialog(this);
        animation = new Dialog(this);
        animation.setContentView(R.layout.loadingview);
        bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        bottomSheetDialog.setContentView(R.layout.premium);
        purchaseBtn = bottomSheetDialog.findViewById(R.id.purchse);
        okWith = bottomSheetDialog.findViewById(R.id.okWith);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.spinner_item, items);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its initial selection once when it is set up. spinnerCalls
                // skips that first call. Every later change reverses the current order instead of
                // sorting again, so it only toggles between the two orders.
                spinnerCalls++;
                if (spinnerCalls > 1) {
                    Collections.reverse(modelList);
                    adapter.setItemList(modelList);
                    adapter.notifyDataSetChanged();
                }
                Log.i("onItemSelected", "onItemSelected" + spinnerCalls + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        loadList();
        // Checking the box lets a premium user choose how many friends to select. A non-premium
        // user gets 40 selected at once. Unchecking clears the whole selection.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    if (billingHandeler.isPremium()) {
                        howMany.show();
                    } else {
                        adapter.selectItems(40);
                    }
                } else {
                    adapter.deSelectAllItems();
                }
            }
        });
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Parsing decides the outcome. "250" is refused with a toast, "abc" throws and
                    // shows the invalid-input toast, and "30" selects 30. The dialog closes in
                    // every case.
                    int count = Integer.parseInt(countInput.getText().toString());
                    if (count > 200) {
                        Toast.makeText(context, "You can not select more then 200 friends", Toast.LENGTH_SHORT).show();
                    } else {
                        adapter.selectItems(count);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Enter a valid input", Toast.LENGTH_SHORT).show();
                }
                howMany.dismiss();
            }
        });
        // Tapping the log strip opens Remover with no extras, so the user can follow a removal
        // that is already running.
        logView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendList.this, Remover.class);
                startActivity(intent);
            }
        });
        updateListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listHelper.updateList();
            }
        });
        unfriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order: the rate prompt, then an empty selection, then
                // a removal already running, and last the premium state.
                if (rateDialog.canShow()) {
                    rateDialog.showDialog();
                } else {
                    if (adapter.selectedList.size() == 0) {
                        Toast.makeText(context, "No one is selected", Toast.LENGTH_SHORT).show();
                    } else if (ServiceTools.isServiceRunning(FriendList.this, UnfriendService.class)) {
                        Toast.makeText(context, "Already removing in background", Toast.LENGTH_SHORT).show();
                    } else {
                        if (billingHandeler.isPremium()) {
                            Intent intent = new Intent(FriendList.this, Remover.class);
                            intent.putExtra("sList", adapter.selectedList);
                            // Only the premium path sends "prime" as true. The non-premium path
                            // leaves this extra out.
                            intent.putExtra("prime", true);
                            startActivity(intent);
                            isOnActivity = false;
                            finish();

                        } else {
                            // The listeners are attached again on every press, before the sheet is
                            // shown. Continuing without buying starts Remover, shows an
                            // interstitial and closes this screen.
                            okWith.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(FriendList.this, Remover.class);
                                    intent.putExtra("sList", adapter.selectedList);
                                    startActivity(intent);
                                    Appodeal.show(FriendList.this, Appodeal.INTERSTITIAL);
                                    isOnActivity = false;
                                    finish();
                                }
                            });
                            purchaseBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    billingHandeler.purchase("forever_unfriend");
                                }
                            });
                            bottomSheetDialog.show();
                        }
                    }
                }
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webviewDialog.showWebView("https://m.facebook.com/profile.php");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityAlive = false;
        // Balances the EventBus.register in onCreate, so no events are delivered to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any String posted on the default EventBus arrives here on the main thread. Newlines are
     * removed so the message fits the one-line log strip.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg) {
        logText.setText(msg.replaceAll("\n", ""));

    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnActivity = false;
    }

    @Override
    public void onPurchase() {
        Toast.makeText(context, "Your purchase is successful", Toast.LENGTH_SHORT).show();
        // A successful purchase closes the premium sheet, and later isPremium checks decide which
        // paths run.
        bottomSheetDialog.dismiss();
    }

    @Override
    protected void onResume() {
        ads.get(this);
        super.onResume();
        isOnActivity = true;
        // The log strip goes back to the height saved in onCreate while UnfriendService runs, and
        // collapses to 0 otherwise. The saved list is reloaded so the screen matches what is
        // stored, and any failure there is ignored.
        if (ServiceTools.isServiceRunning(this, UnfriendService.class)) {
            layoutParams.height = logViewHeight;
            logView.setLayoutParams(layoutParams);
            logText.setText("Unfriending in background");
            try {
                listHelper.getSavedList();
            } catch (Exception e) {

            }
        } else {
            layoutParams.height = 0;
            logView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onSkuListGet(List<SkuDetails> list) {

    }

}
