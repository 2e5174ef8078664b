/*
 * Builds and stores the signed-in user's friend list. getFriends scans a typeahead response as raw
 * text and fills friendMap. It then calls getMsgCount, which adds message counts from one-to-one
 * threads, sorts the list, delivers it through ListGeneratorProgress and saves it as JSON under
 * the user's id plus "list_data". getSavedList rebuilds the models from that JSON, or fetches
 * again when the stored text is "null". Each fetch step runs on its own new thread and waits a few
 * seconds first, and counts can only attach to ids that getFriends already put in friendMap.
 */
package com.telnevex.unfriend.Unfriend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telnevex.unfriend.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class ListHelper {
    Functions functions;
    List<String> ids;
    Handler handler;
    ListGeneratorProgress listGeneratorProgress;
    /**
     * Rebuilt on every fetch. It holds the sorted result that is delivered and saved.
     */
    LinkedList<ListModel> linkedList;
    Context context;
    /**
     * Keyed by friend id, so a repeated id keeps only its last model. HashMap order is arbitrary
     * until getMsgCount sorts.
     */
    HashMap<String, ListModel> friendMap;

    public ListHelper(Context context) {
        functions = new Functions(context);
        friendMap = new HashMap<>();
        // The context must implement ListGeneratorProgress, or this cast throws
        // ClassCastException.
        listGeneratorProgress = (ListGeneratorProgress) context;
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Leaves listGeneratorProgress unset, so this instance suits only the methods that report no
     * progress, such as removeFromLocal and saveList.
     */
    public ListHelper(Context context, int i) {
        functions = new Functions(context);
        friendMap = new HashMap<>();
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    private void getFriends() {
        // The collections are reset on every call, so repeated updates do not pile up entries from
        // earlier fetches.
        linkedList = new LinkedList<>();
        ids = new ArrayList<>();
        friendMap = new HashMap<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                listGeneratorProgress.onProgress(30, "Fetching all friends...");
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String url = functions.getHost() + "/ajax/typeahead/first_degree.php?__a=1&filter[0]=user&lazy=0&" +
                        "viewer=" + functions.getCookie().c_user + "&token=v7&stale_ok=0&options[0]=messages" +
                        "&options[1]=nm&fb_dtsg=" + functions.getFbDtsg();
                Document document = functions.page(url);
                String str = document.text();
                String name;
                Log.i("data", (str + "dp"));
                // Each pass reads the first remaining uid, text, is_friend_or_self and photo
                // values. It then cuts str at the end of the photo value, so the next pass finds
                // the next record.
                while (str.contains("uid")) {
                    // The +6 skips "uid": exactly. A missing key makes indexOf return -1, giving
                    // 5, which fails the >= 6 check and ends the loop.
                    int indexOfUid = str.indexOf("\"uid\":") + 6;
                    int lastIndexUid = str.indexOf(",", indexOfUid);
                    String id;
                    if (indexOfUid >= 6 && lastIndexUid >= 0) {
                        id = str.substring(indexOfUid, lastIndexUid);
                    } else {
                        break;
                    }
                    // "text": is 7 characters, so +8 also skips the opening quote of the name.
                    int indexOfName = str.indexOf("\"text\":") + 8;
                    name = str.substring(indexOfName, str.indexOf("\",", indexOfName));
                    name = functions.getDecodedName(name);
                    String isFriend = "";
                    try {
                        // "is_friend_or_self": is 20 characters. If the substring fails, isFriend
                        // falls back to "false", which leaves the entry out.
                        int isFriendIndex = str.indexOf("\"is_friend_or_self\":") + 20;
                        int isFriendLast = str.indexOf(",", isFriendIndex);
                        isFriend = str.substring(isFriendIndex, isFriendLast).trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                        isFriend = "false";
                    }
                    String dpUrl;
                    // The +9 skips "photo":" including the opening quote. A missing key gives 8,
                    // which fails the >= 9 check and stops the scan.
                    int indexOfDp = str.indexOf("\"photo\":\"") + 9;
                    int lastIndexDp = str.indexOf("\",", indexOfDp);
                    if (indexOfDp >= 9 && lastIndexDp >= 0) {
                        dpUrl = "";
                        try {
                            dpUrl = str.substring(indexOfDp, lastIndexDp);
                            // Escaped slashes are doubled and then every "//" is collapsed, so
                            // "a\/b\/c" becomes "a//b//c" and then "a/b/c".
                            dpUrl = dpUrl.replaceAll("\\\\/", "//");
                            dpUrl = dpUrl.replaceAll("//", "/");
                        } catch (Exception e) {

                        }
                    } else {
                        break;
                    }
                    try {
                        str = str.substring(lastIndexDp);
                    } catch (Exception e) {
                        break;
                    }
                    // The user's own entry only updates the stored name and picture. The literal
                    // "false" is skipped, and any other flag value counts as a friend.
                    if (id.equals(functions.getCookie().c_user)) {
                        updateUserInfo(name, dpUrl);
                    } else if (isFriend.equals("false")) {
                        // not a friend, skip
                    } else {
                        ids.add(id);
                        ListModel model = new ListModel(name, id, dpUrl, 0, 0, 0, 0);
                        friendMap.put(id, model);
                    }
                }
                // Called on this same worker thread once scanning ends, so message counts are
                // matched only after friendMap is complete.
                getMsgCount();
            }
        }).start();
    }


    private void getMsgCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listGeneratorProgress.onProgress(80, "Fetching all friends details...");
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String query = "viewer(){message_threads{count,nodes" +
                        "{customization_info{emoji,outgoing_bubble_color,participant_customizations" +
                        "{participant_id,nickname}},all_participants{nodes" +
                        "{messaging_actor{name,id,profile_picture}}},thread_type,name,messages_count,image," +
                        "id}}}";
                String result = functions.getPostData(query);
                Log.i("query", query);
                Log.i("getMsgCount", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject threadsObject = jsonObject.getJSONObject("viewer").getJSONObject("message_threads");
                    JSONArray jsonArray = threadsObject.getJSONArray("nodes");
                    // Only ONE_TO_ONE threads are counted; group threads are ignored.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject threadObject = jsonArray.getJSONObject(i);
                        if (threadObject.getString("thread_type").equals("ONE_TO_ONE")) {
                            JSONObject participantsObject = threadObject.getJSONObject("all_participants");
                            JSONArray participants = participantsObject.getJSONArray("nodes");
                            // The friend is read: the first participant, or the last one when the
                            // viewer comes first. An id not in friendMap drops the count.
                            JSONObject participant = participants.getJSONObject(0);
                            if (participant.getJSONObject("messaging_actor").getString("id").equals(functions.getCookie().c_user)) {
                                participant = participants.getJSONObject(participants.length() - 1);
                            }
                            JSONObject profileObj = participant.getJSONObject("messaging_actor");
                            String id = profileObj.getString("id");
                            updateMessageCount(id, threadObject.getInt("messages_count"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (Map.Entry<String, ListModel> entry : friendMap.entrySet()) {
                    linkedList.add(entry.getValue());
                }
                // Sorts by ascending message count, so counts of 12, 0 and 3 come out as 0, 3, 12,
                // with the least-messaged friends first.
                Collections.sort(linkedList, new Comparator<ListModel>() {
                    @Override
                    public int compare(ListModel l1, ListModel l2) {

                        // ascending order of message count
                        return l1.getMessageCount() - l2.getMessageCount();
                    }
                });
                // The callback runs before the save, so the host receives the list even if writing
                // it to storage fails.
                listGeneratorProgress.onCompleteProgress(linkedList);
                saveList(linkedList);
            }
        }).start();
    }


    private void increaseCommentCount(String id) {
        try {
            // An id not in friendMap gives null, and the NullPointerException is swallowed, so
            // unknown ids are ignored.
            ListModel model = friendMap.get(id);
            model.setCommentCount(model.getCommentCount() + 1);
            friendMap.put(id, model);
        } catch (Exception e) {

        }
    }

    private void increaseReactCount(String id) {
        try {
            ListModel model = friendMap.get(id);
            model.setReactCount(model.getReactCount() + 1);
            friendMap.put(id, model);
        } catch (Exception e) {

        }
    }

    private void update(String id, String dpUrl) {
        try {
            ListModel model = friendMap.get(id);
            model.setDpUrl(dpUrl);
            friendMap.put(id, model);
        } catch (Exception e) {
            // An id missing from friendMap reaches this catch. If it is the user's own id, the
            // picture is stored under the user's id plus "dp".
            String myId = functions.getCookie().c_user;
            if (id.equals(myId)) {
                functions.write(myId + "dp", dpUrl);
            }
        }
    }

    private void updateMessageCount(String id, int messageCount) {
        try {
            ListModel model = friendMap.get(id);
            model.setMessageCount(messageCount);
            friendMap.put(id, model);
        } catch (Exception e) {

        }
    }

    private void updateUserInfo(String name, String dpUrl) {
        String userId = functions.getCookie().c_user;
        functions.write(userId + "dp", dpUrl);
        functions.write(userId + "name", name);
    }


    /**
     * Only the literal "null" starts a fetch. "[]" parses to an empty list and still goes to Sort.
     */
    public void getSavedList() {
        String json = functions.read(functions.getCookie().c_user + "list_data");

        List<ListModel> modelList = new ArrayList<>();
        if (!json.equals("null")) {
            listGeneratorProgress.onProgress(50, "Getting Saved List...");
            try {
                // The first malformed entry ends parsing. Entries read before it are kept and
                // passed on.
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    String name = jsonObject.getString("name");
                    String dp = jsonObject.getString("dp");
                    int message = jsonObject.getInt("message");
                    int react = jsonObject.getInt("react");
                    int comment = jsonObject.getInt("comment");
                    int mutual = jsonObject.getInt("mutual");
                    ListModel model = new ListModel(name, id, dp, message, mutual, react, comment);
                    modelList.add(model);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Sort sort = new Sort(modelList, context);
            sort.getSortedList(0);
        } else {
            getFriends();
        }

    }

    /**
     * Removes only the first entry whose id matches, then writes the array back. Stored text that
     * is not a JSON array throws to the caller.
     */
    public void removeFromLocal(String id) throws JSONException {
        String json = functions.read(functions.getCookie().c_user + "list_data");
        JSONArray jsonArray = new JSONArray(json);

        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.getJSONObject(i).getString("id").equals(id)) {
                jsonArray.remove(i);
                break;
            }
        }
        functions.write(functions.getCookie().c_user + "list_data", jsonArray.toString());

    }

    /**
     * The array keeps the order of models as given, which after getMsgCount is the sorted order. A
     * model whose fields fail to serialize is left out.
     */
    void saveList(List<ListModel> models) {
        JSONArray jsonArray = new JSONArray();
        for (ListModel model : models) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", model.getId());
                jsonObject.put("name", model.getName());
                jsonObject.put("dp", model.getDpUrl());
                jsonObject.put("message", model.getMessageCount());
                jsonObject.put("react", model.getReactCount());
                jsonObject.put("comment", model.getCommentCount());
                jsonObject.put("mutual", model.getMutualCount());
                jsonArray.put(jsonObject);
            } catch (Exception e) {

            }
        }
        Log.i("json", jsonArray.toString());
        functions.write(functions.getCookie().c_user + "list_data", jsonArray.toString());
        System.out.println(jsonArray);
    }

    /**
     * Returns at once, since getFriends does its work on a new thread and the results arrive
     * through the callbacks.
     */
    public void updateList() {
        getFriends();
    }
}
