/*
 * Carries one friend's name, id, picture URL and four activity counts from screen to screen. The
 * public constructor fills it directly, while Android rebuilds an instance from a Parcel through
 * CREATOR, reading fields in the order writeToParcel wrote them. getSum adds the four counts on
 * each call, so a setter change shows in the total at once.
 */
package com.telnevex.unfriend.Unfriend;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Holds one friend's name, id, picture URL and activity counts. It is parcelable and serializable
 * so it can be passed between components.
 */
public class ListModel implements Parcelable, Serializable{
    private String name,id,dpUrl;
    private int messageCount,mutualCount,reactCount,commentCount,sum;

    /**
     * Reads the three strings and then the five ints in the same order writeToParcel writes them;
     * changing the order on one side only shifts every later value.
     */
    protected ListModel(Parcel in) {
        name = in.readString();
        id = in.readString();
        dpUrl = in.readString();
        messageCount = in.readInt();
        mutualCount = in.readInt();
        reactCount = in.readInt();
        commentCount = in.readInt();
        sum=in.readInt();
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays of them.
     */
    public static final Creator<ListModel> CREATOR = new Creator<ListModel>() {
        @Override
        public ListModel createFromParcel(Parcel in) {
            return new ListModel(in);
        }

        @Override
        public ListModel[] newArray(int size) {
            return new ListModel[size];
        }
    };

    /**
     * Takes no total, so the sum field keeps its default and getSum computes the total instead.
     */
    public ListModel(String name, String id,String dpUrl, int messageCount, int mutualCount, int reactCount, int commentCount) {
        this.name = name;
        this.id=id;
        this.messageCount=messageCount;
        this.mutualCount=mutualCount;
        this.reactCount=reactCount;
        this.commentCount=commentCount;
        this.dpUrl=dpUrl;
    }

    public int getCommentCount() {
        return commentCount;
    }
    public String getDpUrl() {
        return dpUrl;
    }
    public String getId() {
        return id;
    }
    public int getMessageCount() {
        return messageCount;
    }
    public int getMutualCount() {
        return mutualCount;
    }
    public String getName() {
        return name;
    }
    public int getReactCount() {
        return reactCount;
    }
    public int getSum() {
        // Worked out from the counts, not the sum field: 2 messages, 3 mutual, 4 reacts and 5
        // comments give 14.
        return reactCount+commentCount+mutualCount+messageCount;
    }
    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
    public void setDpUrl(String dpUrl) {
        this.dpUrl = dpUrl;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }
    public void setMutualCount(int mutualCount) {
        this.mutualCount = mutualCount;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setReactCount(int reactCount) {
        this.reactCount = reactCount;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(dpUrl);
        dest.writeInt(messageCount);
        dest.writeInt(mutualCount);
        dest.writeInt(reactCount);
        dest.writeInt(commentCount);
        dest.writeInt(sum);
    }
}
